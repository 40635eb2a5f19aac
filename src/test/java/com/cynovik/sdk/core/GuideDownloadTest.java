/*
 * Downloads free guide 101 through the download manager, checks the event stream and the cache,
 * removes the cache, and then tries paid guide 104. A good download ends with progress at 1, an
 * unzipping event and a finish event pointing at the unpacked folder. After that the guide is
 * listed in the downloaded-tours file, and its size counts toward the cache total.
 * observeCacheStatus fires once on download and once on removal. A 404 for the paid guide ends the
 * stream with an error event and marks nothing downloaded.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {

    @Test
    public void downloadItemReportsItsStepsCachesTheGuideAndRemovesIt() {
        LfyMaster master = SdkTestSupport.initMasterWithCatalog();
        CatalogManager catalog = (CatalogManager) master.getCatalogManager();
        LfyMaster.LfyDownloadManager downloads = master.getDownloadManager();
        List<Object> cacheChanges = new ArrayList<>();
        downloads.observeCacheStatus().subscribe(cacheChanges::add);
        LfyCatalogItem guide = catalog.findGuideById("101");
        assertFalse(downloads.isDownloadedItem(guide));

        // toList collects the whole stream, so get returns only once the stream has completed.
        List<? extends LfyMaster.DownloadEvent> events = SdkTestSupport.get(downloads.downloadItem(guide, guide.getLocale("en"), null, null).toList());
        int last = events.size() - 1;
        assertTrue(events.get(0) instanceof LfyMaster.DownloadEventStart);
        // The events are read from the end: last - 2 is the final progress at exactly 1, last - 1
        // is unzipping, and last is the finish.
        assertEquals(1f, ((LfyMaster.DownloadEventProgress) events.get(last - 2)).progress, 0f);
        assertTrue(events.get(last - 1) instanceof LfyMaster.DownloadEventUnzipping);
        assertTrue(new File(((LfyMaster.DownloadEventFinish) events.get(last)).filePath, "locations.plist").isFile());
        assertTrue(downloads.isDownloadedItem(guide));
        // Only the English locale was downloaded, so the Dutch one counts as not downloaded.
        assertFalse(downloads.isDownloadedItem(guide, guide.getLocale("nl")));
        assertTrue(downloads.getCachedGuideSize(guide) > 0);
        // With a single guide cached, the total equals that guide's size.
        assertEquals(downloads.getCachedGuideSize(guide), downloads.getAllCachedGuideSize());
        assertEquals(Collections.singletonList(guide), catalog.loadToursFromFile(LfyResource.getDownloadedToursFile()));
        SdkTestSupport.await(() -> cacheChanges.size() == 1);

        downloads.removeCacheForGuide(guide);
        SdkTestSupport.await(() -> cacheChanges.size() == 2);
        assertFalse(downloads.isDownloadedItem(guide));
        assertEquals(0, downloads.getAllCachedGuideSize());
        // Removing the only guide makes loadToursFromFile return null, not an empty list.
        assertNull(catalog.loadToursFromFile(LfyResource.getDownloadedToursFile()));

        // the paid tour has no package on the server
        LfyCatalogItem paid = catalog.findGuideById("104");
        events = SdkTestSupport.get(downloads.downloadItem(paid, paid.getLocale("en"), null, null).toList());
        LfyMaster.DownloadEventError error = (LfyMaster.DownloadEventError) events.get(events.size() - 1);
        // The error inside the last event carries the HTTP status code.
        assertEquals(404, ((InvalidResponseCodeException) error.error).getCode());
        assertFalse(downloads.isDownloadedItem(paid));
    }
}
