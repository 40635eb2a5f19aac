/*
 * Tests beacon ranging and filtering against three watched beacons of major 1 and minors 1 to 3.
 * One test feeds batches through KontaktManager, which leaves a log in the external cache's beacon
 * folder. That log is replayed through FakeBeaconManager, which must report the same in-range
 * lists. Another test stops a replay mid-file and expects its reader thread to end without an
 * uncaught error. The filter tests use BeaconFilter's static per-beacon filters, cleared before
 * each test. Proximity mode is a setting on the LfyMaster singleton and is turned back off in a
 * finally block.
 */
package com.cynovik.sdk.location.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.SdkTestSupport;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.location.beacon.kontakt.FakeBeaconManager;
import com.cynovik.sdk.location.beacon.kontakt.KontaktBeacon;
import com.cynovik.sdk.location.beacon.kontakt.KontaktManager;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.Proximity;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * getFilter(1, n) here addresses the filter of the beacon with minor n, so mWatched.get(2)
     * pairs with getFilter(1, 3).
     */
    private final List<BeaconCollection.Beacon> mWatched = Arrays.asList(beacon(1), beacon(2), beacon(3));

    @Before
    public void clearFilters() {
        BeaconFilter.clearFilters();
    }

    @Test
    public void kontaktRecordingReplaysToTheSameBeaconsInRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> live = new ArrayList<>();
        List<String> replayed = new ArrayList<>();
        // The listener records each in-range list as the minors joined by spaces, in the order
        // reported.
        KontaktManager kontakt = new KontaktManager(context, beacons -> live.add(ids(beacons)));
        kontakt.setAllBeacons(mWatched);
        kontakt.start();
        // After the first batch, beacon 1 is at 1 m and beacon 2 at 2 m. After the second, the
        // averages are 1.75 m and 1.25 m, and the expected order becomes 2 1.
        feed(device(1, 1.0), device(2, 2.0));
        feed(device(1, 2.5), device(2, 0.5));
        // an outlier for beacon 1 and a miss for beacon 2 move neither
        feed(device(1, 30.0));
        kontakt.destroy();
        // Idling the main looper runs any listener calls still posted to it before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The third report equals the second, so a single miss keeps beacon 2 in range.
        assertEquals(Arrays.asList("1 2", "2 1", "2 1"), live);

        // logs[0] is taken as the recording of the scan just run.
        File[] logs = new File(context.getExternalCacheDir(), "beacon").listFiles();
        FakeBeaconManager fake = new FakeBeaconManager(logs[0], beacons -> replayed.add(ids(beacons)));
        fake.setAllBeacons(mWatched);
        fake.start();
        // The replay runs on its own thread at the recorded pace, so the test waits until it has
        // made as many reports as the live run.
        SdkTestSupport.await(() -> replayed.size() == live.size());
        fake.destroy();
        assertEquals(live, replayed);
    }

    @Test
    public void replayStoppedBetweenRowsEndsWithoutError() throws Exception {
        // one long batch: after its first wait the reader goes from row to row without sleeping
        StringBuilder log = new StringBuilder("========= scan start =========\ntime,type,mac,major,minor,txPower,rssi,distance,proximity\n");
        for (int i = 0; i < 500000; i++) {
            log.append("20,updated,AA,1,1,-59,-70,1.00,1\n");
        }
        File file = File.createTempFile("beacons", ".txt");
        java.nio.file.Files.write(file.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        FakeBeaconManager fake = new FakeBeaconManager(file, beacons -> { });
        fake.setAllBeacons(mWatched);
        fake.start();
        // The reader thread is found by its name among all threads so that its state can be
        // checked and an uncaught-exception handler installed.
        Thread reader = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("fake-beacon-reader") && t.isAlive()).findFirst().get();
        List<Throwable> errors = new ArrayList<>();
        reader.setUncaughtExceptionHandler((thread, error) -> errors.add(error));
        Thread.sleep(50);
        // RUNNABLE shows that destroy below arrives while rows are being read, not during a wait.
        assertEquals(Thread.State.RUNNABLE, reader.getState());
        fake.destroy();
        // Waits up to 5 s for the reader to end after destroy.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals(List.of(), errors);
    }

    @Test
    public void filterAveragesRecentReadingsAndMovesOnlyOnRepeatedOutliers() {
        BeaconFilter window = BeaconFilter.getFilter(1, 1);
        // (2.0 + 2.5 + 3.0) / 3 = 2.5.
        read(window, 2.0, 2.5, 3.0);
        assertEquals(2.5, window.getDistance(), 1e-9);
        // 3.0 is the mean of 2.5, 3.0 and 3.5, not of all four readings (2.75), so the window
        // keeps the last three.
        read(window, 3.5);
        assertEquals(3.0, window.getDistance(), 1e-9);

        // a good reading in between resets the count of outliers
        BeaconFilter outliers = BeaconFilter.getFilter(1, 2);
        // 9.0 is an outlier after a 2.0 reading and is ignored. With the second 9.0 also ignored,
        // the accepted readings are the two 2.0s.
        read(outliers, 2.0, 9.0, 2.0, 9.0);
        assertEquals(2.0, outliers.getDistance(), 1e-9);
        read(outliers, 12.0);
        // 12.0 makes a second outlier in a row and moves the filter. 10.5 is the mean of 9.0 and
        // 12.0 alone, so the earlier 2.0 readings no longer count.
        assertEquals(10.5, outliers.getDistance(), 1e-9);

        BeaconFilter missed = BeaconFilter.getFilter(1, 3);
        read(missed, 2.0);
        // A null reading is a miss; after one miss beacon 3 is still in range.
        missed.addBeaconData(null);
        assertTrue(BeaconFilter.isBeaconInRange(mWatched.get(2)));
        // A second miss in a row takes the beacon out of range.
        missed.addBeaconData(null);
        assertFalse(BeaconFilter.isBeaconInRange(mWatched.get(2)));
    }

    @Test
    public void proximityModeComparesMeasuredWithConfiguredProximity() {
        // The flag lives on the singleton, so the finally block restores distance mode for the
        // other tests.
        LfyMaster.getInstance().setUseBeaconProximity(true);
        try {
            BeaconFilter filter = BeaconFilter.getFilter(1, 1);
            // With no reading yet, the beacon is out of range.
            assertFalse(BeaconFilter.isBeaconInRange(mWatched.get(0)));
            // IMMEDIATE counts as in range even at 20 m, well past the 3 m limit, because only the
            // proximity is compared in this mode.
            filter.addBeaconData(new KontaktBeacon(device(1, 20.0, Proximity.IMMEDIATE)));
            assertTrue(BeaconFilter.isBeaconInRange(mWatched.get(0)));
            // A later FAR reading takes the beacon out of range even at 1 m.
            filter.addBeaconData(new KontaktBeacon(device(1, 1.0, Proximity.FAR)));
            assertFalse(BeaconFilter.isBeaconInRange(mWatched.get(0)));
        } finally {
            LfyMaster.getInstance().setUseBeaconProximity(false);
        }
    }

    /** A watched beacon of major 1: in range up to 3 m, or at NEAR and nearer. */
    private static BeaconCollection.Beacon beacon(int minor) {
        // The dict holds only major and minor and is parsed with the SDK's own plist reader.
        String dict = "<dict><key>major</key><integer>1</integer><key>minor</key><integer>" + minor + "</integer></dict>";
        return new WaypointBeacon((PListDict) PListUtils.getPListFromInputStream(
                new ByteArrayInputStream(dict.getBytes(StandardCharsets.UTF_8))).getRootElement());
    }

    private static IBeaconDevice device(int minor, double distance, Proximity proximity) {
        // The address ends in the minor, so each watched beacon gets its own address.
        return new IBeaconDevice("C4:A2:00:00:00:0" + minor, null, 1, minor, -59, -70, distance, proximity);
    }

    private static IBeaconDevice device(int minor, double distance) {
        // Readings in the distance tests are tagged NEAR.
        return device(minor, distance, Proximity.NEAR);
    }

    private static void read(BeaconFilter filter, double... distances) {
        for (double distance : distances) {
            filter.addBeaconData(new KontaktBeacon(device(1, distance)));
        }
    }

    /**
     * One ranged batch, 30 ms after the previous one (or the scan start): replay tells batches apart by
     * the log's time column, rows over 10 ms after a batch's start beginning the next.
     */
    private static void feed(IBeaconDevice... devices) throws InterruptedException {
        Thread.sleep(30);
        // Delivers the devices as one ranged batch.
        ProximityManager.updateIBeacons(Arrays.asList(devices));
    }

    private static String ids(List<BeaconCollection.Beacon> beacons) {
        StringBuilder ids = new StringBuilder();
        for (BeaconCollection.Beacon beacon : beacons) {
            // A space is written only between ids, never before the first.
            ids.append(ids.length() > 0 ? " " : "").append(beacon.getMinor());
        }
        return ids.toString();
    }
}
