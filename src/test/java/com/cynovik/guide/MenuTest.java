/*
 * Walks each item of the menu reached from the main list, checking the screen, toast or outside
 * intent each one gives. The walk is downloaded first so Delete downloads has content to remove,
 * announcements are awaited before their items are clicked, and a game is joined between the two
 * Scoreboard clicks so the second one finds a team.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.MenuActivity;
import com.cynovik.museum.BlogActivity;
import com.cynovik.guide.twinck.RedeemActivity;
import com.cynovik.museum.ScoreboardActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Every menu type of the catalog's menus does its action (the login item: LoginTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MenuTest {

    @Test
    public void everyMenuItemDoesItsAction() {
        Settings.getInstance().setUserId("menu-user");
        AppDriver app = AppDriver.launch();
        app.idleUntil(() -> app.find("Garden Highlights Walk") != null);
        LfyMaster master = LfyMaster.getInstance();
        LfyCatalogItem walk = master.getCatalogManager().findGuideById("101");
        app.click("Garden Highlights Walk");
        app.click("btn_action");
        // Waits until the download manager reports the walk as downloaded.
        app.idleUntil(() -> master.getDownloadManager().isDownloadedItem(walk));
        app.back();

        app.click("btn_menu");
        assertTrue(app.current() instanceof MenuActivity);

        app.click("Redeem code");
        assertTrue(app.current() instanceof RedeemActivity);
        app.back();

        // News shows announcement 7 from its local file, so the test waits until that announcement
        // is initialized.
        app.idleUntil(() -> master.getAnnouncementManager().isInitialized(7));
        app.click("News");
        assertTrue(app.current() instanceof WebViewActivity);
        File blog = master.getAnnouncementManager().getAnnouncementFile(7);
        assertTrue(blog.isFile());
        assertEquals(Uri.fromFile(blog).toString(), loadedUrl(app));
        app.back();

        // Garden news is announcement 0 and opens as a blog titled with the item's text.
        app.idleUntil(() -> master.getAnnouncementManager().isInitialized(0));
        app.click("Garden news");
        assertTrue(app.current() instanceof BlogActivity);
        assertEquals("Garden news", app.current().getTitle().toString());
        app.back();

        app.click("Opening hours");
        assertTrue(app.current() instanceof WebViewActivity);
        assertEquals("https://www.example.org/garden/opening-hours", loadedUrl(app));
        app.back();

        app.click("Scoreboard");
        // With no game joined, Scoreboard only shows a toast.
        assertEquals(app.current().getString(R.string.scoreboard_no_game), ShadowToast.getTextOfLatestToast());
        // Joined as the game's player does: the scoreboard shows its team.
        JoinGameResult joined = master.getGameManager().joinGame(102, "Team Ann", "en", "", "", false, 0, "SEEDHUNT").blockingGet();
        // The join was waited for with blockingGet, so this click finds the team whose id the
        // scoreboard URL carries.
        app.click("Scoreboard");
        assertTrue(app.current() instanceof ScoreboardActivity);
        assertEquals(master.getGameManager().getScoreboardUrl("SEEDHUNT", joined.getTeamId(), "en"), loadedUrl(app));
        app.back();

        app.click("Delete downloads");
        // A confirmation dialog states the size to delete; OK removes the walk and leaves a cached
        // size of 0.
        assertTrue(app.texts().toString().contains("Delete all downloaded content ("));
        app.click(app.current().getString(R.string.ok));
        assertFalse(master.getDownloadManager().isDownloadedItem(walk));
        assertEquals(0, master.getDownloadManager().getAllCachedGuideSize());

        app.click("Rate this app");
        Intent market = app.outside().get(app.outside().size() - 1);
        // The market intent names the app's own package.
        assertEquals(Uri.parse("market://details?id=" + AppDriver.PACKAGE), market.getData());

        app.click("Log out");
        assertEquals(app.current().getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        // Logging out clears the stored user id.
        assertNull(Settings.getInstance().getUserId());
    }

    /**
     * Reads the last URL loaded by the first web view found on the current screen.
     */
    private static String loadedUrl(AppDriver app) {
        WebView web = (WebView) AppDriver.find(app.screen(), v -> v instanceof WebView);
        return shadowOf(web).getLastLoadedUrl();
    }
}
