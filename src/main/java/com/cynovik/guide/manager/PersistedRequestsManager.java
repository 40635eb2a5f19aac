package com.cynovik.guide.manager;

/**
 * Holder for requests kept to be sent again later. No request of this app is persisted, so the
 * singleton has nothing to resend when it is created.
 */
public class PersistedRequestsManager {

    private static final PersistedRequestsManager sInstance = new PersistedRequestsManager();

    public static PersistedRequestsManager getInstance() {
        return sInstance;
    }

    private PersistedRequestsManager() {
    }
}
