// Stand-in for the Kontakt.io beacon SDK (a device, not served): only the members the app calls;
// beacon events come from ProximityManager.updateIBeacons.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
