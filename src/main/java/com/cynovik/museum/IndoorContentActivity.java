/*
 * Shows one content item of the indoor guide in a full-screen fragment, taking all data and
 * actions from the running IndoorGuideActivity, fetched through its static getter in onCreate.
 * openContent starts the page with a content index extra, and the fragment calls back through the
 * ContentInterface methods, which forward to the guide. Two event-bus subscriptions keep it in
 * step: new challenge statuses refresh or close the page, and a posted guide activity
 * (closeContent) finishes it. In immersive builds a handler hides the system bars on focus and
 * again three seconds after they reappear.
 */
package com.cynovik.museum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

public class IndoorContentActivity extends BaseNavUpActivity implements IndoorContentFrag.ContentInterface, Consumer<IndoorContentActivity.NewChallengeStatusEvent> {
    /**
     * Carries a challenge status to this page; accept treats a null status as clearing the
     * fragment's treasure status.
     */
    public static final class NewChallengeStatusEvent {
        final NewChallengeStatus status;
        public NewChallengeStatusEvent(NewChallengeStatus status) {
            this.status = status;
        }
    }

    /**
     * Data-free event posted when the user confirms the way-finding dialog, just before leaving
     * this page.
     */
    public static final class ShowWayFindingEvent {}

    private static final String TAG = IndoorContentActivity.class.getName();
    static final int MSG_ENTER_IMMERSIVE = 100;

    private Disposable mSubscriber;
    /**
     * Guide activity providing contents and challenge state; null when none was running at create
     * time, which the ContentInterface methods guard against.
     */
    private IndoorGuideActivity mActivity;
    private ImmersiveHandler mHandler;
    private IndoorContentFrag mContentFrag;

    public static void openContent(Activity activity, int requestCode, int contentIndex) {
        activity.startActivityForResult(
                new Intent(activity, IndoorContentActivity.class)
                        .putExtra("content_index", contentIndex),
                requestCode);
    }

