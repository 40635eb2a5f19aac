/*
 * Reads the tour's locations.plist, turns each dict of its locations array into a MappedLocation,
 * and shows them as swipeable pages, one fragment each. Selecting a page loads that location's
 * audio into one shared MediaPlayer. The player bar drives that player through the callback
 * methods, which check the prepared flag first. Once location permission is granted, GPS fixes
 * move the pager to a location the user reaches. The review helper is told which pages have audio,
 * which audio played to its end and when the last page was shown.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cynovik.guide.twinck.view.PlayerBar;
import com.cynovik.guide.util.AppReviewUtil;
import com.cynovik.guide.util.Utils;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.tour.MappedLocation;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

/**
 * A downloaded tour: one page per location of its package ("locations.plist": a "locations" array
 * of MappedLocation dicts, and a "beacons" array when the tour uses beacons), the page's audio in
 * the player bar, and the page of the place the user reaches.
 */
public class TourGuideActivity extends BaseNavUpActivity implements com.cynovik.guide.media.PlayerBar.PlayerBarCallback {

    private static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    private static final String EXTRA_LOCALE = "com.cynovik.guide.extra.locale";

    /**
     * The index in this list is both the page position and the station id passed to app review.
     */
    private final List<MappedLocation> mLocations = new ArrayList<>();
    private ViewPager mPager;
    private PlayerBar mPlayerBar;
    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * True only between onPrepared and the next reset or error; the player's start, pause, seek,
     * position and duration are valid only while prepared.
     */
    private boolean mPrepared;
    private AppReviewUtil mAppReviewUtil;
    private final LocationListener mLocationListener = this::onLocationChanged;
    /**
     * The page opened by the last arrival, or -1 when the last fix was at no location.
     */
    private int mArrivedIndex = -1;

    public static Intent getIntent(Context context, String guideId, String locale) {
        return new Intent(context, TourGuideActivity.class).putExtra(EXTRA_GUIDE_ID, guideId).putExtra(EXTRA_LOCALE, locale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String guideId = getIntent().getStringExtra(EXTRA_GUIDE_ID);
        String locale = getIntent().getStringExtra(EXTRA_LOCALE);
        PList plist;
        // A missing or unreadable file leaves plist null, and the activity closes without building
        // any view.
        try (InputStream in = new FileInputStream(LfyResource.getGuideFiles(guideId, locale, "locations.plist"))) {
            plist = PListUtils.getPListFromInputStream(in);
        } catch (IOException e) {
            plist = null;
        }
        if (plist == null) {
            finish();
            return;
        }
        PListDict root = (PListDict) plist.getRootElement();
        List<String> stationIds = new ArrayList<>();
        for (PListObject dict : root.getConfigurationArray("locations")) {
            MappedLocation location = new MappedLocation(guideId, locale, (PListDict) dict);
            if (location.getLocalAudioUrl() != null) {
                // Station ids are the page positions of locations with audio, e.g. audio on pages
                // 1 and 3 of 4 gives "1" and "3"; read before the add, size() is this location's
                // index.
                stationIds.add(String.valueOf(mLocations.size()));
            }
            mLocations.add(location);
        }
        mAppReviewUtil = new AppReviewUtil(this, guideId, stationIds.toArray(new String[0]));

        setContentView(R.layout.activity_tour_guide);
        mPlayerBar = findViewById(R.id.player_bar);
        mPlayerBar.setCallback(this);
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            mPlayerBar.update(true);
        });
        // Marks the current page's station finished, using the same position string as the ids
        // given to the review helper.
        mPlayer.setOnCompletionListener(mp -> {
            mPlayerBar.onComplete();
            mAppReviewUtil.setStationFinished(String.valueOf(mPager.getCurrentItem()));
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            mPlayerBar.onError();
            // Returning true tells MediaPlayer the error is handled, so the completion listener
            // does not also run and mark the station finished.
            return true;
        });

