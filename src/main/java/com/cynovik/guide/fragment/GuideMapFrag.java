/*
 * Puts a toolbar frame over a SupportMapFragment and, once the map is ready, pins each catalog
 * guide that has a coordinate and each map marker. Pins are rebuilt from scratch whenever the
 * catalog or marker manager reports an update. The camera is fitted to the pins only the first
 * time any exist in a view. A tapped pin goes to the host's GuideMapCallback, chosen by the pin's
 * tag. Locate-me asks for location permission when needed and then moves to the device location.
 * onDestroyView resets all map state, so a new view starts fresh.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.map.IMapToolbar;
import com.cynovik.guide.twinck.view.MainMapToolbar;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The catalog's guides and the map markers as pins on a Google map under the map toolbar. A pin
 * goes to the host's GuideMapCallback. Without Google Play services the map never becomes ready
 * and the screen stays empty.
 */
public class GuideMapFrag extends SupportMapFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, IMapToolbar.OnLocateMeClickListener {
    private static final String TAG = GuideMapFrag.class.getSimpleName();
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 4;
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Null until onMapReady and again after onDestroyView.
     */
    private GoogleMap mMap;
    private IMapToolbar mToolbar;
    /**
     * Pins now on the map; each reload removes them all before adding new ones.
     */
    private final List<Marker> mPins = new ArrayList<>();
    /**
     * Set once per view after the camera fit is scheduled, and reset in onDestroyView.
     */
    private boolean mCameraSet;
    /**
     * Not final: a disposed CompositeDisposable disposes anything added later, so onDestroyView
     * replaces it with a new one.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    public interface GuideMapCallback {
        void openGuide(LfyCatalogItem item, GuideMapFrag frag);

        void openMarker(MapMarker marker, GuideMapFrag frag);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A frame over the map view holds the toolbar.
        FrameLayout layout = new FrameLayout(requireContext());
        // The map view is created with the frame as its parent so its layout params fit;
        // onMapReady later adds the toolbar over it in the same frame.
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onMapReady runs only once the map is ready, and everything else hangs on it.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        mMap = map;
        // The toolbar is built around the ready map, so it can only be made here.
        mToolbar = new MainMapToolbar(requireActivity(), map);
        ((ViewGroup) requireView()).addView(mToolbar.getView());
        mToolbar.setOnMarkerClickListener(this);
        mToolbar.setOnLocateMeClickListener(this);
        LfyMaster master = LfyMaster.getInstance();
        // Either manager's update triggers a full reload on the main thread, since pins may only
        // be changed there.
        mDisposable.addAll(
                master.getCatalogManager().observeUpdates().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(manager -> reloadPins()),
                master.getMarkerManager().observeUpdates().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(manager -> reloadPins()));
        // Fills the map with data already loaded before any update arrives.
        reloadPins();
    }

    private void reloadPins() {
        for (Marker pin : mPins) {
            pin.remove();
        }
        mPins.clear();
        // The bounds grow with every pinned position, to fit the camera at the end.
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        List<LfyCatalogItem> guides = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // With no catalog loaded yet the guide loop is skipped, and an update later triggers
        // another reload.
        if (guides != null) {
            for (LfyCatalogItem guide : guides) {
                // Guides without a coordinate get no pin and do not widen the bounds.
                if (guide.getCoordinate() != null) {
                    LatLng position = Utils.toLatLng(guide.getCoordinate());
                    addPin(guide, position, guide.getDefaultLocale().getTitle(), guide.getPinImage());
                    bounds.include(position);
                }
            }
        }
        LfyMaster.LfyMarkerManager markerManager = LfyMaster.getInstance().getMarkerManager();
        // Markers are read only after the manager is initialised; its update then reloads the
        // pins.
        if (markerManager.isInitialized()) {
            for (MapMarker marker : markerManager.getMapMarkers()) {
                LatLng position = Utils.toLatLng(marker.getPosition());
                addPin(marker, position, marker.getTitle(),
                        marker.getMarkerPinPath() != null ? new File(marker.getMarkerPinPath()) : null);
                bounds.include(position);
            }
        }
        // A non-empty mPins means at least one position went into the bounds, so build, which
        // throws on an empty builder, cannot throw here.
        if (!mCameraSet && !mPins.isEmpty()) {
            mCameraSet = true;
            final LatLngBounds area = bounds.build();
            // The fit waits for the map to load, because newLatLngBounds with padding needs the
            // map's laid-out size; doing it once keeps later reloads from moving the user's view.
            // It keeps 48 dp of space around the pins.
            mMap.setOnMapLoadedCallback(() -> mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(area,
                    Utils.getPixelFromDp(getResources(), 48))));
        }
    }

    private void addPin(Object tag, LatLng position, String title, File pinImage) {
        MarkerOptions options = new MarkerOptions().position(position).title(title);
        // Without an existing file the marker keeps the map's default icon.
        if (pinImage != null && pinImage.isFile()) {
            options.icon(BitmapDescriptorFactory.fromPath(pinImage.getAbsolutePath()));
        }
        Marker pin = mMap.addMarker(options);
        // Only pins the map returned are tagged and tracked; the tag carries the guide or
        // MapMarker for onMarkerClick.
        if (pin != null) {
            pin.setTag(tag);
            mPins.add(pin);
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // Returning false lets the map run its default tap behaviour when the host is no
        // GuideMapCallback.
        if (!(getActivity() instanceof GuideMapCallback)) {
            return false;
        }
        GuideMapCallback callback = (GuideMapCallback) getActivity();
        // The tag tells a guide pin from a marker pin; a pin with any other tag is consumed
        // without action.
        if (marker.getTag() instanceof LfyCatalogItem) {
            callback.openGuide((LfyCatalogItem) marker.getTag(), this);
        } else if (marker.getTag() instanceof MapMarker) {
            callback.openMarker((MapMarker) marker.getTag(), this);
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocateMeClick() {
        // Only fine location is checked, though both permissions are requested.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
            return;
        }
        // Turns on the map's my-location layer as well as moving the camera once.
        mMap.setMyLocationEnabled(true);
        mDisposable.add(LocationUtil.currentLocation(LocationServices.getFusedLocationProviderClient(requireActivity()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> mMap.animateCamera(CameraUpdateFactory.newLatLng(
                                new LatLng(location.getLatitude(), location.getLongitude()))),
                        error -> Log.e(TAG, "locate me failed", error)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides, fine location in request order; calling onLocateMeClick
        // again then passes the permission check.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocateMeClick();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops both update streams and any pending location request from touching a map
        // that is gone.
        mDisposable.dispose();
        mDisposable = new CompositeDisposable();
        if (mToolbar != null) {
            mToolbar.destroy();
            mToolbar = null;
        }
        mMap = null;
        mPins.clear();
        mCameraSet = false;
    }
}
