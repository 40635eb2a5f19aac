package com.cynovik.guide.manager;

import com.cynovik.sdk.core.LfyMaster;

/**
 * The app's handle on the announcement (blog) manager that LfyMaster holds.
 */
public class BlogManager {

    private static final BlogManager sInstance = new BlogManager();

    private LfyMaster.LfyAnnouncementManager mManager;

    public static BlogManager getInstance() {
        return sInstance;
    }

    private BlogManager() {
    }

    /**
     * Needs LfyMaster initialised.
     */
    public void initManager() {
        mManager = LfyMaster.getInstance().getAnnouncementManager();
    }

    public void checkUpdate() {
        mManager.checkUpdate();
    }
}