        mPager = findViewById(R.id.pager);
        // The state adapter drops fragments of pages out of reach and keeps their saved state;
        // only the visible page is resumed.
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return Utils.getLocationFragment(mLocations.get(position), position, true, mLocations.size());
            }

            @Override
            public int getCount() {
                return mLocations.size();
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setAudio(position);
                // Reaching the last page counts as finishing the tour, even when earlier pages
                // were skipped.
                if (position == mLocations.size() - 1) {
                    mAppReviewUtil.setTourFinished();
                }
            }
        });
        // The listener does not fire for the page shown first, so its audio is set here.
        setAudio(mPager.getCurrentItem());

        // A tour without a beacons array asks for location without Bluetooth; with beacons,
        // Android 12 (API 31) and later take their own request.
        if (root.getConfigurationArray(Constants.PLIST_KEY_BEACONS) == null) {
            TourGuideActivityPermissionsDispatcher.requestLocationPermissionWithoutBtWithPermissionCheck(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TourGuideActivityPermissionsDispatcher.requestLocationPermissionSdk31WithPermissionCheck(this);
        } else {
            TourGuideActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(this);
        }
    }

    /**
     * Loads the location's audio into the player; the bar shows only for a location with audio.
     */
    private void setAudio(int position) {
        // Clearing the flag first turns the bar's calls into no-ops until the new source is
        // prepared; reset returns the player to idle so setDataSource is allowed again.
        mPrepared = false;
        mPlayer.reset();
        mPlayerBar.update(false);
        String audio = mLocations.get(position).getLocalAudioUrl();
        mPlayerBar.setVisibility(audio == null ? View.GONE : View.VISIBLE);
        if (audio != null) {
            try {
                mPlayer.setDataSource(audio);
                mPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                mPlayerBar.onError();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null when onCreate closed early because the plist could not be read.
        if (mAppReviewUtil != null) {
            mAppReviewUtil.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAppReviewUtil != null) {
            mAppReviewUtil.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        mPlayer.release();
    }

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TourGuideActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        ((LocationManager) getSystemService(LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, mLocationListener, Looper.getMainLooper());
    }

    /**
     * Opens the page of a location the user has just reached, once per arrival.
     */
    private void onLocationChanged(Location location) {
        // With auto popup turned off the fix is ignored and the arrival state is left as it was.
        if (!LfyMaster.getInstance().defaultAutoPopupWaypoint()) {
            return;
        }
        // The first location in list order that counts as arrived wins, and staying there opens
        // its page only once, so the user can swipe away. E.g. arriving at 2 opens page 2, and
        // later fixes still at 2 do nothing. A fix at no location resets to -1, and coming back to
        // 2 opens it again.
        for (int i = 0; i < mLocations.size(); i++) {
            if (mLocations.get(i).isArrived(location)) {
                if (i != mArrivedIndex) {
                    mArrivedIndex = i;
                    mPager.setCurrentItem(i);
                }
                return;
            }
        }
        mArrivedIndex = -1;
    }

    private void showRationale(PermissionRequest request) {
        // Not cancelable, so the request is always answered with proceed or cancel.
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.tour_location_rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.proceed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.cancel())
                .setCancelable(false)
                .show();
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The three granted callbacks, one per permission variant, all start the same GPS updates.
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
     * Each variant's rationale, denial and never-ask callbacks share one dialog or message.
     */
    void onShowRationaleLocation(PermissionRequest request) {
        showRationale(request);
    }

    void onShowRationaleLocationSdk31(PermissionRequest request) {
        showRationale(request);
    }

    void onRationaleGPSNormal(PermissionRequest request) {
        showRationale(request);
    }

    void onDeniedLocation() {
        toast(R.string.tour_location_denied);
    }

    void onDeniedLocationSdk31() {
        toast(R.string.tour_location_denied);
    }

    void onPermissionDeniedGPSNormal() {
        toast(R.string.tour_location_denied);
    }

    void onNeverAskLocation() {
        toast(R.string.tour_location_never_ask);
    }

    void onNeverAskLocationSdk31() {
        toast(R.string.tour_location_never_ask);
    }

    void onNeverAskGPSNormal() {
        toast(R.string.tour_location_never_ask);
    }

    /**
     * The player bar callbacks below act only while prepared; before that they do nothing and
     * report 0 or not playing.
     */
    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mPrepared) {
            mPlayer.pause();
        }
    }

    @Override
    public void start() {
        if (mPrepared) {
            mPlayer.start();
        }
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPrepared) {
            mPlayer.seekTo(pos);
        }
    }
}
