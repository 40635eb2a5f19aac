package com.cynovik.guide.model;

import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Treasure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The player's team in a running game: the game, the team's name and score, the treasures it
 * found and the coupons its score has earned.
 */
public class GameProgress {
    private final Game mGame;
    private final String mTeamName;
    private int mTeamScore;
    private final Set<Treasure> mFoundTreasures = new HashSet<>();
    private final List<Coupon> mEarnedCoupons = new ArrayList<>();

    public GameProgress(Game game, String teamName) {
        mGame = game;
        mTeamName = teamName;
    }

    public Game getGame() {
        return mGame;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public int getTeamScore() {
        return mTeamScore;
    }

    public List<Coupon> getEarnedCoupons() {
        return mEarnedCoupons;
    }

    public boolean isFound(Treasure treasure) {
        return mFoundTreasures.contains(treasure);
    }

    /**
     * Adds the treasure's score once; every coupon whose score the team now reaches is earned.
     */
    public void treasureFound(Treasure treasure) {
        if (!mFoundTreasures.add(treasure)) {
            return;
        }
        mTeamScore += treasure.getScore();
        for (Coupon coupon : mGame.getCoupons()) {
            if (coupon.getScore() <= mTeamScore && !mEarnedCoupons.contains(coupon)) {
                mEarnedCoupons.add(coupon);
            }
        }
    }

    public boolean isFinished() {
        return mFoundTreasures.size() == mGame.getTreasures().size();
    }
}
