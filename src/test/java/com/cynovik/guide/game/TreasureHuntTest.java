/*
 * Plays the Seed Hunt treasure hunt the way a player reaches it, from the Family list through the
 * game's detail, download, start and nickname dialog. openHunt sets the shared mApp field, which
 * until, walkTo and requested then use, so it must run first in a test. GPS fixes are injected
 * through Robolectric's LocationManager shadow, permission requests are answered one by one, and
 * the CMS is polled over HTTP until its scoreboard shows the final score. A separate test builds
 * ScoreboardActivity straight from a plist-parsed Team to check which timer value wins: recorded
 * duration plus penalty, then start to finish, then a live count.
 */
package com.cynovik.guide.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynovik.guide.AppDriver;
import com.cynovik.guide.R;
import com.cynovik.museum.ScoreboardActivity;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The very tall screen lets every cell of a list be laid out at once, which the child-count checks
 * on the three-cell coupon grid depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TreasureHuntTest {

    /**
     * Set by openHunt and shared by the helpers, so it holds the driver of the hunt under test.
     */
    private AppDriver mApp;

    /** From the list to the hunt as a player goes: the game's detail, download, start, nickname. */
    private TreasureHuntActivity openHunt(boolean solo) {
        Settings.getInstance().setUserId("hunter");
        // The nickname set here is what the hunt shows as the team name.
        Settings.getInstance().setNickName("Seedlings");
        mApp = AppDriver.launch();
        mApp.click("Family");
        mApp.click("Seed Hunt");
        if (mApp.find("Download") != null) { // the SDK's singletons outlive a test: downloaded already
            mApp.click("Download");
        }
        // The download runs in the background, so the Start button appears only after some idling.
        until(() -> mApp.find("Start") != null);
        mApp.click("Start");
        if (solo) {
            mApp.click("Play solo");
        }
        // Confirms the nickname dialog, which is what actually starts the hunt.
        mApp.click("OK");
        until(() -> mApp.current() instanceof TreasureHuntActivity);
        return (TreasureHuntActivity) mApp.current();
    }

    private void until(BooleanSupplier condition) {
        // Up to 100 rounds of 200 ms, so at most 20 s of looper time, before the final assertion
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            mApp.idle(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A GPS fix, delivered the way Robolectric's LocationManager delivers one. */
    private void walkTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to the application's LocationManager, which the hunt listens to, rather
        // than to any activity's.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Three seconds of idling let the hunt handle the fix, score it and refresh its views
        // before the caller checks them.
        mApp.idle(3000);
    }

    private List<String> requested() {
        // Only the most recent request is returned, so each call must come right after the request
        // it checks.
        return Arrays.asList(shadowOf(mApp.current()).getLastRequestedPermission().requestedPermissions);
    }

    private static String serverScoreboard(String teamId) throws Exception {
        String url = LfyMaster.getInstance().getGameManager().getScoreboardUrl("SEEDHUNT", teamId, "en");
        // A blocking OkHttp call on the test thread, returning the page as text for a plain
        // substring check.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void joinFromTheDetailAndPlayToTheEnd() throws Exception {
        TreasureHuntActivity hunt = openHunt(true);
        assertTrue(mApp.texts().contains("team_name: Seedlings"));
        // Notifications are asked for before anything else, and the location request follows only
        // once this one is answered.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), requested());
        mApp.answerPermissions(true);
        // a treasure marked by a beacon: the location is asked with Bluetooth
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), requested());
        mApp.answerPermissions(true);

        walkTo(52.3674, 4.9080); // within 20 m of treasure 1 (10 points): the first coupon
        walkTo(52.3674, 4.9081); // found already: no second score
        // The game's coupons are in its own order, so index 0 is the coupon for 10 points.
        List<Coupon> coupons = hunt.getGameProgress().getGame().getCoupons();
        assertEquals(List.of(coupons.get(0)), hunt.getGameProgress().getEarnedCoupons());
        assertTrue(mApp.texts().contains("team_score: Score: 10"));
        assertTrue(((CheckedTextView) mApp.find("Sunflower Seeds")).isChecked());
        // The first notification posted is the one for the first treasure found.
        Notification found = shadowOf((NotificationManager) hunt.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Treasure found: Sunflower Seeds", found.extras.getString(Notification.EXTRA_TITLE));

        mApp.click("action_scoreboard");
        assertTrue(mApp.current() instanceof ScoreboardActivity);
        // The scoreboard lists its rows as name and score without the "Score:" prefix the hunt's
        // header uses.
        assertTrue(mApp.texts().containsAll(List.of("team_name: Seedlings", "team_score: 10")));
        mApp.back();

        walkTo(52.3668, 4.9092);
        walkTo(52.3677, 4.9094); // the last treasure ends the game
        // Finding the last treasure ends the game, and the game-over screen shows 60 points.
        assertTrue(mApp.texts().containsAll(List.of("tv_game_over_message: You found every seed box!", "tv_score: Score: 60")));
        String teamId = hunt.getIntent().getStringExtra("extra_team_id");
        // The scoreboard is read from the CMS itself, so the final score must have been uploaded.
        // Network errors become an AssertionError that stops the wait at once.
        until(() -> {
            try {
                return serverScoreboard(teamId).contains("<td>Seedlings</td><td>60</td>");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        mApp.click("btn_scoreboard");
        assertTrue(mApp.texts().contains("team_score: Score: 60"));
        RecyclerView grid = (RecyclerView) mApp.find("coupons_list");
        // Three coupons: two earned with the 60 points and a third needing 100.
        assertEquals(3, grid.getChildCount());
        assertTrue(grid.getChildAt(1).hasOnClickListeners());
        assertFalse(grid.getChildAt(2).hasOnClickListeners()); // 100 points: not earned
        // a recycled cell of an earned coupon, bound to the one not earned, opens nothing
        RecyclerView.ViewHolder recycled = grid.getChildViewHolder(grid.getChildAt(0));
        // Rebinding a cell that had a click listener to the unearned coupon must clear the
        // listener, or a recycled cell would open a coupon the player has not earned.
        grid.getAdapter().bindViewHolder(recycled, 2);
        assertFalse(recycled.itemView.hasOnClickListeners());
        grid.getChildAt(1).performClick();
        mApp.idle(500);
        // Tapping the second coupon opens a screen whose intent carries that coupon, matched by
        // image file.
        assertEquals(coupons.get(1).getImageFile(),
                ((Coupon) mApp.current().getIntent().getSerializableExtra("extra_coupon")).getImageFile());
    }

    @Test
    public void locationRefusedAskedAgainWithRationale() {
        // Without Play solo the hunt is joined as a team, and the permission flow must be the
        // same.
        TreasureHuntActivity hunt = openHunt(false);
        mApp.answerPermissions(false); // no notifications: the hunt still asks for the location
        List<String> location = requested();
        assertTrue(location.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Refused while the shadow reports no rationale due, which the hunt treats as never ask
        // again.
        mApp.answerPermissions(false); // refused without a rationale shown: never ask again
        assertEquals(hunt.getString(R.string.game_location_never_ask), ShadowToast.getTextOfLatestToast());

        for (String permission : location) {
            shadowOf(hunt.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // The hunt is started again with its own intent, now with a rationale due for every
        // location permission.
        mApp.start(hunt.getIntent(), -1);
        // Notifications are refused first again, and the hunt then shows its rationale instead of
        // going straight to the system request.
        mApp.answerPermissions(false);
        assertTrue(mApp.find(hunt.getString(R.string.game_location_rationale)) != null);
        mApp.click("OK");
        // Accepting the rationale repeats exactly the location permissions asked for earlier.
        assertEquals(location, requested());
        mApp.answerPermissions(false);
        assertEquals(hunt.getString(R.string.game_location_denied), ShadowToast.getTextOfLatestToast());
    }

    private static TextView timer(long finishedTime, String teamEntries) {
        // A minimal team plist with id 1 and name Seedlings. Each test adds its own entries, such
        // as a start time, duration and penalty.
        String xml = "<plist><dict><key>id</key><string>1</string><key>name</key><string>Seedlings</string>" + teamEntries + "</dict></plist>";
        Team team = new Team((PListDict) PListUtils.getPListFromInputStream(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getRootElement());
        // The activity is built directly rather than navigated to, with the game finish time and
        // the team passed through its intent factory.
        Activity scoreboard = Robolectric.buildActivity(ScoreboardActivity.class, ScoreboardActivity.getIntent(
                RuntimeEnvironment.getApplication(), "SEEDHUNT", "Seed Hunt", "en", true, finishedTime, team)).setup().get();
        return scoreboard.findViewById(R.id.team_timer);
    }

    private static String startTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Plist dates are written in UTC, so the formatter must not use the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<key>start_time</key><date>" + format.format(new Date(millis)) + "</date>";
    }

    @Test
    public void scoreboardTimerRules() throws Exception {
        // A fixed start time in milliseconds that the finished-game cases offset from.
        long start = 1714557600000L;
        // a recorded duration plus its penalty comes first
        assertEquals("02:05", timer(start + 1000, startTime(start)
                + "<key>instance_duration</key><integer>100</integer><key>time_penalty</key><integer>25</integer>").getText().toString());
        // then the span up to the game's finish
        assertEquals("01:02:05", timer(start + 3725000, startTime(start)).getText().toString());
        // With neither a start time nor a finish time, the timer shows zero.
        assertEquals("00:00", timer(0, "").getText().toString());
        // then a live count from the start, on the server's clock
        TextView live = timer(0, startTime(System.currentTimeMillis() - 65000));
        String first = live.getText().toString();
        // 65 s ago reads 01:05, and 06 or 07 allow for the time spent building the activity.
        assertTrue(first, first.matches("01:0[5-7]"));
        // Each round advances the main looper one second and sleeps 100 ms of real time, because
        // the live count reads the wall clock. Up to 50 rounds wait for the text to change.
        for (int i = 0; i < 50 && first.contentEquals(live.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertFalse(first.contentEquals(live.getText()));
    }
}
