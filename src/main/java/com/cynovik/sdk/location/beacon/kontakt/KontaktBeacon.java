/*
 * Adapts a Kontakt SDK iBeacon device to the CynovikBeacon interface by passing each reading
 * straight through. Only the proximity needs a mapping, which goes by enum position.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

/**
 * A Kontakt iBeacon reading.
 */
public class KontaktBeacon implements CynovikBeacon {
    private final IBeaconDevice mDevice;

    public KontaktBeacon(IBeaconDevice device) {
        mDevice = device;
    }

    @Override
    public String getUuid() {
        // The proximity UUID is returned in its string form.
        return mDevice.getProximityUUID().toString();
    }

    @Override
    public int getMajor() {
        return mDevice.getMajor();
    }

    @Override
    public int getMinor() {
        return mDevice.getMinor();
    }

    @Override
    public int getRssi() {
        return mDevice.getRssi();
    }

    @Override
    public double getAverageRssi() {
        // The Kontakt SDK already reports a smoothed RSSI.
        return mDevice.getRssi();
    }

    @Override
    public int getTxPower() {
        return mDevice.getTxPower();
    }

    @Override
    public double getDistance() {
        // The distance is passed on as the Kontakt SDK computes it; the interface treats it as
        // metres.
        return mDevice.getDistance();
    }

    @Override
    public BeaconCollection.Proximity getProximity() {
        // Both enums list IMMEDIATE, NEAR, FAR, UNKNOWN in this order.
        return BeaconCollection.Proximity.values()[mDevice.getProximity().ordinal()];
    }
}
