/*
 * Wraps a GoogleMap with a control view: a locate-me button, a map-settings button and a selector
 * for normal, hybrid or offline tour tiles. The constructor turns off the map's own buttons,
 * builds the view and installs map listeners that close the selector before calling listeners set
 * through the setters. Tapping settings opens the selector. Choosing an option sets the map type,
 * shows or hides the tour overlay, marks that option selected and closes the selector. Once a
 * guide is set, the overlay is created, and offline is chosen when its provider has tiles, normal
 * otherwise.
 */
package com.cynovik.guide.twinck.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.IMapToolbar;
import com.cynovik.guide.map.tour.OSMTileProvider;
import com.cynovik.guide.map.tour.TileProvider;
import com.cynovik.guide.map.tour.TourMapTileProvider;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.model.Guide;

import java.util.Locale;

public class MapToolbar implements
        View.OnClickListener,
        IMapToolbar {
    private static final String TAG = MapToolbar.class.getSimpleName();
    /**
     * Guide whose tour tiles the overlay draws. It is null until setGuide is called.
     */
    private Guide mGuide;
    private View mLayout;
    /**
     * MainMapToolbar reads this in its own setTracking.
     */
    protected ImageView mLocateMeBtn;
    private ImageView mSwitchTypeBtn;
    private TextView mTypeNormal;
    private TextView mTypeHybrid;
    private TextView mTypeOffline;
    private GoogleMap mGoogleMap;
    private boolean mShowMapSelector = false;
    private Activity mActivity;

    /**
     * Listeners supplied by callers. The map listeners installed in initMap call them after
     * closing the selector.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener;
    private GoogleMap.OnMapClickListener mMapListener;
    private GoogleMap.OnMarkerClickListener mMarkerListener;

    /**
     * Created by the first addTourMapOverlay call that has a guide. Its non-null value blocks any
     * later creation.
     */
    private TileProvider mTourMapProvider;
    /**
     * Overlay built from mTourMapProvider. Its visibility is on only while the offline option is
     * active.
     */
    private TileOverlay mTourMapOverlay;

    private IMapToolbar.OnLocateMeClickListener mOnLocateMeClickListener;

    protected MapToolbar(int layoutRes, int selectorViewRes,
                         Activity activity, GoogleMap map) {
        mActivity = activity;
        mGoogleMap = map;
        // Turns off the map's built-in toolbar, my-location and zoom buttons, so only this view's
        // controls appear.
        UiSettings settings = mGoogleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        // initView must run first, because the map listeners and addTourMapOverlay touch the
        // selector views it creates.
        initView(layoutRes, selectorViewRes, activity);
        initMap();
    }

    public MapToolbar(Activity activity, GoogleMap googleMap) {
        // A selector layout id of 0 makes initSelectorView build the selector in code.
        this(R.layout.layout_map_toolbar, 0, activity, googleMap);
    }

    private void initSelectorView(Context ctx, ViewGroup targetView, int externalSelectorLayoutId) {
        // The code-built selector puts hybrid centred under btn_map_settings, with normal on its
        // left and offline on its right. The constraints only take effect if targetView is a
        // ConstraintLayout containing that button.
        if (externalSelectorLayoutId == 0) {
            // Sizes below are dp values times density. At density 2.0, the 80 by 45 dp options
            // become 160 by 90 px.
            float density = ctx.getResources().getDisplayMetrics().density;
            ColorStateList textColor = ResourcesCompat.getColorStateList(ctx.getResources(),
                    R.color.map_type_text_color,
                    ctx.getTheme());
            ColorStateList bgTintColor = ResourcesCompat.getColorStateList(ctx.getResources(),
                    R.color.bg_tink_map_type,
                    ctx.getTheme());
            //create normal layer
            {
                mTypeNormal = new AppCompatTextView(ctx);
                mTypeNormal.setId(ViewCompat.generateViewId());
                mTypeNormal.setGravity(Gravity.CENTER);
                mTypeNormal.setText(R.string.map);
                mTypeNormal.setTextColor(textColor);
                // Normal starts selected, and the other two start unselected.
                mTypeNormal.setSelected(true);
                mTypeNormal.setOnClickListener(this);
                mTypeNormal.setBackgroundResource(R.drawable.bg_map_option_left);
                ViewCompat.setBackgroundTintList(mTypeNormal, bgTintColor);
            }

            //create hybrid layer
            {
                mTypeHybrid = new AppCompatTextView(ctx);
                mTypeHybrid.setId(ViewCompat.generateViewId());
                mTypeHybrid.setGravity(Gravity.CENTER);
                mTypeHybrid.setText(R.string.hybrid);
                mTypeHybrid.setTextColor(textColor);
                mTypeHybrid.setOnClickListener(this);
                mTypeHybrid.setBackgroundResource(R.drawable.bg_map_option_middle_two);
                // 12 dp of top padding (24 px at density 2.0) moves the label down inside the
                // taller hybrid option.
                mTypeHybrid.setPadding(0, (int)(12 * density), 0, 0);
                ViewCompat.setBackgroundTintList(mTypeHybrid, bgTintColor);
            }



            //create offline map layer
            {
                mTypeOffline = new TextView(ctx);
                mTypeOffline.setId(ViewCompat.generateViewId());
                mTypeOffline.setGravity(Gravity.CENTER);
                mTypeOffline.setText(R.string.offline_map);
                mTypeOffline.setTextColor(textColor);
                // Stays hidden until a tour tile provider reports that it is available.
                mTypeOffline.setVisibility(View.GONE);
                mTypeOffline.setOnClickListener(this);
                mTypeOffline.setBackgroundResource(R.drawable.bg_map_option_right);
                ViewCompat.setBackgroundTintList(mTypeOffline, bgTintColor);
            }

            //add to container layout
            int selectorViewWidth = (int)(80 * density);
            int selectorViewHeight = (int)(45 * density);
            {
                // Hybrid is 38/30 as tall as the side options. At density 2.0 it is 38 * 90 / 30 =
                // 114 px, against 90 px.
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                        selectorViewWidth,
                        (int)(38 * (45 * density) / 30f));
                lp.topToBottom = R.id.btn_map_settings;
                lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                targetView.addView(mTypeHybrid, lp);

            }
            {
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                        selectorViewWidth,
                        selectorViewHeight);
                // Both side options line up with hybrid's bottom edge.
                lp.bottomToBottom = mTypeHybrid.getId();
                lp.rightToLeft = mTypeHybrid.getId();
                targetView.addView(mTypeNormal, lp);
            }
            {
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                        selectorViewWidth,
                        selectorViewHeight);
                lp.bottomToBottom = mTypeHybrid.getId();
                lp.leftToRight = mTypeHybrid.getId();
                targetView.addView(mTypeOffline, lp);
            }
        } else {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            // The external layout is attached to targetView and must contain btn_normal,
            // btn_hybrid and btn_offline.
            inflater.inflate(externalSelectorLayoutId, targetView, true);
            mTypeNormal = targetView.findViewById(R.id.btn_normal);
            mTypeNormal.setOnClickListener(this);
            mTypeNormal.setSelected(true);
            mTypeHybrid = targetView.findViewById(R.id.btn_hybrid);
            mTypeHybrid.setOnClickListener(this);
            mTypeOffline = targetView.findViewById(R.id.btn_offline);
            mTypeOffline.setOnClickListener(this);
        }
    }

    private void initView(int layoutRes, int selectorViewRes, Context ctx) {
        FrameLayout tmp = new FrameLayout(ctx);
        // Inflating against a temporary FrameLayout parent with attachToRoot false lets the root's
        // layout_ attributes resolve without attaching the view anywhere.
        ViewGroup view = (ViewGroup) LayoutInflater.from(ctx).inflate(layoutRes, tmp, false);
        mLocateMeBtn = view.findViewById(R.id.btn_locate);
        mLocateMeBtn.setOnClickListener(this);
        mSwitchTypeBtn = view.findViewById(R.id.btn_map_settings);
        mSwitchTypeBtn.setOnClickListener(this);

        initSelectorView(ctx, view, selectorViewRes);
        // The selector starts collapsed, and only the settings button opens it.
        setShowMapSelector(false);


        mLayout = view;
    }

    private void setShowMapSelector(boolean show) {
        mShowMapSelector = show;
        mTypeHybrid.setVisibility(show ? View.VISIBLE : View.GONE);
        mTypeNormal.setVisibility(show ? View.VISIBLE : View.GONE);
        // Offline stays hidden, even while the selector is shown, unless a provider exists and
        // reports tiles available.
        if (mTourMapProvider != null && mTourMapProvider.isAvailable()) {
            mTypeOffline.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mTypeOffline.setVisibility(View.GONE);
        }
    }

    private void initMap() {
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Any marker tap closes the selector before the caller's listener runs.
                setShowMapSelector(false);
                if (mMarkerListener == null) {
                    // Returning false lets the map apply its default marker handling when no
                    // listener is set.
                    return false;
                }
                return mMarkerListener.onMarkerClick(marker);
            }
        });

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setShowMapSelector(false);
                if  (mMapListener != null) {
                    mMapListener.onMapClick(latLng);
                }
            }
        });

        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // When GuideApp.isLauschtour() is true and the tour overlay is visible, zoom is
                // clamped to the provider's range. For example, with a maximum of 18, zooming to
                // 19.5 moves the camera back to 18 over the same target. The camera change that
                // follows is then in range, so no further move happens.
                if (GuideApp.isLauschtour()) {
                    if (mTourMapProvider != null && mTourMapOverlay.isVisible()) {
                        if (cameraPosition.zoom > mTourMapProvider.getMaximumZoom()) {
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target,
                                    mTourMapProvider.getMaximumZoom()));
                        } else if (cameraPosition.zoom < mTourMapProvider.getMinimumZoom()) {
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target,
                                    mTourMapProvider.getMinimumZoom()));
                        }
                    }
                }
                // The caller's listener receives the position from before any clamping.
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });

        addTourMapOverlay();
    }

    @Override
    public View getView() {
        return mLayout;
    }

    @Override
    public void destroy() {
        // Only an OSM provider has a database to close.
        if (mTourMapProvider != null && mTourMapProvider instanceof OSMTileProvider) {
            ((OSMTileProvider)mTourMapProvider).closeDatabase();
        }
    }

    @Override
    public void setGuide(Guide guide) {
        // Once a provider exists, later calls only replace mGuide. The overlay keeps the tiles of
        // the guide it was first built for.
        mGuide = guide;
        addTourMapOverlay();
    }

    @Override
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    @Override
    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMapListener = listener;
    }

    @Override
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    @Override
    public void setOnLocateMeClickListener(IMapToolbar.OnLocateMeClickListener listener) {
        mOnLocateMeClickListener = listener;
    }

    @Override
    public void setShowLocateMeButton(boolean show) {
        if (mLocateMeBtn != null) {
            mLocateMeBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTracking(boolean isTracking) {
        if (mLocateMeBtn == null) {
            return;
        }

        // Yellow while tracking, white otherwise. MainMapToolbar uses black instead of white.
        mLocateMeBtn.setBackgroundResource(isTracking ? R.drawable.bg_yellow_oval
                : R.drawable.bg_white_oval);
    }

    @Override
    public void showDirectionsButton(Marker marker, boolean show) {

    }

    private void addTourMapOverlay() {
        // Needs both a map and a guide, and creates the provider at most once per toolbar.
        if (mGoogleMap == null || mGuide == null || mTourMapProvider != null) {
            return;
        }
        // The guide decides between OSM tiles and tour map tiles.
        mTourMapProvider = mGuide.isOSM() ? new OSMTileProvider(mGuide)
                : new TourMapTileProvider(mGuide);
        // zIndex 0 and no fade-in. The overlay starts visible, and the performClick below either
        // keeps it (offline) or hides it (normal).
        TileOverlayOptions options = new TileOverlayOptions().tileProvider(mTourMapProvider).zIndex(0).fadeIn(false);
        mTourMapOverlay = mGoogleMap.addTileOverlay(options);
        if (mTourMapProvider.isAvailable()) {
            mTypeOffline.setVisibility(View.VISIBLE);
            // With three options shown, hybrid sits in the middle, so it gets the three-option
            // background.
            mTypeHybrid.setBackgroundResource(R.drawable.bg_map_option_middle_three);
            // Runs onClick as if offline were tapped, which makes offline the active map type.
            mTypeOffline.performClick();

            mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_map_style));
        } else {
            mTypeOffline.setVisibility(View.GONE);
            mTypeHybrid.setBackgroundResource(R.drawable.bg_map_option_middle_two);
            mTypeNormal.performClick();

            // After the normal click the map type is NORMAL, so the description names hybrid as
            // the type to switch to.
            mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style,
                    mActivity.getString(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ?
                            R.string.hybrid : R.string.map)));
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity. Each of the three map-type branches leaves exactly one
        // option selected and closes the selector.
        if (v == mSwitchTypeBtn) {
            setShowMapSelector(true);
        } else if (v == mLocateMeBtn) {
            if (mOnLocateMeClickListener != null) {
                mOnLocateMeClickListener.onLocateMeClick();
            }
            setShowMapSelector(false);
        } else if (v == mTypeNormal) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (mTourMapOverlay != null) {
                mTourMapOverlay.setVisible(false);
            }
            mTypeNormal.setSelected(true);
            mTypeHybrid.setSelected(false);
            mTypeOffline.setSelected(false);
            setShowMapSelector(false);
        } else if (v == mTypeHybrid) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if (mTourMapOverlay != null) {
                mTourMapOverlay.setVisible(false);
            }
            mTypeNormal.setSelected(false);
            mTypeHybrid.setSelected(true);
            mTypeOffline.setSelected(false);
            setShowMapSelector(false);
        } else if (v == mTypeOffline) {
            // Logs through Log.assertLog if offline is chosen without an overlay. The lines after
            // it use mTourMapOverlay directly.
            Log.assertLog(mTourMapOverlay != null, "offline map type selected but tour map overlay is null");
            // A build flag decides the base map under the tour tiles: MAP_TYPE_NONE hides it so
            // only tour tiles show, NORMAL keeps it.
            if (BuildConfig.HIDE_GOOGLE_MAP_IN_CUSTOM_MAP) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            mTourMapOverlay.setVisible(true);
            mTypeNormal.setSelected(false);
            mTypeHybrid.setSelected(false);
            mTypeOffline.setSelected(true);
            setShowMapSelector(false);
        }
    }

    /**
     * Starts Google Maps walking navigation to the destination (the browser when the Maps app is
     * not installed).
     */
    public static void navigateByGoogleMap(Activity activity, LatLng destination) {
        // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, as in
        // 48.137154,11.576124. A locale that uses a comma would break the query.
        Uri uri = Uri.parse(String.format(Locale.US,
                "https://www.google.com/maps/dir/?api=1&destination=%f,%f&travelmode=walking&dir_action=navigate",
                destination.latitude, destination.longitude));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
