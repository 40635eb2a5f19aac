/*
 * Activity that pages through catalog items, one GuideDetailFrag per page, starting at the index
 * passed in EXTRA_GUIDE_INDEX. The item list is copied once in onCreate, so page positions and the
 * index lookups fragments make stay consistent while the activity lives. As the user swipes, the
 * adapter records the visible fragment, updates the title and writes that guide's id into the
 * result intent. Lifecycle, nickname-dialog and redeem callbacks are forwarded to one
 * GuideDetailCallback.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.ArrayList;

public class GuidePager extends BaseNavUpActivity implements GuideDetailFrag.ActivityCallback, NicknameDialog.NicknameCallback, RedeemFragment.RedeemCallback {

    public static final String EXTRA_GUIDE_INDEX = "com.cynovik.guide.extra.index";

    private static final String TAG = "com.cynovik.guide.GuidePager";


    private GuideDetailCallback mCallback;
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    ArrayList<LfyCatalogItem> mGuides;

    Intent mResultData = new Intent();

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so fragments restored during that call already find it
        // through getCallback.
        mCallback = new GuideDetailCallback(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_pager);

        // Create the adapter that will return a fragment for each guide.
        mGuides = new ArrayList<>(LfyMaster.getInstance().getCatalogManager().getCatalogItems());
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Clamps only the upper bound: with 5 guides and an extra of 9, page 4 is shown.
        int index = Math.min(mGuides.size() - 1, getIntent().getIntExtra(EXTRA_GUIDE_INDEX, 0));
        mViewPager.setCurrentItem(index, false);
        // The result is set now, so the caller gets the starting guide's id even if the user
        // leaves without swiping.
        mResultData.putExtra("com.cynovik.guide.id", mGuides.get(index).getId());
        setResult(RESULT_OK, mResultData);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mCallback.onPause();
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
    public GuideDetailCallback getCallback() {
        return mCallback;
    }

    @Override
    public int indexOfGuide(LfyCatalogItem guide) {
        // Uses equals on catalog items and returns -1 when the guide is not in the list copied at
        // onCreate.
        return mGuides.indexOf(guide);
    }

    @Override
    public LfyCatalogItem getGuide(int index) {
        return mGuides.get(index);
    }

    @Override
    public GuideDetailFrag getCurrentFrag() {
        // Null until the adapter has set a primary page.
        return mSectionsPagerAdapter.mCurrentFrag;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a detail fragment for each guide.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment on the page the ViewPager shows, updated in setPrimaryItem.
         */
        GuideDetailFrag mCurrentFrag;

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Called only when the FragmentManager holds no fragment for this position, so
            // restored pages are reused instead of rebuilt.
            return GuideDetailFrag.newInstance(mGuides.get(position).getId());

        }

        @Override
        public int getCount() {
            return mGuides.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem runs repeatedly. Overwriting the extra each time keeps the result
            // tied to the page shown last.
            mCurrentFrag = (GuideDetailFrag) object;
            mResultData.putExtra("com.cynovik.guide.id", mCurrentFrag.getGuide().getId());
            setTitle(mCurrentFrag.getGuide().isGame() ? R.string.treasure_hunt : R.string.guide);
        }

    }

    @Override
    public void openRedeemGuide(LfyCatalogItem model) {
        GuideDetailFrag frag = getCurrentFrag();
        if (frag != null) {
            // Starts the game only when the redeemed item is the same instance as the current
            // page's guide and is an outdoor game.
            if (model == frag.getGuide() && model.isOutdoorGame()) {
                frag.gameStarted(true);
            }
        }
    }

    @Override
    public void onRedeemDetach() {
        //do nothing
    }

    @Override
    public String getNickName() {
        // This and the nickname-dialog methods below simply delegate to mCallback.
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
    public void onCancel(NicknameDialog dialog) {
        mCallback.onCancel(dialog);
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean isSolo) {
        mCallback.onEnterNickName(dialog, nickName, email, isSolo);
    }
}
