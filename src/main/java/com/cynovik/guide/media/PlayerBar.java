package com.cynovik.guide.media;

import com.cynovik.sdk.core.model.Content;

/**
 * The audio bar of a content screen; it drives a player through its PlayerBarCallback.
 */
public interface PlayerBar {

    /**
     * The player the bar controls; positions and durations are in milliseconds.
     */
    interface PlayerBarCallback {
        boolean isPlaying();

        void pause();

        void start();

        int getCurrentPosition();

        int getDuration();

        void seekTo(int pos);
    }

    enum PreviousNextButtonState {NONE, PREVIOUS, NEXT, BOTH}

    void setShowOnlyPlayer(boolean showOnlyPlayer);

    void setShowPreviousNext(PreviousNextButtonState state);

    void setContent(Content content, String status);

    void setCallback(PlayerBarCallback callback);
}
