/*
 * Hosts one downloaded indoor guide. onCreate parses the guide's plist, maps every beacon to its
 * region, restores each region's challenge progress and starts a beacon manager whose callbacks
 * turn the nearest beacon into the visitor's location. Beacon changes, taps on the floor plan and
 * the way-finding event all lead into onRegionActivated, findWay and showWay. These update
 * mLocation, mCurrentIndex and mWay and then ask FloorPlanFrag to redraw from the activity's
 * getters. Challenge progress and the visitor's tag are stored in FloorPlanFrag's progress
 * preferences, keyed by guide id, and a static weak reference lets the package reach the live
 * instance.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.uwb.EnterTagDialog;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.kontakt.FakeBeaconManager;
import com.cynovik.sdk.location.beacon.kontakt.KontaktManager;
import com.cynovik.sdk.wayfinding.WayFinding;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A downloaded indoor guide (package file "guide.plist", see IndoorGuide): the floor plan of the
 * floor the visitor is on, the visitor's region from beacons, content pages, way finding and, in
 * a game, the challenges of each region. A region whose beacon stays nearest for
 * FloorPlanFrag.sMaxPendingActiveSeconds becomes the visitor's location.
 */
public class IndoorGuideActivity extends BaseNavUpActivity implements BaseBeaconManager.LocationCallback, EnterTagDialog.EnterTagCallback {

    private static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    /**
     * System property naming a beacon log (as KontaktManager records it) to replay instead of
     * ranging, for a host without beacons.
     */
    static final String PROPERTY_BEACON_REPLAY = "beacon.replay";
    private static final int REQUEST_CONTENT = 1;

    /**
     * Holds the instance created last. It is weak so a destroyed activity can still be collected,
     * and onDestroy clears it only while it still points to that activity.
     */
    private static WeakReference<IndoorGuideActivity> sActivity = new WeakReference<>(null);

    boolean mIsGame;
    private LfyCatalogItem mItem;
    private String mLocale;
    private IndoorGuide mGuide;
    private List<IndoorRegion> mRegions;
    /**
     * Filled in onCreate from each region's beacons. A beacon listed under two regions ends up
     * mapped to the region read later.
     */
    private final Map<BeaconCollection.Beacon, IndoorRegion> mBeaconRegions = new HashMap<>();
    private BaseBeaconManager mBeaconManager;
    private IndoorRegion mLocation;
    /**
     * The region of the nearest beacon in the latest scan, or null. It may differ from mLocation
     * until it has stayed nearest long enough.
     */
    private IndoorRegion mPending;
    /**
     * Time since boot, in milliseconds, at which mPending last changed.
     */
    private long mPendingSince;
    /**
     * Stays -1 until a region is activated; findWay uses this index as the way's target.
     */
    private int mCurrentIndex = -1;
    private WayNode[] mWay;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public static Intent getIntent(Context context, String guideId) {
        return new Intent(context, IndoorGuideActivity.class).putExtra(EXTRA_GUIDE_ID, guideId);
    }

