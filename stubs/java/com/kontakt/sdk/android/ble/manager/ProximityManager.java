// Stand-in for the Kontakt.io beacon SDK (a device, not served): only the members the app calls;
// there is no radio: a test (or tool) feeds beacon batches with updateIBeacons, which every
// scanning manager hands to its listener on the calling thread.
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityManager {
    private static final List<ProximityManager> sScanning = new CopyOnWriteArrayList<>();

    private IBeaconListener mListener;

    public static void updateIBeacons(List<IBeaconDevice> devices) {
        for (ProximityManager manager : sScanning) {
            manager.mListener.onIBeaconsUpdated(devices, null);
        }
    }

    public static class Configuration {
        public Configuration scanPeriod(ScanPeriod scanPeriod) {
            return this;
        }

        public Configuration deviceUpdateCallbackInterval(long millis) {
            return this;
        }

        public Configuration scanMode(ScanMode scanMode) {
            return this;
        }
    }

    public Configuration configuration() {
        return new Configuration();
    }

    public void setIBeaconListener(IBeaconListener listener) {
        mListener = listener;
    }

    public void connect(OnServiceReadyListener listener) {
        listener.onServiceReady();
    }

    public void startScanning() {
        if (mListener != null && !sScanning.contains(this)) {
            sScanning.add(this);
        }
    }

    public void stopScanning() {
        sScanning.remove(this);
    }

    public void disconnect() {
        sScanning.remove(this);
    }
}
