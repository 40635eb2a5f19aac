package com.cynovik.guide.fragment;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.R;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import org.apache.commons.lang3.StringUtils;

/**
 * What the guide detail pages do: price or free, buy, download, start. It answers the nickname
 * dialog of outdoor games about the guide of the current page.
 */
public class GuideDetailCallback implements NicknameDialog.NicknameCallback, IPaymentResultDelegate {

    private static final int TEAM_SIZE = 4;

    private final FragmentActivity mActivity;
    private final GuideDetailFrag.ActivityCallback mHost;
    private final LfyMaster.LfyPaymentManager mPaymentManager = LfyMaster.getInstance().getPaymentManager();
    private final LfyMaster.LfyDownloadManager mDownloadManager = LfyMaster.getInstance().getDownloadManager();
    private Disposable mJoin = Disposables.disposed();

    public <A extends FragmentActivity & GuideDetailFrag.ActivityCallback> GuideDetailCallback(A activity) {
        mActivity = activity;
        mHost = activity;
    }

    String getPriceText(LfyCatalogItem guide) {
        return guide.isFree() ? mActivity.getString(R.string.free) : mPaymentManager.getPriceDisplay(guide);
    }

    boolean isDownloading(LfyCatalogItem guide) {
        return mDownloadManager.isDownloadingItem(guide, guide.getDefaultLocale());
    }

    /**
     * The label of the page's button: a locked guide is bought, then downloaded, then started.
     */
    int getActionLabel(LfyCatalogItem guide) {
        if (!guide.isFree() && !mPaymentManager.isGuideBought(guide)) {
            return R.string.buy;
        }
        return mDownloadManager.isDownloadedItem(guide, guide.getDefaultLocale()) ? R.string.start : R.string.download;
    }

    /**
     * Does what getActionLabel names. Returns the events of a started download, otherwise none.
     */
    Observable<? extends LfyMaster.DownloadEvent> onAction(LfyCatalogItem guide) {
        int action = getActionLabel(guide);
        if (action == R.string.buy) {
            mPaymentManager.pay(mActivity, guide, this);
        } else if (action == R.string.download) {
            return mDownloadManager.downloadItem(guide, guide.getDefaultLocale(), null, null);
        } else if (guide.isOutdoorGame()) {
            new NicknameDialog().show(mActivity.getSupportFragmentManager(), "nickname");
        } else {
            startPlayer(guide, null, null, false);
        }
        return Observable.empty();
    }

    /**
     * The running download of the guide, or no events.
     */
    Observable<? extends LfyMaster.DownloadEvent> observeDownload(LfyCatalogItem guide) {
        return mDownloadManager.observeItemDownload(guide, guide.getDefaultLocale());
    }

    /**
     * The one place where a downloaded guide is opened: TourGuideActivity for a tour,
     * IndoorGuideActivity for an indoor guide, and for an outdoor game GameManager.joinGame with
     * the nickname, then TreasureHuntActivity.
     */
    private void startPlayer(LfyCatalogItem guide, String nickName, String email, boolean isSolo) {
        if (guide.getItemType() == LfyCatalogItem.ItemType.INDOOR) {
            mActivity.startActivity(IndoorGuideActivity.getIntent(mActivity, guide.getId()));
        }
        if (guide.getItemType() == LfyCatalogItem.ItemType.OUTDOOR && !guide.isGame()) {
            mActivity.startActivity(TourGuideActivity.getIntent(mActivity, guide.getId(), guide.getDefaultLocale().getLocaleCode()));
        }
        if (guide.isOutdoorGame()) {
            joinGame(guide, nickName, email, isSolo);
        }
    }

    /**
     * A solo player gets a team of their own; the others join an open team of the game.
     */
    private void joinGame(LfyCatalogItem guide, String nickName, String email, boolean isSolo) {
        LfyCatalogItem.GameInfo gameInfo = guide.getGameInfo();
        mJoin.dispose();
        mJoin = LfyMaster.getInstance().getGameManager().joinGame(Integer.parseInt(guide.getId()), nickName,
                guide.getDefaultLocale().getLocaleCode(), null, email, !isSolo, TEAM_SIZE,
                gameInfo != null ? gameInfo.invitationCode : null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(joined -> {
                    if (joined.isSuccess()) {
                        mActivity.startActivity(TreasureHuntActivity.getIntent(mActivity, guide, joined));
                    } else {
                        Toast.makeText(mActivity, R.string.game_join_failed, Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(mActivity, R.string.game_join_failed, Toast.LENGTH_SHORT).show());
    }

    private LfyCatalogItem currentGuide() {
        return mHost.getCurrentFrag().getGuide();
    }

    /**
     * Nothing runs that a pause must stop: downloads go on and their pages observe them.
     */
    public void onPause() {
    }

    /**
     * The store's answer to Buy: a guide that was not bought stays locked and its page keeps Buy.
     */
    @Override
    public void onPaymentResult(boolean bought) {
        if (!bought) {
            Toast.makeText(mActivity, R.string.guide_not_bought, Toast.LENGTH_SHORT).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPaymentManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops a pending game join; the pages dispose of their own subscriptions.
     */
    public void destroy() {
        mJoin.dispose();
    }

    @Override
    public String getNickName() {
        return Settings.getInstance().getNickName();
    }

    @Override
    public String getEmail() {
        return Settings.getInstance().getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return currentGuide().getDefaultLocale().getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail() {
        return currentGuide().needsLogin();
    }

    /**
     * A joined game keeps the name its player joined with.
     */
    @Override
    public boolean shouldDisableNickname() {
        LfyCatalogItem.GameInfo gameInfo = currentGuide().getGameInfo();
        return gameInfo != null && gameInfo.playerId != null;
    }

    /**
     * Pre-generated teams are handed out by the organiser: nobody plays alone.
     */
    @Override
    public boolean canPlaySolo() {
        return !"PRE_GENERATE".equals(currentGuide().getTeamMode());
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean isSolo) {
        Settings.getInstance().setNickName(nickName);
        if (StringUtils.isNotBlank(email)) {
            Settings.getInstance().setEmail(email);
        }
        startPlayer(currentGuide(), nickName, email, isSolo);
    }
}
