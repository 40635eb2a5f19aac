/*
 * Reads one beacon's settings from a plist dict once, applying defaults for absent keys, and
 * exposes them through the BeaconCollection.Beacon interface.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.PListUtils;

import java.util.Locale;

/**
 * A beacon dict: major and minor (integer), proximity (string IMMEDIATE/NEAR/FAR, default NEAR)
 * and max_distance (real metres, default 3).
 */
public class WaypointBeacon implements BeaconCollection.Beacon {
    private final int mMajor;
    private final int mMinor;
    private final BeaconCollection.Proximity mProximity;
    private final double mMaxDistance;

    public WaypointBeacon(PListDict dict) {
        // An absent major or minor becomes 0.
        mMajor = PListUtils.getIntWithDefault(dict, Constants.NAME_MAJOR, 0);
        mMinor = PListUtils.getIntWithDefault(dict, Constants.NAME_MINOR, 0);
        String proximity = PListUtils.getStringOrNull(dict, Constants.NAME_PROXIMITY);
        // Matching ignores case through Locale.US uppercasing, so "far" gives FAR; text that names
        // no Proximity constant makes valueOf throw IllegalArgumentException, and the constructor
        // fails.
        mProximity = proximity == null ? BeaconCollection.Proximity.NEAR
                : BeaconCollection.Proximity.valueOf(proximity.toUpperCase(Locale.US));
        mMaxDistance = PListUtils.getDoubleWithDefault(dict, "max_distance", 3);
    }

    @Override
    public int getMajor() {
        return mMajor;
    }

    @Override
    public int getMinor() {
        return mMinor;
    }

    @Override
    public BeaconCollection.Proximity getProximity() {
        return mProximity;
    }

    @Override
    public double getMaxDistance() {
        return mMaxDistance;
    }
}
