/*
 * Replays a recorded beacon log as if it were live ranging. On start, a background thread reads a
 * comma-separated file and groups the "updated" rows whose relative timestamps fall close
 * together. It sleeps to reproduce the recorded gaps and hands each group to
 * didRangeBeaconsInRegion from the base class. The row layout, nine columns after two header
 * lines, matches what KontaktManager writes. Stopping interrupts the reader thread, and FakeBeacon
 * wraps one parsed row as a CynovikBeacon.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FakeBeaconManager extends BaseBeaconManager {
    /**
     * Recorded log to replay; if the file does not exist, the reader thread ends at once without
     * delivering anything.
     */
    private File mFile;
    /**
     * Reader thread started by the latest onStart; onStop interrupts it and clears this field.
     */
    private Thread mThread;

    public FakeBeaconManager(File   file, LocationCallback callback) {
        super(callback);
        mFile = file;
    }

    @Override
    protected void onStart() {
        // A restart interrupts any previous reader before creating a new one, so the old thread
        // ends at its next loop check or sleep.
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mFile.exists()) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(mFile));
                        // skip the two header lines
                        reader.readLine();
                        reader.readLine();
                        // Rows of the current batch; the list is delivered and then cleared
                        // whenever a new batch begins.
                        List<CynovikBeacon> beacons = new ArrayList<>(10);
                        // Timestamp of the row that opened the current batch, in the same relative
                        // milliseconds as the file's first column.
                        long lastTime = 0;
                        // onStop clears mThread, so the reader asks its own thread whether it was stopped.
                        while (!Thread.currentThread().isInterrupted()) {
                            String line = reader.readLine();
                            if (line == null) {
                                // no later row flushes the last batch
                                if (!beacons.isEmpty()) {
                                    didRangeBeaconsInRegion(beacons);
                                }
                                break;
                            }
                            // Columns in order: time, type, mac, major, minor, txPower, rssi,
                            // distance, proximity.
                            String[] values = line.split(",");
                            long timestamp = Long.parseLong(values[0]);
                            String type = values[1];
                            String mac = values[2];
                            int major = Integer.parseInt(values[3]);
                            int minor = Integer.parseInt(values[4]);
                            int txPower = Integer.parseInt(values[5]);
                            int rssi = Integer.parseInt(values[6]);
                            double distance = Double.parseDouble(values[7]);
                            int proximity = Integer.parseInt(values[8]);
                            // Only rows whose type is not "discovered" are replayed; discovery
                            // rows are parsed and then skipped.
                            if (type.equalsIgnoreCase("discovered")) {
                                continue;
                            }
                            // A row more than 10 ms after the batch start opens a new batch: the
                            // old batch is delivered, then the thread sleeps for the recorded gap.
                            // Example: rows at 1500, 1505 and 2500 with lastTime 0. Row 1500
                            // sleeps 1500 ms, row 1505 joins its batch, and row 2500 delivers two
                            // beacons and sleeps 1000 ms.
                            if (timestamp > lastTime + 10) {
                                if (!beacons.isEmpty()) {
                                    didRangeBeaconsInRegion(beacons);
                                    beacons.clear();
                                }
                                // An interrupt during this sleep raises InterruptedException,
                                // which leaves the loop and ends the replay.
                                Thread.sleep(timestamp - lastTime);
                                lastTime = timestamp;
                            }
                            // The stored proximity ordinal is used as an index into
                            // BeaconCollection.Proximity.values().
                            beacons.add(new FakeBeacon(mac, major, minor, rssi, txPower, distance,
                                    BeaconCollection.Proximity.values()[proximity]));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // The reader is closed on every exit path, including end of file and
                        // interruption.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, "fake-beacon-reader");
        mThread.start();
    }

    @Override
    protected void onStop() {
        // Interrupting ends the reader at its loop check or sleep; the field is cleared at once,
        // without waiting for the thread to finish.
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Holds one replayed row; each getter returns the value parsed from the file.
     */
    public static final class FakeBeacon implements CynovikBeacon {
        private String mMac;
        private int mMajor, mMinor, mRssi, mTxPower;
        private double mDistance;
        private BeaconCollection.Proximity mProximity;

        FakeBeacon(String mac, int major, int minor, int rssi, int txPower, double distance, BeaconCollection.Proximity proximity) {
            mMac = mac;
            mMajor = major;
            mMinor = minor;
            mRssi = rssi;
            mTxPower = txPower;
            mDistance = distance;
            mProximity = proximity;
        }

        @Override
        public String getUuid() {
            // The log has no UUID column, so no UUID is available for replayed beacons.
            return "";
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
        public int getRssi() {
            return mRssi;
        }

        @Override
        public double getAverageRssi() {
            // Each row carries a single reading, so the average is the raw RSSI.
            return mRssi;
        }

        @Override
        public int getTxPower() {
            return mTxPower;
        }

        @Override
        public double getDistance() {
            return mDistance;
        }

        @Override
        public BeaconCollection.Proximity getProximity() {
            return mProximity;
        }
    }
}
