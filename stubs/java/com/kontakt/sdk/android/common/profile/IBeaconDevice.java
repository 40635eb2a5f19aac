// Stand-in for the Kontakt.io beacon SDK (a device, not served): only the members the app calls;
// a device reading is a plain value object that a test builds and passes to
// ProximityManager.updateIBeacons.
package com.kontakt.sdk.android.common.profile;

import com.kontakt.sdk.android.common.Proximity;

import java.util.UUID;

public class IBeaconDevice {
    private final String mAddress;
    private final UUID mProximityUUID;
    private final int mMajor, mMinor, mTxPower, mRssi;
    private final double mDistance;
    private final Proximity mProximity;

    public IBeaconDevice(String address, UUID proximityUUID, int major, int minor, int txPower, int rssi,
                         double distance, Proximity proximity) {
        mAddress = address;
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
        mTxPower = txPower;
        mRssi = rssi;
        mDistance = distance;
        mProximity = proximity;
    }

    public String getAddress() {
        return mAddress;
    }

    public UUID getProximityUUID() {
        return mProximityUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public int getRssi() {
        return mRssi;
    }

    public double getDistance() {
        return mDistance;
    }

    public Proximity getProximity() {
        return mProximity;
    }
}
