package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;

/**
 * A challenge of a station. No code reads its fields, so none are kept.
 */
public class Challenge {

    public Challenge(PListDict dict) {
    }
}
