/*
 * Shows the detail screen for one catalog guide, whose id comes from the launching Intent, and
 * finishes at once if the catalog has no such guide. The screen hosts a GuideDetailFrag under the
 * tag "detail" and a directions button that starts walking navigation to the guide's coordinate.
 * Most dialog and lifecycle callbacks are passed to one GuideDetailCallback. That callback is
 * created first in onCreate and receives onPause, onActivityResult and destroy from the activity.
 */
package com.cynovik.guide.twinck;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NavUtils;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.GuideDetailMapFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.twinck.view.MapToolbar;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

public class GuideDetailActivity extends BaseNavUpActivity
        implements GuideDetailFrag.ActivityCallback,
        NicknameDialog.NicknameCallback,
        RedeemFragment.RedeemCallback,
        GuideDetailMapFrag.GuideDetailMapFragCallback{
    private static final String TAG = GuideDetailActivity.class.getSimpleName();
    /**
     * The one guide this screen shows. It is set in onCreate and returned by getGuide for any id.
     */
    private LfyCatalogItem mGuide;
    private GuideDetailCallback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so getCallback() already has a value while the base class's
        // onCreate runs. It also stays non-null on the early-exit path below, where onPause and
        // onDestroy still call it.
        mCallback = new GuideDetailCallback(this);
        super.onCreate(savedInstanceState);

        String guideId = getIntent().getStringExtra("com.cynovik.guide.id");
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(guideId);
        // A missing or unknown id finishes the activity without setting content, so no fragment or
        // button is created.
        if (mGuide == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_guide_detail);
        findViewById(R.id.btn_action_directions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mGuide is read at click time and was checked non-null above.
                MapToolbar.navigateByGoogleMap(GuideDetailActivity.this, Utils.toLatLng(mGuide.getCoordinate()));
            }
        });

        // On recreation the fragment manager restores the "detail" fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container,
                            GuideDetailFrag.newInstance(mGuide.getId()),
                            "detail")
                    .commit();
        }
    }

    @Override
    protected void navUpInternal() {
        // Goes back to MainActivity and clears anything stacked above it in the task.
        Intent upIntent = new Intent(this, MainActivity.class);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, upIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCallback.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCallback.destroy();
    }

    @Override
    public void onBackPressed() {
        // Pops this activity's fragment back stack first. The normal back behaviour runs only when
        // nothing was popped.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public GuideDetailCallback getCallback() {
        return mCallback;
    }

    /**
     * Ignores id and always returns the guide loaded in onCreate.
     */
    @Override
    public LfyCatalogItem getGuide(int id) {
        return mGuide;
    }

    @Override
    public GuideDetailFrag getCurrentFrag() {
        // Null when no fragment with the "detail" tag is attached.
        return (GuideDetailFrag)getSupportFragmentManager().findFragmentByTag("detail");
    }

    /**
     * This and the nickname dialog queries below pass through unchanged to mCallback.
     */
    @Override
    public String getNickName() {
        return mCallback.getNickName();
    }

    @Override
    public String getEmail() {
        return mCallback.getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return mCallback.getDisclaimer(dialog);
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        mCallback.onCancel(dialog);
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean noticeOnTop) {
        mCallback.onEnterNickName(dialog, nickName, email, noticeOnTop);
    }

    @Override
    public boolean shouldAskForEmail() {
        return mCallback.shouldAskForEmail();
    }

    @Override
    public boolean shouldDisableNickname() {
        return mCallback.shouldDisableNickname();
    }

    @Override
    public boolean canPlaySolo() {
        return mCallback.canPlaySolo();
    }

    @Override
    public void openRedeemGuide(LfyCatalogItem guide) {
        // Acts only when the redeemed guide is the very object the current fragment shows
        // (reference equality) and is an outdoor game. Otherwise nothing happens.
        GuideDetailFrag frag = getCurrentFrag();
        if (frag != null) {
            if (guide == frag.getGuide() && guide.isOutdoorGame()) {
                frag.gameStarted(true);
            }
        }
    }

    @Override
    public void onRedeemDetach() {

    }

    @Override
    public void onGuideMarkerClicked(LfyCatalogItem guide) {

    }

    @Override
    public int indexOfGuide(LfyCatalogItem guide) {
        // Returns 0 for any guide, because this screen holds only one.
        return 0;
    }
}
