/*
 * Smooths distance readings for each beacon, keyed by major and minor, and decides whether a
 * beacon counts as in range. getFilter hands out one shared filter per key from a static map,
 * addBeaconData feeds it readings, and isBeaconInRange compares either the last proximity or the
 * averaged distance with the beacon's limit, depending on an LfyMaster setting. A reading within 5
 * of the current average joins a window of the most recent good readings. Readings further off
 * collect as bad data, and once more than sMaxBadData pile up in a row they replace the window.
 */
package com.cynovik.sdk.location.beacon;

import android.util.Log;

import androidx.collection.LongSparseArray;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

public class BeaconFilter {
    private static final String TAG = "BeaconFilter";

    public static final int DEFAULT_RECENT_NUMBER = 3;
    public static final int DEFAULT_MAX_BAD_DATA = 1;
    /**
     * Both values are read on every add, so changing them takes effect with the next reading.
     */
    public static int sRecentGoodData = DEFAULT_RECENT_NUMBER;
    public static int sMaxBadData = DEFAULT_MAX_BAD_DATA;
    private static LongSparseArray<BeaconFilter> sFilters = new LongSparseArray<>(30);

    private static final double BAD_DATA_THRESHOLD = 5.0;

    private Double mDistance;
    private final int mMajor;
    private final int mMinor;
    private BeaconCollection.Proximity mProximity;
    /**
     * Ordered by timestamp, so poll removes the oldest reading.
     */
    private PriorityQueue<BeaconData> mGoodData = new PriorityQueue<>(DEFAULT_RECENT_NUMBER, new Comparator<BeaconData>() {
        @Override
        public int compare(BeaconData b1, BeaconData b2) {
            long diff = b1.time - b2.time;
            return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
        }
    });
    private ArrayList<BeaconData> mBadData = new ArrayList<>(10);

    public static BeaconFilter getFilter(int major, int minor) {
        long key = getKey(major, minor);

        BeaconFilter beaconFilter = sFilters.get(key);
        if (beaconFilter == null) {
            beaconFilter = new BeaconFilter(major, minor);
            sFilters.put(key, beaconFilter);
        }
        return beaconFilter;
    }

    public static void clearFilters() {
        sFilters.clear();
    }

    public static boolean isBeaconInRange(BeaconCollection.Beacon beacon) {
        BeaconFilter filter = getFilter(beacon.getMajor(), beacon.getMinor());
        final boolean inRange;
        if (LfyMaster.getInstance().useBeaconProximity()) {
            // A filter with no reading yet counts as out of range in proximity mode.
            if (filter.getProximity() == null) {
                inRange = false;
            } else {
                // Compares enum order: the filter's proximity must not come after the beacon's
                // configured proximity.
                inRange = filter.getProximity().ordinal() <= beacon.getProximity().ordinal();
            }
        } else {
            // Without any good reading the distance is 10000, so the beacon is out of range for
            // any smaller limit.
            inRange = filter.getDistance() <= beacon.getMaxDistance();
        }
        return inRange;
    }

