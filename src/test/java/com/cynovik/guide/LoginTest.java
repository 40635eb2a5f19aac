/*
 * Follows the login from the main screen: two clicks on Log out in the menu reach the login
 * screen, whose web view loads the login page of the server named by the cms.server property. The
 * web view client lets the form address load but takes over the redirect target the server answers
 * with. The app then stores the user id and email from that address, writes false to human_guide
 * and returns to the main screen.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The web login, reached from the menu's login item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = AppDriver.UpNavigation.class)
public class LoginTest {

    @Test
    public void loginResultIsStoredInSettings() throws Exception {
        String server = System.getProperty("cms.server");
        Settings.getInstance().setUserId("old-user");
        AppDriver app = AppDriver.launch();
        app.idleUntil(() -> app.find("Garden Highlights Walk") != null);
        app.click("btn_menu");
        app.click("Log out");
        app.click("Log out");
        assertTrue(app.current() instanceof LoginActivity);
        WebView web = (WebView) AppDriver.find(app.screen(), v -> v instanceof WebView);
        assertEquals(server + "/game/login/?lang=en", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The form's own address is no login result: the web view loads it.
        String form = server + "/game/do_login/?name=Ann&email=ann%40example.org";
        // false means the web view loads the address itself and the login screen stays current.
        assertFalse(client.shouldOverrideUrlLoading(web, form));
        assertTrue(app.current() instanceof LoginActivity);

        // The CMS answers the sent form with a redirect to the login result, which the web view hands to the app.
        HttpURLConnection connection = (HttpURLConnection) new URL(form).openConnection();
        // Redirects are not followed, so the Location header of the answer holds the result
        // address instead of it being loaded.
        connection.setInstanceFollowRedirects(false);
        String result = connection.getHeaderField("Location");
        // true means the app took the address over from the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, result));
        app.idle(500);

        assertEquals(Uri.parse(result).getQueryParameter("user_id"), Settings.getInstance().getUserId());
        assertNotEquals("old-user", Settings.getInstance().getUserId());
        // The %40 of the form's email arrives decoded.
        assertEquals("ann@example.org", Settings.getInstance().getEmail());
        // With true as the default, this passes only if the app wrote false.
        assertFalse(app.current().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("human_guide", true));
        assertTrue(app.current() instanceof MainActivity);
    }
}
