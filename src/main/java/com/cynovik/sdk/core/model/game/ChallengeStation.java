package com.cynovik.sdk.core.model.game;

/**
 * A place of a game that holds challenges.
 */
public interface ChallengeStation {
    int getScore();

    String getId();

    String getTitle();

    Challenge[] getChallenges();

    void setCompleted(boolean completed);
}
