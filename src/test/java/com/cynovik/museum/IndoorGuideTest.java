/*
 * Exercises the indoor guide, tour 103, from the guide detail through beacon-driven pages,
 * wayfinding, challenges and the admin settings. The first pass feeds beacons from a replayed scan
 * log named by a system property and lets pages pop up by themselves. The second pass clears that
 * property and injects ranging batches through the Kontakt ProximityManager, with pop-ups off.
 * Tapping the floor title five times opens a password prompt whose entries share a file, open the
 * settings or are refused. The second test checks that ConfigActivity's counters stop at zero and
 * that loadData restores the saved values into the static tuning fields.
 */
package com.cynovik.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovik.guide.AppDriver;
import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.uwb.EnterTagDialog;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.Proximity;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The indoor guide (tour 103, an indoor game) from the detail, its beacons, pages, ways and admin settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class IndoorGuideTest {

    @Test
    public void indoorGuideFollowsBeaconsPagesFindsWaysAndTakesAdminPasswords() throws Exception {
        // the visitor stands at the entrance (beacon 1/1) for four seconds
        StringBuilder log = new StringBuilder("========= scan start =========\ntime,type,mac,major,minor,txPower,rssi,distance,proximity\n");
        // Nine log rows from 100 to 4100 ms, 500 ms apart, all for beacon major 1, minor 1 at the
        // same strength, so the visitor seems to stand still at the entrance.
        for (int t = 100; t <= 4100; t += 500) {
            log.append(t).append(",updated,AA,1,1,-59,-60,1.00,1\n");
        }
        File replay = File.createTempFile("beacons", ".txt");
        Files.write(replay.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        // The replay file is named by this system property, so it must be set before the guide
        // starts.
        System.setProperty(IndoorGuideActivity.PROPERTY_BEACON_REPLAY, replay.getPath());
        Settings.getInstance().setUserId("indoor-user");
        Settings.getInstance().setSelectedCategories(Set.of(2));
        AppDriver app = AppDriver.launch();
        // Auto pop-up makes the active region's page open without a tap, which the wait below
        // depends on.
        LfyMaster.getInstance().setAutoPopupIndoorDetail(true);
        app.click("Palm House Guide");
        app.click("btn_action");
        // The first tap downloads the tour, and the second, after idling, starts it.
        app.idle(3000);
        app.click("btn_action");
        assertTrue(app.current() instanceof IndoorGuideActivity);

        // the tag dialog of a guide with UWB tags refuses a number too big for a tag and stays open
        IndoorGuideActivity guide = (IndoorGuideActivity) app.current();
        new EnterTagDialog().show(guide.getSupportFragmentManager(), "tag");
        // Executing the pending transaction makes the dialog exist before getLatestDialog reads
        // it.
        guide.getSupportFragmentManager().executePendingTransactions();
        AlertDialog tagDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) AppDriver.find(app.screen(), v -> v instanceof EditText)).setText("12345678901");
        // Eleven digits are too big for a tag, so confirming must leave the dialog open, and
        // cancel closes it.
        tagDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(tagDialog.isShowing());
        tagDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the replayed log activates the entrance and its page pops up
        waitFor(app, () -> app.current() instanceof IndoorContentActivity);
        // The entrance page pops up because the replayed rows made the entrance region active.
        assertEquals("Entrance hall", title(app));
        app.click("btn_next");
        assertEquals("Palm court", title(app));
        app.click("btn_next");
        // The page after Palm court is locked, so Next shows a toast and stays on the same page.
        assertEquals(app.current().getString(R.string.indoor_locked), ShadowToast.getTextOfLatestToast());
        assertEquals("Palm court", title(app));
        app.click("btn_previous");
        assertEquals("Entrance hall", title(app));
        app.click("btn_next");

        askWay(app);
        assertTrue(app.current() instanceof IndoorGuideActivity);
        // From the Palm court page the route starts at the entrance, and the guide screen shows
        // it.
        assertTrue(app.texts().contains("floor_route: Route: Entrance hall → Palm court"));
        app.click("Garden shop");
        askWay(app);
        // From the Garden shop no route exists, and the guide stays put with a toast.
        assertEquals(app.current().getString(R.string.indoor_no_way), ShadowToast.getTextOfLatestToast());

        // again, ranging through the Kontakt SDK: a challenge status of the page's region updates it, another closes it
        System.clearProperty(IndoorGuideActivity.PROPERTY_BEACON_REPLAY);
        // With the property cleared and pop-ups off, beacons now come from the Kontakt ranging
        // calls in walkTo, and pages open only when tapped.
        LfyMaster.getInstance().setAutoPopupIndoorDetail(false);
        app.back();
        app.click("btn_action");
        walkTo(app, 1);
        List<String> texts = app.texts();
        // The region's state row follows its title row directly.
        assertEquals(texts.indexOf("region_title: Entrance hall") + 1, texts.indexOf("region_state: you are here"));
        app.click("Palm court");
        walkTo(app, 2);
        // Ranging near the opened page's own region keeps that page open and updates it.
        assertEquals("Palm court", title(app));
        walkTo(app, 1);
        // Moving to another region closes the open page and returns to the guide.
        assertTrue(app.current() instanceof IndoorGuideActivity);

        // the locked corner opens where the visitor is; its challenge is done on the guide
        walkTo(app, 3);
        app.click("Fern corner");
        // Standing at beacon 3 unlocks the Fern corner, which has one challenge to do.
        assertTrue(app.texts().contains("challenge_status: Challenges to do: 1"));
        app.click("btn_challenge");
        app.click(app.current().getString(R.string.indoor_challenge_done));
        assertTrue(app.current() instanceof IndoorGuideActivity);
        walkTo(app, 1);
        texts = app.texts();
        assertEquals(texts.indexOf("region_title: Fern corner") + 1, texts.indexOf("region_state: done"));
        app.click("Palm court");
        app.click("btn_scoreboard");
        Intent scoreboard = shadowOf(IndoorGuideActivity.getActivity()).peekNextStartedActivity();
        assertEquals("PALMHOUSE", scoreboard.getStringExtra("extra_game_code"));
        // The team score reaches 20 once the Fern corner challenge is done.
        assertEquals(20, scoreboard.getIntExtra("extra_team_score", 0));
        app.back();
        app.back();

        password(app, "share");
        // The last intent sent outside the app is a chooser, and its inner intent streams a uri
        // from the app's file provider.
        Intent share = app.outside().get(app.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AppDriver.PACKAGE + ".fileprovider", stream.getAuthority());
        password(app, "2009");
        assertTrue(app.current() instanceof ConfigActivity);
        app.back();
        password(app, "1234");
        // A password matching no admin action gives this toast.
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configStopsAtZeroAndKeepsItsValuesForTheNextStart() {
        Context context = RuntimeEnvironment.getApplication();
        AppDriver app = new AppDriver();
        app.start(new Intent(context, ConfigActivity.class), -1);
        // Three taps take the pending time down to 0, and the assertion shows the counter stops
        // there.
        for (int i = 0; i < 3; i++) {
            app.click("minus_pending_data");
        }
        app.click("plus_max_bad_data");
        app.click("minus_recent_good_data");
        assertTrue(app.texts().containsAll(List.of("pending_time: 0", "max_bad_data: 2", "recent_good_data: 2")));
        app.back();

        // Every static field is overwritten with 9, so the values checked next can only have come
        // from loadData.
        FloorPlanFrag.sMaxPendingActiveSeconds = BeaconFilter.sMaxBadData = BeaconFilter.sRecentGoodData = 9;
        // loadData restores the values saved while leaving the settings screen.
        ConfigActivity.loadData(context);
        assertEquals(0, FloorPlanFrag.sMaxPendingActiveSeconds);
        assertEquals(2, BeaconFilter.sMaxBadData);
        assertEquals(2, BeaconFilter.sRecentGoodData);
    }

    private static String title(AppDriver app) {
        return ((TextView) app.current().findViewById(R.id.content_title)).getText().toString();
    }

    private static void waitFor(AppDriver app, BooleanSupplier condition) {
        // Up to 600 rounds of 100 ms, a minute of looper time, to cover the nine-row replay and
        // the page pop-up.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            app.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void askWay(AppDriver app) {
        // Wayfinding is a menu action, clicked through the shadow, followed by confirming its
        // dialog.
        shadowOf(app.current()).clickMenuItem(R.id.action_wayfinding);
        app.click(app.current().getString(R.string.ok));
    }

    /** Four ranging batches a second apart with only this beacon, near. */
    private static void walkTo(AppDriver app, int minor) {
        for (int i = 0; i < 4; i++) {
            // One near iBeacon per batch, its MAC and minor taken from the argument. Four batches
            // a second apart last longer than a single sighting, so the region can become active.
            ProximityManager.updateIBeacons(Collections.singletonList(new IBeaconDevice("AA:0" + minor, UUID.randomUUID(),
                    1, minor, -59, -60, 0.5, Proximity.NEAR)));
            app.idle(1000);
        }
    }

    private static void password(AppDriver app, String password) {
        // Five taps on the floor title open the admin password prompt.
        for (int i = 0; i < 5; i++) {
            app.click("floor_title");
        }
        ((EditText) AppDriver.find(app.screen(), v -> v instanceof EditText)).setText(password);
        app.click(app.current().getString(R.string.ok));
    }
}
