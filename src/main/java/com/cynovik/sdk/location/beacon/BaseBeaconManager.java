/*
 * Turns raw beacon ranging batches into a sorted list of the watched beacons in range. A subclass
 * ranges and passes each batch to didRangeBeaconsInRegion. That method feeds the static
 * BeaconFilter for each major/minor pair and records a missed reading for every watched beacon
 * absent from the batch. It then asks the filter which watched beacons are in range, sorts them by
 * filtered distance and posts the list to the callback on the main looper. destroy stops ranging
 * and then clears all filters.
 */
package com.cynovik.sdk.location.beacon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Smooths ranged beacons through BeaconFilter and reports, on the main thread, which of the
 * watched beacons (setAllBeacons) are in range. Subclasses do the ranging.
 */
public abstract class BaseBeaconManager implements LfyMaster.LocationManager {
    public static boolean sDebugBeacons = false;

    public interface LocationCallback {
        /**
         * @param beacons the watched beacons in range, nearest (smoothed distance) first
         */
        void onBeaconsInRange(List<BeaconCollection.Beacon> beacons);
    }

    private final LocationCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * This field is volatile and is replaced whole by setAllBeacons, so a ranging thread reads one
     * complete list per batch.
     */
    private volatile List<? extends BeaconCollection.Beacon> mBeacons = Collections.emptyList();

    protected BaseBeaconManager(LocationCallback callback) {
        mCallback = callback;
    }

    /**
     * Turns on verbose beacon logs in debuggable builds.
     */
    public static void init(Context context) {
        sDebugBeacons = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected void onDestroy() {
        BeaconFilter.clearFilters();
    }

    @Override
    public void start() {
        onStart();
    }

    @Override
    public void stop() {
        onStop();
    }

    @Override
    public void destroy() {
        // Stopping comes before clearing the filters. The filters are static, so clearing them
        // affects every manager instance.
        onStop();
        onDestroy();
    }

    @Override
    public void setFloor(BeaconCollection beacons) {
        throw new UnsupportedOperationException("setFloor");
    }

    @Override
    public void setAllBeacons(List<? extends BeaconCollection.Beacon> beacons) {
        mBeacons = beacons;
    }

    /**
     * One batch of ranged beacons; the list is read before this returns. A watched beacon missing
     * from the batch counts as a missed reading.
     */
    protected void didRangeBeaconsInRegion(List<CynovikBeacon> beacons) {
        for (CynovikBeacon beacon : beacons) {
            // Every ranged beacon feeds its filter, whether or not it is watched.
            BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor()).addBeaconData(beacon);
        }
        final List<BeaconCollection.Beacon> inRange = new ArrayList<>();
        for (BeaconCollection.Beacon watched : mBeacons) {
            // Matching uses only major and minor, so a ranged beacon with another UUID but the
            // same numbers counts as present.
            if (!contains(beacons, watched)) {
                BeaconFilter.getFilter(watched.getMajor(), watched.getMinor()).addBeaconData(null);
            }
            if (BeaconFilter.isBeaconInRange(watched)) {
                inRange.add(watched);
            }
        }
        // The order is ascending distance: a watched beacon at 1.5 m comes before one at 4.0 m.
        Collections.sort(inRange, new Comparator<BeaconCollection.Beacon>() {
            @Override
            public int compare(BeaconCollection.Beacon b1, BeaconCollection.Beacon b2) {
                return Double.compare(BeaconFilter.getFilter(b1.getMajor(), b1.getMinor()).getDistance(),
                        BeaconFilter.getFilter(b2.getMajor(), b2.getMinor()).getDistance());
            }
        });
        // inRange is a new list for each batch, so the callback may keep it while later batches
        // run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBeaconsInRange(inRange);
            }
        });
    }

    private static boolean contains(List<CynovikBeacon> beacons, BeaconCollection.Beacon watched) {
        for (CynovikBeacon beacon : beacons) {
            if (beacon.getMajor() == watched.getMajor() && beacon.getMinor() == watched.getMinor()) {
                return true;
            }
        }
        return false;
    }
}
