package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.PListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A region of a floor: a content page with a string "id", the "beacons" that place a visitor in
 * it (WaypointBeacon dicts), and in a game its "challenges" (an array; only their number is
 * kept) and the "score" they earn.
 */
public class IndoorRegion extends Content {
    private final String mId;
    private final List<WaypointBeacon> mBeacons = new ArrayList<>();
    private final int mChallengeCount;
    private final int mScore;

    public IndoorRegion(String guideId, String locale, PListDict dict) {
        super(guideId, locale, dict);
        mId = PListUtils.getStringOrNull(dict, Constants.NAME_ID);
        for (PListObject beacon : IndoorFloor.array(dict, Constants.PLIST_KEY_BEACONS)) {
            mBeacons.add(new WaypointBeacon((PListDict) beacon));
        }
        mChallengeCount = IndoorFloor.array(dict, Constants.NAME_CHALLENGES).size();
        mScore = PListUtils.getIntWithDefault(dict, Constants.NAME_SCORE, 0);
    }

    public String getId() {
        return mId;
    }

    public List<WaypointBeacon> getBeacons() {
        return mBeacons;
    }

    public int getChallengeCount() {
        return mChallengeCount;
    }

    public int getScore() {
        return mScore;
    }
}
