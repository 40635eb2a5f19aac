package com.cynovik.sdk.location.beacon;

import com.cynovik.sdk.core.model.BeaconCollection;

/**
 * One ranged iBeacon reading.
 */
public interface CynovikBeacon {
    String getUuid();

    int getMajor();

    int getMinor();

    int getRssi();

    double getAverageRssi();

    int getTxPower();

    /**
     * @return the estimated distance in metres
     */
    double getDistance();

    /**
     * @return the measured proximity
     */
    BeaconCollection.Proximity getProximity();
}
