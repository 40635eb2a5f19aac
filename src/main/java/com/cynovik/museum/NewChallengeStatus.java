package com.cynovik.museum;

import com.cynovik.sdk.core.model.indoor.IndoorRegion;

/**
 * The challenge status of one region of an indoor game: how many of its challenges are not done.
 */
public class NewChallengeStatus {
    private final IndoorRegion mRegion;
    private final int mUnfinished;

    NewChallengeStatus(IndoorRegion region, int unfinished) {
        mRegion = region;
        mUnfinished = unfinished;
    }

    public IndoorRegion getRegion() {
        return mRegion;
    }

    public int getUnfinished() {
        return mUnfinished;
    }

    @Override
    public String toString() {
        return mRegion.getId() + ": " + mUnfinished + " unfinished";
    }
}