    private BeaconFilter(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    private boolean isGoodData(BeaconData data) {
        // The first reading is always good because there is no average yet; after that, against an
        // average of 7.5, a reading of 3.0 is good and 2.0 is not.
        return mDistance == null || Math.abs(data.distance - mDistance) < BAD_DATA_THRESHOLD;
    }

    /**
     * Averages the window; it is called only with mGoodData.
     */
    private double calcDistance(Collection<BeaconData> beaconData) {
        double sum = 0;
        for (BeaconData data : mGoodData) {
            sum += data.distance;
        }
        return sum / beaconData.size();
    }

    private void addGoodData(BeaconData data) {
        // With a window of 3 holding readings from times 1, 2 and 3, a new reading first drops the
        // one from time 1.
        if (mGoodData.size() < sRecentGoodData) {
            mGoodData.add(data);
        } else {
            // a window lowered since drops the oldest readings down to its new size
            do {
                mGoodData.poll();
            } while (mGoodData.size() >= sRecentGoodData && !mGoodData.isEmpty());
            mGoodData.add(data);
        }
        mDistance = calcDistance(mGoodData);
    }

    public void addBeaconData(CynovikBeacon beacon) {
        BeaconData data = new BeaconData();
        if (beacon != null) {
            data.rssi = beacon.getRssi();
            data.distance = beacon.getDistance();
            data.txPower = beacon.getTxPower();
            if (BaseBeaconManager.sDebugBeacons) {
                Log.i(TAG, String.format("add beacon data, major: %d, minor: %d, rssi: %d, aveRssi: %.2f, txPower: %d, distance: %.2f",
                    beacon.getMajor(), beacon.getMinor(), beacon.getRssi(), beacon.getAverageRssi(), beacon.getTxPower(), beacon.getDistance()));
            }
        } else {
            // A missing beacon is recorded as a reading at distance 10000, which counts as bad
            // against any nearby average and, if repeated, replaces the window.
            data.rssi = -100;
            data.distance = 10000;
            data.txPower = -100;
        }

        addDataInternal(data);
        // Proximity is updated even when the distance reading was rejected as bad.
        mProximity = beacon != null ? beacon.getProximity() : BeaconCollection.Proximity.UNKNOWN;
    }

    private void addDataInternal(BeaconData data) {
        if (isGoodData(data)) {
            addGoodData(data);
            // A good reading ends a bad streak, so only consecutive bad readings count toward a
            // reset.
            mBadData.clear();
            if (BaseBeaconManager.sDebugBeacons) {
                Log.i(TAG, String.format("add good beacon data %s to %s, data now: %s", data.distance, this, mGoodData.toString()));
            }
        } else {
            mBadData.add(data);
            if (BaseBeaconManager.sDebugBeacons) {
                Log.i(TAG, String.format("add bad beacon data %s to %s, data now: %s", data.distance, this, mBadData.toString()));
            }
            // With the default limit of 1, two bad readings in a row trigger the reset: they are
            // sorted by distance, the one at index 1 / 2 = 0 serves as the reference, and those
            // within 5 of it become the new window.
            if (mBadData.size() > sMaxBadData) {
                mGoodData.clear();
                Collections.sort(mBadData);
                double median = mBadData.get(sMaxBadData / 2).distance;
                for (BeaconData d : mBadData) {
                    if (Math.abs(d.distance - median) < BAD_DATA_THRESHOLD) {
                        mGoodData.add(d);
                    }
                }
                mBadData.clear();
                mDistance = calcDistance(mGoodData);
            }
        }
    }

    public double getDistance() {
        // Returns 10000 until a good reading has been averaged.
        return mDistance == null ? 10000.0 : mDistance.doubleValue();
    }

    public BeaconCollection.Proximity getProximity() {
        return mProximity;
    }

    @Override
    public String toString() {
        return "BeaconFilter" +
            "(major=" + mMajor +
            ", minor=" + mMinor +
            ", distance=" + mDistance +
            ", proximity=" + mProximity +
            ')';
    }

    private static long getKey(int major, int minor) {
        // Packs the pair into one long; for example major 2 and minor 17 give 200017.
        return 100000L * major + minor;
    }

    /**
     * Sorted by distance for the bad-data reset, while the window queue orders readings by time.
     */
    static class BeaconData implements Comparable<BeaconData> {
        double distance;
        int rssi;
        int txPower;
        long time = System.currentTimeMillis();

        @Override
        public String toString() {
            return String.format("%.2f", distance);
        }

        @Override
        public int compareTo(BeaconData another) {
            double d = this.distance - another.distance;
            // Distances less than 0.000001 apart compare as equal.
            return (d > -0.000001 && d < 0.000001) ? 0 : (d > 0 ? 1 : -1);
        }
    }
}