    /**
     * Posts the guide activity itself on the bus; each open content page subscribed in onCreate
     * finishes when it arrives.
     */
    public static void closeContent(IndoorGuideActivity activity) {
        EventBus.getInstance().post(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = IndoorGuideActivity.getActivity();
        // Without a guide there is nothing to show, so the page leaves at once; super.onCreate is
        // still called because Android requires every onCreate to call through to it.
        if (mActivity == null || mActivity.getGuide() == null) {
            navUp();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets may rotate.
        if (!GuideApp.sIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The container is built in code and given the fragment_container id so the transaction
        // below can add the fragment into it.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.fragment_container);
        setContentView(frameLayout);
        int contentIndex = getIntent().getIntExtra("content_index", -1);
        mContentFrag = IndoorContentFrag.newInstance(contentIndex, true);
        Content content = mActivity.getContent(contentIndex);
        setTitle(content.getTitle());
        getSupportActionBar()
                .setTitle(mActivity.isGame() ?
                        R.string.treasure :
                        R.string.place);

        // update treasure status
        if (content instanceof IndoorRegion) {
            // Only regions carry a treasure challenge; any other content clears the status with
            // null.
            mContentFrag.updateTreasureStatus(mActivity.getChallengeStatus((IndoorRegion) content));
        } else {
            mContentFrag.updateTreasureStatus(null);
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, mContentFrag, "frag_content")
                .commit();
        if (BuildConfig.IMMERSIVE_MODE) {
            mHandler = new ImmersiveHandler(this);
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Fires when the bars show again, i.e. the fullscreen flag was cleared, and
                    // schedules hiding them 3000 ms later.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        enterImmersiveMode(3000);
                    }
                }
            });
        }
        // Both bus subscriptions go into one CompositeDisposable so onDestroy disposes them
        // together; both observe on the main thread because they touch views or finish the
        // activity.
        mSubscriber = new CompositeDisposable(EventBus.getInstance()
                .subscribeFor(NewChallengeStatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this),
                EventBus.getInstance()
                .subscribeFor(IndoorGuideActivity.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity -> finish())
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mSubscriber stays null when onCreate left early without a guide.
        if (mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && BuildConfig.IMMERSIVE_MODE) {
            enterImmersiveMode(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mActivity == null || mActivity.getGuide() == null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_indoor_content, menu);
        if (!mActivity.getGuide().hasWayFinding()) {
            menu.findItem(R.id.action_wayfinding).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_wayfinding) {
            MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.title(R.string.dialog_title_way_finding, null);
            // Confirming posts ShowWayFindingEvent and then leaves the page; cancelling only
            // closes the dialog. The callback is a Kotlin function returning Unit, so it returns
            // null.
            dialog.positiveButton(R.string.ok, null, materialDialog -> {
                EventBus.getInstance().post(new ShowWayFindingEvent());
                navUp();
                return null;
            });
            dialog.negativeButton(R.string.cancel, null, null);
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any queued hide request before queuing a new one, so only the latest wins: bars
     * shown at t=0 schedule a hide at 3000 ms, and focus regained at 1000 ms replaces it with an
     * immediate hide. Called only under IMMERSIVE_MODE, the only case where mHandler is set.
     */
    private void enterImmersiveMode(long delay) {
        mHandler.removeMessages(MSG_ENTER_IMMERSIVE);
        if (delay != 0) {
            mHandler.sendEmptyMessageDelayed(MSG_ENTER_IMMERSIVE, delay);
        } else {
            mHandler.sendEmptyMessage(MSG_ENTER_IMMERSIVE);
        }
    }

    @Override
    public void accept(NewChallengeStatusEvent event) throws Exception {
        Log.i(TAG, "get new challenge status: " + event.status);
        IndoorContentFrag frag = (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");
        if (frag != null) {
            // A status for a region other than the one shown closes the page; otherwise, including
            // a null status, the fragment's treasure display is updated. Regions are compared by
            // reference.
            if (event.status != null && frag.getContent() != event.status.getRegion()) {
                finish();
            } else {
                frag.updateTreasureStatus(event.status);
            }
        }
        // With this build option on, a completed region with no unfinished challenges also sends
        // the user back.
        if (BuildConfig.CLOSE_TREASURE_AFTER_CHALLENGE
                && event.status != null
                && event.status.getRegion().isCompleted()
                && event.status.getUnfinished() == 0) {
            navUp();
        }
    }

    @Override
    protected void navUpInternal() {
        IndoorContentFrag frag = (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");
        // While the challenge is unfinished, leaving asks first; the dialog's only button opens
        // the challenge instead, and the dialog dismisses itself after a click.
        if (frag != null && !frag.isChallengeFinished()) {
            MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.setAutoDismissEnabled$core(true);
            dialog.message(R.string.dialog_message_exit_challenge, null, null);
            dialog.positiveButton(R.string.challenge_status_unfinished, null, materialDialog -> {
                onChallengeClicked();
                return null;
            });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * This and the similar methods below forward to the guide and fall back to null, 0 or false
     * when no guide is running.
     */
    @Override
    public Content getContent(int index) {
        return mActivity != null ? mActivity.getContent(index) : null;
    }

    @Override
    public int getContentCount() {
        return mActivity != null ? mActivity.getContentCount() : 0;
    }

    @Override
    public boolean showPreviousNextButtons() {
        return mActivity != null && mActivity.showPreviousNextButtons();
    }

    @Override
    public void onChallengeClicked() {
        // Unlike the others, this one leaves the page when there is no guide.
        if (mActivity != null) {
            mActivity.onChallengeClicked();
        } else {
            navUp();
        }
    }

    @Override
    public void activateContent(int index) {
        if (mActivity == null) return;
        Content content = mActivity.getContent(index);
        // In a game, locked content that is not completed is not shown here. The guide decides
        // what happens and this page keeps its current item and title.
        if (mActivity.mIsGame && content.isLocked() && !content.isCompleted()) {
            mActivity.onRegionActivated(index, false, false);
            return;
        }
        // Otherwise the title, the guide's active item and the fragment all move to the new index,
        // with challenge status passed only for regions.
        setTitle(content.getTitle());
        mActivity.activateContent(index);
        mContentFrag.setContentIndex(index, false, content instanceof IndoorRegion ? mActivity.getChallengeStatus((IndoorRegion) content) : null);
    }

    @Override
    public boolean shouldToggle(boolean isPrevious) {
        return false;
    }

    @Override
    public void onMediaPlayed(int id) {
        if (mActivity != null) {
            mActivity.onMediaPlayed(id);
        }
    }

    @Override
    public String getLocale() {
        return mActivity != null ? mActivity.getLocale() : null;
    }

    @Override
    public NewChallengeStatus getChallengeStatus(int contentIndex) {
        return mActivity != null ? mActivity.getChallengeStatus(contentIndex) : null;
    }

    @Override
    public boolean isGame() {
        return mActivity != null && mActivity.isGame();
    }

    @Override
    public void showScoreboard() {
        if (mActivity != null) {
            mActivity.showScoreboard();
        }
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep a closed activity alive;
     * once it is collected, messages are dropped.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class ImmersiveHandler extends Handler {
        /**
         * Hides status and navigation bars and lays content beneath them; with IMMERSIVE a user
         * swipe brings the bars back, clearing these flags and firing the visibility listener.
         */
        private final static int IMMERSIVE_FLAGS =
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        private WeakReference<IndoorContentActivity> mActivity;

        public ImmersiveHandler(IndoorContentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        private void enterImmersiveMode(Activity activity) {
            activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }

        @Override
        public void handleMessage(Message msg) {
            IndoorContentActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == MSG_ENTER_IMMERSIVE) {
                    enterImmersiveMode(activity);
                }
            }
        }
    }
}
