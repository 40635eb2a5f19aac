package com.cynovik.sdk.core.model;

import com.cynovik.sdk.core.Constants;

/**
 * Answer of the server to a join-game request. Status is one of the Constants.STATUS_CODE_*
 * values; the other fields are set only when it is STATUS_CODE_SUCCESS.
 */
public class JoinGameResult {

    private final String mStatus;
    private final String mPlayerId;
    private final String mTeamId;
    private final String mTeamName;
    private final String mGameToken;

    public JoinGameResult(String status, String playerId, String teamId, String teamName,
                          String gameToken) {
        mStatus = status;
        mPlayerId = playerId;
        mTeamId = teamId;
        mTeamName = teamName;
        mGameToken = gameToken;
    }

    public boolean isSuccess() {
        return Constants.STATUS_CODE_SUCCESS.equals(mStatus);
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public String getGameToken() {
        return mGameToken;
    }
}
