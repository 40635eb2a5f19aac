/*
 * Serializable record of a joined game instance: invitation code, numeric instance id and
 * revision, test flag, status text and teams, each set once in the constructor and only read
 * afterwards.
 */
package com.cynovik.sdk.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * A running instance of a game, as reported by the server when joining it.
 */
public class GameInstance implements Serializable {
    /**
     * A fixed UID keeps serialized instances readable while the class shape stays compatible.
     */
    private static final long serialVersionUID = 4218370419513326471L;

    private final String mInvitationCode;
    private final int mGameInstanceId;
    private final int mGameRevision;
    private final boolean mIsTest;
    private final String mGameStatus;
    private final List<GameTeam> mTeams;

    public GameInstance(String invitationCode, int gameInstanceId, int gameRevision, boolean isTest,
                        String gameStatus, List<GameTeam> teams) {
        mInvitationCode = invitationCode;
        mGameInstanceId = gameInstanceId;
        mGameRevision = gameRevision;
        mIsTest = isTest;
        mGameStatus = gameStatus;
        // The team list is kept as passed, not copied, so later changes by the caller show through
        // getTeams().
        mTeams = teams;
    }

    public String getInvitationCode() {
        return mInvitationCode;
    }

    public int getGameInstanceId() {
        return mGameInstanceId;
    }

    public int getGameRevision() {
        return mGameRevision;
    }

    public boolean isTest() {
        return mIsTest;
    }

    public String getGameStatus() {
        return mGameStatus;
    }

    public List<GameTeam> getTeams() {
        return mTeams;
    }

    /**
     * One team of the instance, its id and name fixed at construction and serialized with its
     * parent.
     */
    public static class GameTeam implements Serializable {
        private static final long serialVersionUID = -2311581260218811940L;

        public final int id;
        public final String name;

        public GameTeam(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
