package com.cynovik.guide.map;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.sdk.core.model.Guide;

/**
 * The controls a map screen lays over its GoogleMap: map type selector, locate-me button and the
 * offline tour tiles.
 */
public interface IMapToolbar {

    View getView();

    void destroy();

    void setGuide(Guide guide);

    void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener);

    void setOnMapClickListener(GoogleMap.OnMapClickListener listener);

    void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);

    void setOnLocateMeClickListener(OnLocateMeClickListener listener);

    void setShowLocateMeButton(boolean show);

    void setTracking(boolean isTracking);

    void showDirectionsButton(Marker marker, boolean show);

    interface OnLocateMeClickListener {
        void onLocateMeClick();
    }
}
