/*
 * Builds a game's treasures and coupons from its package dict once, in array order. Each entry
 * gets the guide id and locale so that its files resolve in that package, and the lists are only
 * read afterwards.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.PListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The game of a game package: a dict with "treasures" (array of treasure dicts), "coupons" (array
 * of coupon dicts) and "game_over_subtitle".
 */
public class Game {
    private final List<Treasure> mTreasures = new ArrayList<>();
    private final List<Coupon> mCoupons = new ArrayList<>();
    private final String mGameOverSubtitle;

    public Game(String guideId, String locale, PListDict dict) {
        // An absent array leaves the list empty; every entry must be a dict, or the cast throws
        // ClassCastException.
        PListArray treasures = dict.getConfigurationArray("treasures");
        if (treasures != null) {
            for (PListObject treasure : treasures) {
                mTreasures.add(new Treasure(guideId, locale, (PListDict) treasure));
            }
        }
        PListArray coupons = dict.getConfigurationArray("coupons");
        if (coupons != null) {
            for (PListObject coupon : coupons) {
                mCoupons.add(new Coupon(guideId, locale, (PListDict) coupon));
            }
        }
        mGameOverSubtitle = PListUtils.getStringOrNull(dict, Constants.NAME_GAME_OVER_SUBTITLE);
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this game.
     */
    public List<Treasure> getTreasures() {
        return mTreasures;
    }

    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    public String getGameOverSubtitle() {
        return mGameOverSubtitle;
    }
}
