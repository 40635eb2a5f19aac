/*
 * Exercises the announcement manager on a master whose catalog is already loaded. The first
 * checkUpdate downloads blog pages and one unread notification, and the page returned depends on
 * the default locale, falling back to index.html. A second checkUpdate with the same revisions
 * unpacks nothing again and keeps the read flag. Each await counts emissions of observeUpdates, so
 * one emission per checkUpdate is expected.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.model.AppNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

    @Test
    public void blogsFollowTheirRevisionsAndNotificationsKeepTheirReadState() {
        LfyMaster master = SdkTestSupport.initMasterWithCatalog();
        LfyMaster.LfyAnnouncementManager announcements = master.getAnnouncementManager();
        List<Object> updates = new ArrayList<>();
        // The awaits below wait for a count of these emissions; they do not inspect what is
        // emitted.
        announcements.observeUpdates().subscribe(updates::add);

        announcements.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 1);
        File page = announcements.getAnnouncementFile(0);
        assertEquals("en.html", page.getName());
        assertTrue(page.isFile());
        // Changing the locale changes the file getAnnouncementFile returns without another
        // checkUpdate.
        master.setDefaultLocale("nl");
        assertTrue(announcements.getAnnouncementFile(0).getPath().endsWith("blog/nl.html"));
        // the news blog of the menus has no Dutch page
        assertTrue(announcements.getAnnouncementFile(7).getPath().endsWith("blogs_7/index.html"));
        assertTrue(announcements.getAnnouncementFile(7).isFile());
        List<AppNotification> notifications = announcements.getNotifications();
        assertEquals(1, notifications.size());
        assertFalse(notifications.get(0).getRead());
        // This only marks the notification read locally, and the second check must carry that flag
        // over to the refetched notification with the same id.
        announcements.notificationRead();

        // same revisions: no archive is fetched again; the refetched notification stays read
        assertTrue(page.delete());
        announcements.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 2);
        // The deleted page stays gone, which shows that no archive was unpacked again.
        assertFalse(page.exists());
        assertEquals(1, announcements.getNotifications().get(0).getId());
        assertTrue(announcements.getNotifications().get(0).getRead());
    }
}