    static IndoorGuideActivity getActivity() {
        return sActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItem = LfyMaster.getInstance().getCatalogManager().findGuideById(getIntent().getStringExtra(EXTRA_GUIDE_ID));
        // Only the item's default locale is loaded; its code selects the guide files.
        mLocale = mItem.getDefaultLocale().getLocaleCode();
        PList plist;
        // A read failure and an unparsable file both leave plist null. The activity then finishes
        // before any view, subscription or beacon manager is set up, which is why onDestroy checks
        // mBeaconManager for null.
        try (InputStream in = new FileInputStream(LfyResource.getGuideFiles(mItem.getId(), mLocale, "guide.plist"))) {
            plist = PListUtils.getPListFromInputStream(in);
        } catch (IOException e) {
            plist = null;
        }
        if (plist == null) {
            finish();
            return;
        }
        mGuide = new IndoorGuide(mItem.getId(), mLocale, (PListDict) plist.getRootElement());
        mRegions = mGuide.getRegions();
        mIsGame = mItem.isGame();
        for (IndoorRegion region : mRegions) {
            // A region counts as completed once its stored done count reaches its challenge count,
            // so a region with 0 challenges is completed from the start.
            region.setCompleted(getDone(region) >= region.getChallengeCount());
            for (WaypointBeacon beacon : region.getBeacons()) {
                mBeaconRegions.put(beacon, region);
            }
        }
        sActivity = new WeakReference<>(this);
        setTitle(mItem.getDefaultLocale().getTitle());
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.fragment_container);
        setContentView(frameLayout);
        // The floor plan and the tag dialog are added only on a fresh start; after recreation the
        // fragment manager restores them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new FloorPlanFrag()).commit();
            if (mGuide.usesUwbTags()) {
                new EnterTagDialog().show(getSupportFragmentManager(), "tag");
            }
        }
        showTag();

        mDisposables.add(EventBus.getInstance().subscribeFor(IndoorContentActivity.ShowWayFindingEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> findWay()));
        // With the replay property set, a recorded beacon log is played back instead of live
        // ranging. Both managers report to this activity.
        String replay = System.getProperty(PROPERTY_BEACON_REPLAY);
        mBeaconManager = replay != null ? new FakeBeaconManager(new File(replay), this) : new KontaktManager(this, this);
        // The manager is handed every beacon of the guide before it starts.
        mBeaconManager.setAllBeacons(new ArrayList<>(mBeaconRegions.keySet()));
        mBeaconManager.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposables.dispose();
        if (mBeaconManager != null) {
            mBeaconManager.destroy();
        }
        // A newer instance may already have replaced the reference, so the reference is cleared
        // only while it still points to this activity.
        if (sActivity.get() == this) {
            sActivity.clear();
        }
    }

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }

    @Override
    public void onBeaconsInRange(List<BeaconCollection.Beacon> beacons) {
        // The first beacon in the list is taken as the nearest. An empty list, or a beacon of no
        // region, gives null: this resets the pending region but never clears mLocation.
        IndoorRegion nearest = beacons.isEmpty() ? null : mBeaconRegions.get(beacons.get(0));
        long now = SystemClock.elapsedRealtime();
        // The waiting time restarts whenever the nearest region changes.
        if (nearest != mPending) {
            mPending = nearest;
            mPendingSince = now;
        }
        // Example: with sMaxPendingActiveSeconds at 2, a region that is nearest at 10000 ms and
        // still nearest in a scan at 12000 ms becomes the location; at 11500 ms it is still
        // pending. Once it is mLocation, further scans leave it alone.
        if (nearest != null && nearest != mLocation && now - mPendingSince >= FloorPlanFrag.sMaxPendingActiveSeconds * 1000L) {
            onRegionActivated(mRegions.indexOf(nearest), true, LfyMaster.getInstance().autoPopupIndoorDetail());
        }
    }

    /**
     * Makes the region the current one and, with popup, opens its page. In a game the region's
     * challenge status is posted, and locked content that is not completed opens only where the
     * visitor is.
     *
     * @param located whether the visitor is now in the region
     */
    public void onRegionActivated(int index, boolean located, boolean popup) {
        IndoorRegion region = mRegions.get(index);
        if (located) {
            // A located call moves the location even into a locked region, so entering the region
            // is what unlocks it.
            mLocation = region;
        }
        boolean locked = mIsGame && region.isLocked() && !region.isCompleted();
        // A tap on a locked, unfinished region the visitor is not in only shows a toast; nothing
        // else changes.
        if (locked && region != mLocation) {
            Toast.makeText(this, R.string.indoor_locked, Toast.LENGTH_SHORT).show();
            return;
        }
        activateContent(index);
        if (mIsGame) {
            EventBus.getInstance().post(new IndoorContentActivity.NewChallengeStatusEvent(getChallengeStatus(region)));
        }
        // Past the check above, locked && !located holds only when the visitor already stands in
        // the locked region and taps it, so its page opens even without popup.
        if (popup || locked && !located) {
            // Any open content page is closed first, so only one is shown.
            IndoorContentActivity.closeContent(this);
            IndoorContentActivity.openContent(this, REQUEST_CONTENT, index);
        }
        refresh();
    }

    private void findWay() {
        IndoorRegion target = mRegions.get(mCurrentIndex);
        // Without a location there is no start, so the no-way toast shows at once.
        if (mLocation == null) {
            showWay(null);
            return;
        }
        // The result arrives through showWay, and a search error is shown the same way as no way
        // found.
        mDisposables.add(WayFinding.findWay(mGuide, mLocation, target).subscribe(this::showWay, e -> showWay(null)));
    }

    private void showWay(WayNode[] way) {
        // The way is stored before refresh so that FloorPlanFrag.update reads the new one; null
        // hides the route line.
        mWay = way;
        if (way == null) {
            Toast.makeText(this, R.string.indoor_no_way, Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    private void refresh() {
        // findFragmentById can return null; in that case nothing is redrawn.
        FloorPlanFrag frag = (FloorPlanFrag) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (frag != null) {
            frag.update();
        }
    }

    public IndoorGuide getGuide() {
        return mGuide;
    }

    /**
     * @return the region the beacons place the visitor in, or null before any
     */
    public IndoorRegion getLocation() {
        return mLocation;
    }

    /**
     * @return the way found last, or null
     */
    public WayNode[] getWay() {
        return mWay;
    }

    Content getContent(int index) {
        return mRegions.get(index);
    }

    int getContentCount() {
        return mRegions.size();
    }

    public boolean isGame() {
        return mIsGame;
    }

    boolean showPreviousNextButtons() {
        return mRegions.size() > 1;
    }

    void activateContent(int index) {
        mCurrentIndex = index;
    }

    /**
     * Keys have the form "guideId/regionId", so the same region id in two guides keeps separate
     * counts.
     */
    private String progressKey(IndoorRegion region) {
        return mItem.getId() + "/" + region.getId();
    }

    private int getDone(IndoorRegion region) {
        return FloorPlanFrag.getProgress(this).getInt(progressKey(region), 0);
    }

    NewChallengeStatus getChallengeStatus(IndoorRegion region) {
        // Unfinished is the challenge count minus the done count, floored at 0: 3 challenges with
        // 5 recorded as done gives 0. Outside a game the status is null.
        return mIsGame ? new NewChallengeStatus(region, Math.max(0, region.getChallengeCount() - getDone(region))) : null;
    }

    NewChallengeStatus getChallengeStatus(int contentIndex) {
        return getChallengeStatus(mRegions.get(contentIndex));
    }

    /**
     * The challenge of the current region is done here, on the guide: its pages close and the
     * visitor confirms the next challenge.
     */
    void onChallengeClicked() {
        final IndoorRegion region = mRegions.get(mCurrentIndex);
        // The done count is read before the dialog opens, and confirming stores done + 1. With 1
        // of 3 done, the dialog asks for challenge 2 of 3 and saves 2.
        final int done = getDone(region);
        IndoorContentActivity.closeContent(this);
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(null, region.getTitle());
        dialog.message(null, getString(R.string.indoor_challenge, done + 1, region.getChallengeCount()), null);
        dialog.positiveButton(R.string.indoor_challenge_done, null, materialDialog -> {
            FloorPlanFrag.getProgress(this).edit().putInt(progressKey(region), done + 1).apply();
            // The region becomes completed as soon as the saved count reaches its challenge count.
            region.setCompleted(done + 1 >= region.getChallengeCount());
            refresh();
            return null;
        });
        dialog.negativeButton(R.string.cancel, null, null);
        dialog.show();
    }

    /**
     * No use is made of plays: nothing counts or reports them.
     */
    void onMediaPlayed(int id) {
    }

    String getLocale() {
        return mLocale;
    }

    /**
     * The visitor's own standing: the game's code and the score of the completed regions.
     */
    void showScoreboard() {
        LfyCatalogItem.GameInfo game = mItem.getGameInfo();
        if (game == null) {
            Toast.makeText(this, R.string.scoreboard_no_game, Toast.LENGTH_SHORT).show();
            return;
        }
        int score = 0;
        // Only completed regions add their score. The team id and this sum go into the Team handed
        // to the scoreboard.
        for (IndoorRegion region : mRegions) {
            score += region.isCompleted() ? region.getScore() : 0;
        }
        PListDict team = new PListDict();
        team.put(Constants.PLIST_KEY_ID, new PListString(String.valueOf(game.teamId)));
        PListInteger teamScore = new PListInteger();
        teamScore.setValue(String.valueOf(score));
        team.put(Constants.PLIST_KEY_TEAM_SCORE, teamScore);
        startActivity(ScoreboardActivity.getIntent(this, game.invitationCode, String.valueOf(getTitle()), mLocale, false, 0, new Team(team)));
    }

    @Override
    public void onEnterTag(EnterTagDialog dialog, int tag) {
        // The tag shares the progress preferences with the challenges, under the key
        // "guideId/tag".
        FloorPlanFrag.getProgress(this).edit().putInt(mItem.getId() + "/tag", tag).apply();
        showTag();
    }

    @Override
    public void onCancel(EnterTagDialog dialog) {
    }

    @Override
    public int getTag() {
        return FloorPlanFrag.getProgress(this).getInt(mItem.getId() + "/tag", 0);
    }

    private void showTag() {
        // A tag of 0 counts as none entered and hides the subtitle.
        getSupportActionBar().setSubtitle(getTag() == 0 ? null : getString(R.string.indoor_tag, getTag()));
    }
}
