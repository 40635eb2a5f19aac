package com.cynovik.sdk.core.model;

/**
 * The beacons of one floor (no code makes one: only its nested types are used).
 */
public class BeaconCollection {

    /**
     * Nearest first; the order matches the Kontakt SDK's Proximity, so recorded ordinals map back.
     */
    public enum Proximity {
        IMMEDIATE, NEAR, FAR, UNKNOWN
    }

    /**
     * A configured beacon: in range when its measured proximity is at or before getProximity(),
     * or, without proximity mode, when its smoothed distance is at most getMaxDistance() metres.
     */
    public interface Beacon {
        int getMajor();

        int getMinor();

        Proximity getProximity();

        double getMaxDistance();
    }
}
