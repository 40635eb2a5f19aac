package com.cynovik.guide.fragment;

import androidx.fragment.app.Fragment;

import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * Only its callback is used: no screen of this build shows a guide map on the detail page.
 */
public class GuideDetailMapFrag extends Fragment {

    public interface GuideDetailMapFragCallback {
        void onGuideMarkerClicked(LfyCatalogItem guide);
    }
}
