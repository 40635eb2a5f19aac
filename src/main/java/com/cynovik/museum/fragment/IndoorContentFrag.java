/*
 * Shows one region's page in the content screen and plays its audio file through a MediaPlayer
 * that the fragment owns. The host Context has to implement ContentInterface: onAttach casts it,
 * and all content, paging and game data come through it by index. setContentIndex reuses the same
 * fragment and player for another item: showContent resets the player, redraws the page and
 * prepares the new file asynchronously. The player bar drives playback through the
 * PlayerBarCallback methods; start, seek, position and duration act on the player only once
 * mPrepared is set.
 */
package com.cynovik.museum.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar.PlayerBarCallback;
import com.cynovik.guide.twinck.view.PlayerBar;
import com.cynovik.museum.NewChallengeStatus;
import com.cynovik.sdk.core.model.Content;

import java.io.File;
import java.io.IOException;

/**
 * One content item of the indoor guide: its title, its challenge status in a game, previous/next
 * and its audio in the player bar. The host activity implements ContentInterface.
 */
public class IndoorContentFrag extends Fragment implements PlayerBarCallback {

    /**
     * The index that getContent and getChallengeStatus take is the same one passed to
     * activateContent, from 0 to getContentCount() - 1.
     */
    public interface ContentInterface {
        Content getContent(int index);

        int getContentCount();

        boolean showPreviousNextButtons();

        void onChallengeClicked();

        void activateContent(int index);

        boolean shouldToggle(boolean isPrevious);

        void onMediaPlayed(int id);

        String getLocale();

        NewChallengeStatus getChallengeStatus(int contentIndex);

        boolean isGame();

        void showScoreboard();
    }

    private static final String ARG_INDEX = "content_index";
    private static final String ARG_AUTO_PLAY = "auto_play";

    private ContentInterface mCallback;
    private int mIndex;
    private boolean mAutoPlay;
    private NewChallengeStatus mStatus;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private View mView;
    private PlayerBar mPlayerBar;

    /**
     * @param autoPlay whether the content's audio starts as soon as it is loaded
     */
    public static IndoorContentFrag newInstance(int contentIndex, boolean autoPlay) {
        IndoorContentFrag frag = new IndoorContentFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, contentIndex);
        args.putBoolean(ARG_AUTO_PLAY, autoPlay);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement ContentInterface fails here with a ClassCastException.
        mCallback = (ContentInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIndex = requireArguments().getInt(ARG_INDEX);
        mAutoPlay = requireArguments().getBoolean(ARG_AUTO_PLAY);
        // One player serves every item this fragment shows and is released in onDestroy.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            // mAutoPlay is read only when preparation ends, so setContentIndex can change it for
            // the next file.
            if (mAutoPlay) {
                mPlayer.start();
            }
            mPlayerBar.update(true);
        });
        mPlayer.setOnCompletionListener(mp -> mPlayerBar.onComplete());
        // Returning true marks the error as handled, so the completion listener is not also called
        // for it.
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            mPlayerBar.onError();
            return true;
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_indoor_content, container, false);
        mPlayerBar = mView.findViewById(R.id.player_bar);
        mPlayerBar.setCallback(this);
        mView.findViewById(R.id.btn_challenge).setOnClickListener(v -> mCallback.onChallengeClicked());
        mView.findViewById(R.id.btn_scoreboard).setOnClickListener(v -> mCallback.showScoreboard());
        mView.findViewById(R.id.btn_previous).setOnClickListener(v -> page(true));
        mView.findViewById(R.id.btn_next).setOnClickListener(v -> page(false));
        // The index was read from the arguments in onCreate, so the first item shows as soon as
        // the view exists.
        showContent();
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }

    public Content getContent() {
        return mCallback.getContent(mIndex);
    }

    public boolean isChallengeFinished() {
        // No status (outside a game) and zero unfinished challenges both count as finished.
        return mStatus == null || mStatus.getUnfinished() == 0;
    }

    /**
     * May come before the view exists; the status then shows with the view.
     */
    public void updateTreasureStatus(NewChallengeStatus status) {
        mStatus = status;
        // Without a view the status is only stored; showContent shows it once the view is created.
        if (mView != null) {
            showStatus();
        }
    }

    public void setContentIndex(int index, boolean autoPlay, NewChallengeStatus status) {
        mIndex = index;
        mAutoPlay = autoPlay;
        mStatus = status;
        showContent();
    }

    private void page(boolean previous) {
        // When the host's shouldToggle returns false, the neighbouring index is activated here.
        // The buttons are hidden at both ends, so the index stays in range.
        if (!mCallback.shouldToggle(previous)) {
            mCallback.activateContent(mIndex + (previous ? -1 : 1));
        }
    }

    private void showContent() {
        Content content = getContent();
        ((TextView) mView.findViewById(R.id.content_title)).setText(content.getTitle());
        // Example: with 3 items, index 0 shows only next and index 2 only previous. INVISIBLE
        // keeps the layout in place.
        boolean previous = mCallback.showPreviousNextButtons() && mIndex > 0;
        boolean next = mCallback.showPreviousNextButtons() && mIndex < mCallback.getContentCount() - 1;
        mView.findViewById(R.id.btn_previous).setVisibility(previous ? View.VISIBLE : View.INVISIBLE);
        mView.findViewById(R.id.btn_next).setVisibility(next ? View.VISIBLE : View.INVISIBLE);
        mView.findViewById(R.id.btn_scoreboard).setVisibility(mCallback.isGame() ? View.VISIBLE : View.GONE);
        showStatus();

        // mPrepared is cleared first so the bar stops querying the player, then reset returns the
        // player to idle so setDataSource can run again.
        mPrepared = false;
        mPlayer.reset();
        mPlayerBar.update(false);
        File audio = content.getAudioFile();
        // Content without an audio file leaves the player idle and the bar not ready.
        if (audio != null) {
            try {
                mPlayer.setDataSource(audio.getAbsolutePath());
                mPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                mPlayerBar.onError();
            }
        }
    }

    private void showStatus() {
        // The text is null once the challenge is finished, which hides the status and the
        // challenge button and passes null to the player bar.
        String text = isChallengeFinished() ? null : getString(R.string.indoor_challenges_left, mStatus.getUnfinished());
        TextView status = mView.findViewById(R.id.challenge_status);
        status.setText(text);
        status.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mView.findViewById(R.id.btn_challenge).setVisibility(text == null ? View.GONE : View.VISIBLE);
        mPlayerBar.setContent(getContent(), text);
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mPlayer.pause();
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
