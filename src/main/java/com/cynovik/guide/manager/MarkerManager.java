package com.cynovik.guide.manager;

/**
 * The app side of the map markers. The markers themselves are kept by the SDK marker manager that
 * LfyMaster holds.
 */
public class MarkerManager {

    private static final MarkerManager sInstance = new MarkerManager();

    public static MarkerManager getInstance() {
        return sInstance;
    }

    private MarkerManager() {
    }

    /**
     * Nothing to set up: LfyMaster has initialised the SDK marker manager, and the main screen
     * asks it for updates.
     */
    public void initManager() {
    }
}
