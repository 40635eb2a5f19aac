/*
 * Identifies a game route by an id string fixed at construction.
 */
package com.cynovik.sdk.core.model.game;

public class GameRoute {
    private final String mId;

    public GameRoute(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
