/*
 * Runs a treasure hunt the player has joined. onCreate loads the game from the guide's plist and
 * builds a fresh GameProgress for the team, then asks for permissions: notifications first on
 * Android 13 and later, then location. GPS updates from then on check every unfound treasure
 * against the position. treasureFound scores each hit locally, posts a notification and reports it
 * to the server. The last find also reports the team finished and replaces the list with the
 * game-over fragment. openScoreboard turns the local progress into a Team for the scoreboard
 * screen.
 */
package com.cynovik.guide.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.twinck.fragments.GameFinishedFragment;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.ScoreboardActivity;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDate;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * A joined outdoor game: the treasures of its package ("game.plist": a Game dict), each found when
 * the player comes within its radius. A find goes to the team on the server; the last one finishes
 * the team and shows the game-over page. The menu opens the team's web scoreboard.
 */
public class TreasureHuntActivity extends GameBaseActivity {

    private static final String TAG = TreasureHuntActivity.class.getSimpleName();
    /**
     * Keys of the extras that getIntent fills. Each is read back with getStringExtra, and
     * treasureFound parses the player id with Long.parseLong, so that extra must hold a decimal
     * number.
     */
    private static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    private static final String EXTRA_PLAYER_ID = "extra_player_id";
    private static final String EXTRA_TEAM_ID = "extra_team_id";
    private static final String EXTRA_TEAM_NAME = "extra_team_name";
    private static final String EXTRA_GAME_TOKEN = "extra_game_token";

