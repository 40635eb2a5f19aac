package com.cynovik.guide.game;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.model.GameProgress;

/**
 * A screen of a running game. It holds the player's GameProgress, which the game-over and
 * scoreboard fragments shown over it read.
 */
public abstract class GameBaseActivity extends BaseNavUpActivity {

    protected GameProgress mGameProgress;

    public GameProgress getGameProgress() {
        return mGameProgress;
    }
}
