/*
 * Shows one map marker taken from the intent extra, swapped for the loaded marker with the same id
 * so that thumbnail data is present. The page is a vertical column built in code: an optional
 * thumbnail, the subtitle, then a container filling the rest of the screen. That container holds a
 * web page fragment for the marker's downloaded index page or, when that file is absent, its URL.
 */
package com.cynovik.guide;

import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import java.io.File;
import java.util.List;

/**
 * The page of a map marker: title, thumbnail, subtitle and its downloaded index page (or its web
 * page when there is none).
 */
public class MarkerPage extends BaseNavUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapMarker marker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");
        // The extra carries no thumbnail, the loaded marker with the same id does.
        List<MapMarker> loadedMarkers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
        if (loadedMarkers != null) {
            for (MapMarker loaded : loadedMarkers) {
                // With no match, or no loaded list, the marker from the extra is kept.
                if (loaded.getId() == marker.getId()) {
                    marker = loaded;
                    break;
                }
            }
        }
        setTitle(marker.getTitle());
        int padding = Utils.getPixelFromDp(getResources(), 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (marker.getThumbUri() != null) {
            SimpleDraweeView thumb = new SimpleDraweeView(this);
            thumb.setImageURI(marker.getThumbUri());
            if (marker.getThumbWidth() > 0 && marker.getThumbHeight() > 0) {
                // Width over height, e.g. 400 by 300 gives 1.33, so the view's height follows from
                // its width; with either size zero or unknown no ratio is set.
                thumb.setAspectRatio(marker.getThumbWidth() / (float) marker.getThumbHeight());
            }
            layout.addView(thumb, marker.isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT
                    : GuideApp.sThumbImageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        TextView subtitle = new TextView(this);
        subtitle.setText(marker.getSubtitle());
        subtitle.setPadding(padding, padding, padding, padding);
        layout.addView(subtitle);

        // Height 0 with weight 1 makes the page take all height left below the thumbnail and
        // subtitle.
        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        FrameLayout page = new FrameLayout(this);
        page.setId(R.id.fragment_container);
        layout.addView(page, pageParams);
        setContentView(layout);

        File indexPage = new File(marker.getIndexPage());
        String url = indexPage.isFile() ? Uri.fromFile(indexPage).toString() : marker.getUrl();
        // On recreation the fragment manager restores the page fragment into the container with
        // this id, so adding again would stack a second one; with neither file nor URL no page is
        // shown.
        if (savedInstanceState == null && url != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SimpleWebViewFragment.newInstance(url, false, 0)).commit();
        }
    }

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }
}