    private LfyCatalogItem mGuide;
    /**
     * True when at least one treasure has beacons; requestLocation uses it to choose which
     * permission set to ask for.
     */
    private boolean mHasBeacons;
    /**
     * Server-clock time at onCreate, sent to the scoreboard as the team's start time.
     */
    private long mStartTime;
    /**
     * Stays 0 until gameFinished sets it, so a scoreboard opened mid-game receives 0.
     */
    private long mFinishedTime;
    /**
     * One listener instance is kept so that removeUpdates in gameFinished and onDestroy can
     * unregister the same object that startLocationUpdates registered.
     */
    private final LocationListener mLocationListener = this::onLocationChanged;
    /**
     * Holds the pending server sends; onDestroy clears it, which drops any send still in flight.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public static Intent getIntent(Context context, LfyCatalogItem guide, JoinGameResult joined) {
        return new Intent(context, TreasureHuntActivity.class)
                .putExtra(EXTRA_GUIDE_ID, guide.getId())
                .putExtra(EXTRA_PLAYER_ID, joined.getPlayerId())
                .putExtra(EXTRA_TEAM_ID, joined.getTeamId())
                .putExtra(EXTRA_TEAM_NAME, joined.getTeamName())
                .putExtra(EXTRA_GAME_TOKEN, joined.getGameToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the guide up in the catalog by the id passed in getIntent.
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(getIntent().getStringExtra(EXTRA_GUIDE_ID));
        String locale = mGuide.getDefaultLocale().getLocaleCode();
        PList plist;
        // Reads game.plist in the guide's default locale; a read failure becomes a null plist,
        // which is handled just below.
        try (InputStream in = new FileInputStream(LfyResource.getGuideFiles(mGuide.getId(), locale, "game.plist"))) {
            plist = PListUtils.getPListFromInputStream(in);
        } catch (IOException e) {
            plist = null;
        }
        // Without a game the activity closes before any layout is set, and the return keeps the
        // rest of onCreate from running.
        if (plist == null) {
            finish();
            return;
        }
        // Each onCreate builds a new GameProgress with no finds and a score of 0;
        // savedInstanceState is not used to restore progress.
        mGameProgress = new GameProgress(new Game(mGuide.getId(), locale, (PListDict) plist.getRootElement()),
                getIntent().getStringExtra(EXTRA_TEAM_NAME));
        for (Treasure treasure : mGameProgress.getGame().getTreasures()) {
            mHasBeacons |= treasure.getBeacons() != null;
        }
        // Uses the server clock instead of the device clock, so the start time matches the
        // server's scores.
        mStartTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
        setTitle(mGuide.getDefaultLocale().getTitle());
        setContentView(R.layout.activity_treasure_hunt);
        // Fills the list before any permission prompt, so the treasures are visible while the
        // dialogs are open.
        updateViews();
        // On Android 13 and later, the notification check runs first and continues to
        // requestLocation through requestNotificationPermission; earlier versions go straight to
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TreasureHuntActivityPermissionsDispatcher.requestNotificationPermissionWithPermissionCheck(this);
        } else {
            requestLocation();
        }
    }

    /**
     * Bluetooth is asked along only when a treasure is marked by beacons.
     */
    private void requestLocation() {
        if (!mHasBeacons) {
            TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithoutBtWithPermissionCheck(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionSdk31WithPermissionCheck(this);
        } else {
            TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(this);
        }
    }

    /**
     * Rebuilds the whole list on every call, so checked states always follow GameProgress.
     */
    private void updateViews() {
        ((TextView) findViewById(R.id.team_name)).setText(mGameProgress.getTeamName());
        ((TextView) findViewById(R.id.team_score)).setText(getString(R.string.score) + ": " + mGameProgress.getTeamScore());
        ViewGroup list = findViewById(R.id.treasure_list);
        list.removeAllViews();
        for (Treasure treasure : mGameProgress.getGame().getTreasures()) {
            // Inflated against the list with attachToRoot false, so the row takes the list's
            // layout params and is added explicitly below.
            CheckedTextView item = (CheckedTextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, list, false);
            item.setText(treasure.getTitle());
            item.setChecked(mGameProgress.isFound(treasure));
            list.addView(item);
        }
    }

    /**
     * Only reached through the permission callbacks once location access is granted. GPS updates
     * come at most every 2000 ms and after 5 m of movement, delivered on the main looper so
     * onLocationChanged can update views directly.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        ((LocationManager) getSystemService(LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, mLocationListener, Looper.getMainLooper());
    }

    /**
     * Checks every treasure on each update, so one position can find several treasures at once.
     */
    private void onLocationChanged(Location location) {
        Coordinate position = new Coordinate(location.getLatitude(), location.getLongitude());
        for (Treasure treasure : mGameProgress.getGame().getTreasures()) {
            // The isFound check keeps a treasure from being scored or sent twice; GameProgress
            // itself also ignores repeats.
            if (!mGameProgress.isFound(treasure) && treasure.checkPosition(position)) {
                treasureFound(treasure, position);
            }
        }
    }

    /**
     * Scores the treasure at once and tells the server; after the last one the team is finished
     * there too.
     */
    private void treasureFound(Treasure treasure, Coordinate position) {
        // The score is raised before the server answers; a failed send is only logged, not retried
        // or undone.
        mGameProgress.treasureFound(treasure);
        updateViews();
        // Uses the treasure id's hash as the notification id, so notifying again for the same
        // treasure replaces the earlier notification.
        NotificationManagerCompat.from(this).notify(treasure.getId().hashCode(),
                new NotificationCompat.Builder(this, GuideApp.COMMON_CHANNEL_ID)
                        .setSmallIcon(GuideApp.sNotificationIcon)
                        .setContentTitle(getString(R.string.treasure_found, treasure.getTitle()))
                        .setContentText(getString(R.string.score) + ": " + mGameProgress.getTeamScore())
                        .build());
        LfyMaster.LfyGameManager gameManager = LfyMaster.getInstance().getGameManager();
        // Throws NumberFormatException if the player id is not a number; treasure ids and the
        // guide id are parsed as ints the same way.
        long playedBy = Long.parseLong(getIntent().getStringExtra(EXTRA_PLAYER_ID));
        String token = getIntent().getStringExtra(EXTRA_GAME_TOKEN);
        Single<Boolean> sent = gameManager.sendTreasureFound(playedBy, true, Integer.parseInt(treasure.getId()),
                token, null, 0, position, null, 0, null);
        // Checked after the find is recorded, so it becomes true on the last treasure. Chaining
        // with flatMap sends team-finished only after the treasure send succeeds; if that send
        // fails, team-finished is never sent.
        if (mGameProgress.isFinished()) {
            gameFinished();
            sent = sent.flatMap(accepted -> gameManager.sendTeamFinished(playedBy, token, Integer.parseInt(mGuide.getId())));
        }
        // Nothing is sent until this subscribe; the result value is ignored and errors are only
        // logged.
        mDisposables.add(sent.subscribe(accepted -> {
        }, error -> Log.e(TAG, "sending a found treasure failed", error)));
    }

    private void gameFinished() {
        // Takes the finish time from the same server clock as mStartTime, so the two are
        // comparable.
        mFinishedTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
        mGuide.gameFinished();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        findViewById(R.id.hunt_content).setVisibility(View.GONE);
        // commitAllowingStateLoss lets the fragment be added even if the activity state is already
        // saved, which can happen because this runs from a location callback.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new GameFinishedFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_treasure_hunt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scoreboard) {
            openScoreboard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The web scoreboard, with the team's time counted from the start of this hunt.
     */
    private void openScoreboard() {
        // Builds the team dict by hand from the intent's team id and the local name and score,
        // then wraps it as a Team.
        PListDict team = new PListDict();
        team.put(Constants.PLIST_KEY_ID, new PListString(getIntent().getStringExtra(EXTRA_TEAM_ID)));
        team.put(Constants.PLIST_KEY_NAME, new PListString(mGameProgress.getTeamName()));
        PListInteger score = new PListInteger();
        score.setValue(String.valueOf(mGameProgress.getTeamScore()));
        team.put(Constants.PLIST_KEY_TEAM_SCORE, score);
        // ISO-8601 pattern with a literal Z, so the time zone must be UTC for the output to be
        // correct.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        PListDate startTime = new PListDate();
        // setValue declares ParseException although it is fed this format's own output; any
        // failure is rethrown unchecked.
        try {
            startTime.setValue(format.format(new Date(mStartTime)));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        team.put(Constants.PLIST_KEY_START_TIME, startTime);
        // The scoreboard receives mFinishedTime, which is 0 while the hunt is still running.
        startActivity(ScoreboardActivity.getIntent(this, mGuide.getGameInfo().invitationCode, mGuide.getDefaultLocale().getTitle(),
                LfyMaster.getInstance().getDefaultLocale(), true, mFinishedTime, new Team(team)));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener even if it was never registered, and drops pending sends.
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        mDisposables.clear();
    }

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TreasureHuntActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        // A refused notification request ends in the dispatcher; the hunt still needs the location.
        if (ArrayUtils.contains(permissions, Manifest.permission.POST_NOTIFICATIONS) && !PermissionUtils.verifyPermissions(grantResults)) {
            requestLocation();
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must pick one: proceed asks for the permission
     * again, and cancel goes on to the denied callback.
     */
    private void showRationale(PermissionRequest request) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.game_location_rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.proceed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.cancel())
                .setCancelable(false)
                .show();
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the dispatcher once the notification permission is granted; the hunt then
     * continues with the location request.
     */
    void requestNotificationPermission() {
        requestLocation();
    }

    /**
     * All three location variants (with Bluetooth, Android 12 and later, and without Bluetooth)
     * end in the same startLocationUpdates.
     */
    void requestLocationPermission() {
        startLocationUpdates();
    }

    void requestLocationPermissionSdk31() {
        startLocationUpdates();
    }

    void requestLocationPermissionWithoutBt() {
        startLocationUpdates();
    }

    /**
     * Both rationale callbacks show the same dialog.
     */
    void showRationaleGPSNormal(PermissionRequest request) {
        showRationale(request);
    }

    void showRationaleLocationPermissionSdk31(PermissionRequest request) {
        showRationale(request);
    }

    /**
     * On refusal, only a toast is shown; no updates start, so no treasure can be found until
     * permission is granted.
     */
    void onPermissionDeniedNormal() {
        toast(R.string.game_location_denied);
    }

    void showDeniedLocationPermissionSdk31() {
        toast(R.string.game_location_denied);
    }

    void onPermissionDeniedForLocation() {
        toast(R.string.game_location_denied);
    }

    /**
     * Shown when the system will no longer prompt, so access must be granted outside the app.
     */
    void onNeverAskGPSNormal() {
        toast(R.string.game_location_never_ask);
    }

    void showNeverAskLocationPermissionSdk31() {
        toast(R.string.game_location_never_ask);
    }
}
