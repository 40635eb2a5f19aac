/*
 * Map toolbar that inflates the main-map toolbar and selector layouts. While not tracking, it
 * draws the locate button on a black oval instead of the base class's white one.
 */
package com.cynovik.guide.twinck.view;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.cynovik.guide.R;

public class MainMapToolbar extends MapToolbar {
    public MainMapToolbar(Activity activity, GoogleMap googleMap) {
        super(R.layout.layout_main_map_toolbar,
                R.layout.layout_main_map_type_selector_view,
                activity,
                googleMap);
    }

    @Override
    public void setTracking(boolean isTracking) {
        if (mLocateMeBtn == null) {
            return;
        }

        mLocateMeBtn.setBackgroundResource(isTracking ? R.drawable.bg_yellow_oval
                : R.drawable.bg_black_oval);
    }
}
