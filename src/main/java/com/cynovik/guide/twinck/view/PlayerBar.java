/*
 * A seek bar and a play/pause button that show and steer audio playback run by a callback, with
 * progress on a 0–1000 scale of the callback's duration. A handler message loop re-reads the
 * position about once a second while audio plays and the user is not dragging. The seek listener
 * stops that loop while the thumb is held, seeks the callback as it moves, and restarts the loop
 * on release. update(enabled) turns the bar on or off and restarts or clears the loop; detaching,
 * completion and errors stop it. The loop and the seek listener call the callback directly, so
 * setCallback must come before them.
 */
package com.cynovik.guide.twinck.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynovik.guide.R;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

public class PlayerBar extends ConstraintLayout implements com.cynovik.guide.media.PlayerBar{
    private static final int SHOW_PROGRESS = 2;
    /**
     * Null until setContent; update only changes visibility once this is set, hiding the bar when
     * the content has no audio file.
     */
    private Content mContent;

    public PlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The children are added here in the constructor so that onFinishInflate can find them by
        // id.
        inflate(context, R.layout.view_player_bar, this);
    }


    private ImageView mBtnPausePlay;
    private SeekBar mProgress;

    /**
     * True from touch start to touch stop; while set, setProgress leaves the bar alone and the
     * loop does not reschedule.
     */
    private boolean mDragging;
    private PlayerBarCallback mCallback;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mCallback.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Waits until the next whole second of the position, so ticks land on
                        // second boundaries: a position of 12345 gives a delay of 1000 − 345 =
                        // 655.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBtnPausePlay = findViewById(R.id.btn_play_pause);
        mBtnPausePlay.setOnClickListener(v -> {
            doPauseResume();
            // A click only starts the loop if none is pending, so two message chains never run
            // side by side.
            if (!mHandler.hasMessages(SHOW_PROGRESS)) {
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        });

        mProgress = findViewById(R.id.audio_progress);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // The bar counts in thousandths of the duration, matching the 1000 used in setProgress and
        // the seek listener.
        mProgress.setMax(1000);
        updatePlayerPosition();
    }

    void updatePlayerPosition(){
    }

    private void updatePausePlay() {
        if (mCallback == null) {
            return;
        }

        if (mCallback.isPlaying()) {
            // Level 1 selects the pause look while playing and level 0 the play look; the content
            // description follows so accessibility reads the matching action.
            mBtnPausePlay.setImageLevel(1);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_pause_audio));
        } else {
            mBtnPausePlay.setImageLevel(0);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_play_audio));
        }
    }

    private void doPauseResume() {
        if (mCallback == null) {
            return;
        }

        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }

        updatePausePlay();
    }

    private int setProgress() {
        // Returning 0 while dragging keeps the loop from pushing the thumb away from the user's
        // finger.
        if (mCallback == null || mDragging) {
            return 0;
        }

        int position = mCallback.getCurrentPosition();
        int duration = mCallback.getDuration();
        // A zero or unknown duration would divide by zero, so the bar is then left as it is.
        if (mProgress != null  && duration > 0) {
            // Example: position 30000, duration 120000 gives 1000 × 30000 / 120000 = 250; the long
            // keeps 1000 × position from overflowing int.
            long pos = 1000L * position / duration;
            mProgress.setProgress((int) pos);
        }

        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-applies the bar's current enabled state, which restarts the loop that detaching
        // removed.
        update(mProgress.isEnabled());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    public void onComplete() {
        updatePausePlay();
        mProgress.setProgress(0);
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    public void onError() {
        update(false);
    }
    public void updateGameProgress(GameProgress gameProgress){
    };
    public void setTreasureStatus(String status){
    };
    public void setVideo(boolean isVideo){

    };
    public void update(boolean enabled) {
        updatePausePlay();

        if (enabled) {
            mProgress.setEnabled(true);
            // Clearing first means a repeated update leaves a single chain of progress messages.
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else {
            mProgress.setEnabled(false);
            mProgress.setProgress(0);
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        if (mContent != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            setVisibility(mContent.getAudioFile() == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        updatePlayerPosition();
    }

    @Override
    public void setShowPreviousNext(PreviousNextButtonState state) {
        updatePlayerPosition();
    }

    @Override
    public void setContent(Content content, String status) {
        setTreasureStatus(status);
        this.mContent = content;
         updatePlayerPosition();
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        this.mCallback = callback;

    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user moves seek; the loop's own setProgress calls also fire this listener and
            // are ignored here.
            if (!fromuser) {
                return;
            }

            // Example: duration 200000 and progress 500 give 200000 × 500 / 1000 = 100000 to seek
            // to.
            long newposition = mCallback.getDuration() * (long)progress / 1000L;
            mCallback.seekTo((int) newposition);
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // Shows the position the seek produced at once, before the restarted loop's first
            // tick.
            setProgress();
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };
}
