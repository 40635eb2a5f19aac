// Stand-in for the Kontakt.io beacon SDK (a device, not served): only the members the app calls;
// beacon events come from ProximityManager.updateIBeacons.
package com.kontakt.sdk.android.ble.configuration;

public class ScanPeriod {

    public static ScanPeriod create(long activePeriodMillis, long passivePeriodMillis) {
        return new ScanPeriod();
    }
}
