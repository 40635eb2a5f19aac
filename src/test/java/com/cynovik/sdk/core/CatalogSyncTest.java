/*
 * Drives LfyCatalogManager.checkUpdate four times. The first run downloads items, categories,
 * menus, languages and destinations and reports progress. The second repeats the check and reports
 * no progress. The third uses a path that answers 404, after which every pooled connection must be
 * idle. The fourth uses an address where the request fails. An update is emitted in all four
 * cases. The error handler receives one failure message for each of the last two runs, and the
 * catalog from the first download survives them.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ConnectionPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {

    @Test
    public void checkUpdateDownloadsOnceAndSurvivesServerDown() {
        LfyMaster master = SdkTestSupport.initMaster();
        LfyMaster.LfyCatalogManager catalog = master.getCatalogManager();
        List<Object> updates = new ArrayList<>();
        List<Object> progress = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        catalog.observeUpdates().subscribe(updates::add);
        catalog.observeUpdateProgress().subscribe(progress::add);
        master.setErrorHandler((message, throwable) -> errors.add(message));
        // initMaster does not download anything, so the catalog starts uninitialized.
        assertFalse(catalog.isInitialized());

        catalog.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 1);
        assertTrue(catalog.isInitialized());
        assertNotNull(catalog.findGuideById("101"));
        assertEquals(4, catalog.getCatalogItems().size());
        assertFalse(catalog.getCategories().isEmpty());
        assertEquals(8, catalog.getMenus().size());
        assertEquals(2, catalog.getAppLanguages().size());
        assertEquals(1, catalog.getDestinations().size());
        assertFalse(progress.isEmpty());

        progress.clear();
        catalog.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 2);
        // An empty progress list shows that the unchanged catalog was not downloaded a second
        // time.
        assertTrue(progress.isEmpty());

        // a server that answers 404: the refused response hands its connection back to the pool
        String server = master.getServerPath();
        master.setServerPath(server + "/missing");
        catalog.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 3);
        ConnectionPool pool = master.getOkHttpClient().connectionPool();
        // Equal counts mean that no connection is still held by an unclosed response body.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());

        master.setServerPath("http://127.0.0.1:9");
        catalog.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 4);
        // The 404 path and the failed connection are both reported with the same message.
        assertEquals(List.of("update catalog failed", "update catalog failed"), errors);
        LfyCatalogItem tour = catalog.findGuideById("101");
        assertNotNull(tour);
        // The failed checks leave the four items from the first download in place.
        assertEquals(4, catalog.getCatalogItems().size());
    }
}
