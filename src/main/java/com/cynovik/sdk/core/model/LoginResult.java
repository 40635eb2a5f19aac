package com.cynovik.sdk.core.model;

/**
 * What the web login page hands back through its result URL.
 */
public class LoginResult {

    private final String mUserId;
    private final String mEmail;
    private final boolean mHumanGuide;

    public LoginResult(String userId, String email, boolean humanGuide) {
        mUserId = userId;
        mEmail = email;
        mHumanGuide = humanGuide;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean getHumanGuide() {
        return mHumanGuide;
    }
}
