/*
 * Ranges iBeacons through the Kontakt SDK's ProximityManager and reports each update batch to the
 * base class as KontaktBeacon objects. Every discovered and updated reading is also logged to a
 * text file under the external cache directory. Start connects to the scanning service; once the
 * service is ready, a new log file is opened, two header lines are written and scanning begins.
 * Stop halts scanning and closes the log, and destroy also disconnects from the service. Logged
 * times are milliseconds since the scan began.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import android.content.Context;
import android.util.Log;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KontaktManager extends BaseBeaconManager {
    private static final String TAG = KontaktManager.class.getSimpleName();
    private final ProximityManager proximityManager;
    private final Context mContext;
    /**
     * Log of the current scan. It is null before the service is ready, after stop, or when the
     * file could not be created; in those cases writeLine does nothing.
     */
    private FileWriter mWriter = null;
    /**
     * Wall-clock time when the current scan's log began; each logged time is measured from it.
     */
    private long mStartTime = 0;

    public KontaktManager(Context context,
                          LocationCallback callback) {
        super(callback);

        mContext = context;

        proximityManager = ProximityManagerFactory.create(context);
        // ScanPeriod.create receives 600000 ms and 2000 ms, and listener updates are requested
        // every 1000 ms in low-latency mode.
        proximityManager.configuration()
                .scanPeriod(ScanPeriod.create(10 * 60 * 1000, 2000))
                .deviceUpdateCallbackInterval(1000)
                .scanMode(ScanMode.LOW_LATENCY);
        proximityManager.setIBeaconListener(createIBeaconListener());
    }

    @Override
    protected void onStart() {
        // A failure while connecting is reported to the shared error handler instead of reaching
        // the caller.
        try {
            startScanning();
        } catch (Exception e) {
            LfyMaster.getInstance().getErrorHandler().onError("start kontakt location error", e);
        }
    }

    @Override
    protected void onStop() {
        proximityManager.stopScanning();
        closeWriter();
    }

    @Override
    protected void onDestroy() {
        // The base class cleanup runs first, then the service connection is released.
        super.onDestroy();
        proximityManager.disconnect();
    }

    private void startScanning() {
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                // Closing any earlier writer first means a repeated start never leaves a previous
                // log open.
                closeWriter();
                try {
                    File file = new File(mContext.getExternalCacheDir(),
                            String.format(Locale.US, "beacon/%s.txt", new Date()));
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    mWriter = new FileWriter(file);
                } catch (IOException e) {
                    Log.e(TAG, "create file error", e);
                }
                // Set even when the file failed to open, because the ranging callbacks still
                // compute relative times from it.
                mStartTime = System.currentTimeMillis();
                // These are the two header lines that FakeBeaconManager skips before replaying.
                writeLine("========= scan start =========\n");
                writeLine("time,type,mac,major,minor,txPower,rssi,distance,proximity\n");
                // Scanning starts only after the log and start time are ready, so the first
                // callback already has both.
                proximityManager.startScanning();
            }
        });
    }

    private void closeWriter() {
        // The field is read and cleared before closing, so later writeLine calls see null and skip
        // writing.
        Writer writer = mWriter;
        mWriter = null;
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                Log.e(TAG, "close file error", e);
            }
        }
    }

    private void writeLine(String line) {
        // The local copy keeps one writer for both the null check and the write, even if
        // closeWriter clears the field in between.
        Writer writer = mWriter;
        if (writer != null) {
            try {
                writer.write(line);
            } catch (IOException e) {
                Log.e(TAG, "write file error", e);
            }
        }
    }

    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                // Discovery events are only logged; they are not delivered as ranging results.
                writeLine(String.format(Locale.US, "%d,discovered,%s,%d,%d,%d,%d,%.2f,%d\n",
                        System.currentTimeMillis() - mStartTime ,ibeacon.getAddress(),
                        ibeacon.getMajor(), ibeacon.getMinor(),
                        ibeacon.getTxPower(), ibeacon.getRssi(),
                        ibeacon.getDistance(), ibeacon.getProximity().ordinal()));
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region) {
                // A new list is built for each update.
                final List<CynovikBeacon> beacons = new ArrayList<>();
                for (IBeaconDevice device : ibeacons) {
                    writeLine(String.format(Locale.US, "%d,updated,%s,%d,%d,%d,%d,%.2f,%d\n",
                            System.currentTimeMillis() - mStartTime ,device.getAddress(),
                            device.getMajor(), device.getMinor(),
                            device.getTxPower(), device.getRssi(),
                            device.getDistance(), device.getProximity().ordinal()));
                    // Each device is logged and wrapped, and the whole update is delivered once
                    // after the loop, even when it holds no devices.
                    beacons.add(new KontaktBeacon(device));
                }
                didRangeBeaconsInRegion(beacons);
            }
        };
    }
}
