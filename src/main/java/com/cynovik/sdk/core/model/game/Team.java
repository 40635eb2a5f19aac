/*
 * Reads a team's identity, score, timing and penalty from a plist dict at construction; every
 * value is fixed afterwards, and absent integers read as 0.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDate;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.PListUtils;

/**
 * A team dict: "id" and "name" (strings), "team_score", "instance_duration" and "time_penalty"
 * (integers, seconds for the times) and "start_time" (date; absent means not started).
 */
public class Team {
    /**
     * Id and name stay null when the dict lacks them.
     */
    private final String mId;
    private final String mName;
    private final int mScore;
    private final long mStartTime;
    private final int mDuration;
    private final int mTimePenalty;

    public Team(PListDict dict) {
        mId = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_ID);
        mName = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_NAME);
        mScore = PListUtils.getIntWithDefault(dict, Constants.PLIST_KEY_TEAM_SCORE, 0);
        // Only a PListDate counts as a start: a missing key or a value of another type, such as a
        // string, leaves the start time 0, the same as not started.
        PListObject startTime = dict.getConfigurationObject(Constants.PLIST_KEY_START_TIME);
        mStartTime = startTime instanceof PListDate ? ((PListDate) startTime).getValue().getTime() : 0;
        // Duration and penalty stay raw integer seconds, unlike the start time in milliseconds, so
        // scale them by 1000 before mixing them with getStartTime().
        mDuration = PListUtils.getIntWithDefault(dict, Constants.PLIST_KEY_INSTANCE_DURATION, 0);
        mTimePenalty = PListUtils.getIntWithDefault(dict, Constants.PLIST_KEY_TIME_PENALTY, 0);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * @return epoch milliseconds, 0 when not started
     */
    public long getStartTime() {
        return mStartTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getTimePenalty() {
        return mTimePenalty;
    }
}
