package com.cynovik.guide.manager;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's handle on the catalog manager that LfyMaster holds.
 */
public class CatalogManager {

    private static final CatalogManager sInstance = new CatalogManager();

    private LfyMaster.LfyCatalogManager mManager;

    public static CatalogManager getInstance() {
        return sInstance;
    }

    private CatalogManager() {
    }

    /**
     * Needs LfyMaster initialised.
     */
    public void initManager() {
        mManager = LfyMaster.getInstance().getCatalogManager();
    }

    /**
     * Drops the stored game invitations of every catalog item (test games leave the catalog).
     * Nothing happens while there is no local catalog.
     */
    public void clearGameInvitations() {
        List<LfyCatalogItem> items = mManager.getCatalogItems();
        if (items == null) {
            return;
        }
        // A copy, because clearing a test game removes it from the live list.
        for (LfyCatalogItem item : new ArrayList<>(items)) {
            item.clearGameInfo();
        }
    }
}
