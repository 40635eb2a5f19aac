/*
 * Covers the two ways the app starts: through the splash screen and through the onboarding pager
 * that signs a user up. The splash test launches with an invitation code, checks the image and the
 * timing of the hand-over to the main screen, and checks that a relaunch which is not the task
 * root finishes at once but still records its invitation. The onboarding test walks the pager,
 * checks name and e-mail validation, and checks the network-error dialog when no CMS answers. It
 * then checks that a screen destroyed before the server replies does not crash, that a real
 * sign-up stores a numeric user id and the e-mail, and that the next launch skips onboarding.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.MainActivity;
import com.cynovik.sdk.core.LfyMaster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start through the splash, and the onboarding pager's sign-up on the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A launcher intent for the app's own package carrying the invitation_code extra that the
     * splash screen reads.
     */
    private static Intent launcher(String invitation) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppDriver.PACKAGE).putExtra("invitation_code", invitation);
    }

    @Test
    public void splashShowsItsImageThenMainKeepsTheInvitationAndARelaunchFinishes() {
        AppDriver app = new AppDriver();
        SplashActivity splash = app.start(launcher("SEEDHUNT"), -1);
        SimpleDraweeView image = (SimpleDraweeView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(String.valueOf(image.getController()).contains("uri=res://" + AppDriver.PACKAGE + "/" + R.drawable.splash_logo + ","));
        // The splash is still up after 1.5 s but has given way after 2.5 s, which bounds its delay
        // between the two.
        app.idle(1500);
        assertTrue(app.current() instanceof SplashActivity);
        app.idle(1000);
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("com.cynovik.intent.action.MAIN", app.current().getIntent().getAction());
        assertTrue(splash.isDestroyed());
        // The invitation outlives the splash in a static field on the application class.
        assertEquals("SEEDHUNT", GuideApp.sBranchInvitation);

        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class, launcher("TULIP"));
        // Not being the task root marks this launch as a relaunch into a running task.
        shadowOf(again.get()).setIsTaskRoot(false);
        again.create();
        // A relaunch finishes during create, but the assertion below shows it still overwrites the
        // invitation first.
        assertTrue(again.get().isFinishing());
        assertEquals("TULIP", GuideApp.sBranchInvitation);
    }

    @Test
    public void onboardingRefusesBadInputShowsTheNetworkErrorAndSignsUp() {
        AppDriver app = AppDriver.launch();
        // A fresh launch with no stored user opens onboarding, whose first page shows the login
        // message.
        assertNotNull(app.find(app.current().getString(R.string.login_message)));

        app.swipe();
        app.click(app.current().getString(R.string.login_btn_gps));
        app.answerPermissions(true);
        app.idle(1000);
        // Granting location on the GPS page moves the pager on to the sign-up page, index 2.
        assertEquals(2, ((ViewPager) app.find("pager")).getCurrentItem());

        app.click("btn_continue");
        assertEquals(app.current().getString(R.string.login_toast_name_required), ShadowToast.getTextOfLatestToast());
        app.type("login_name", "Team Tulip");
        // The address has no dot in its domain, and the toast below shows it is refused as
        // invalid.
        app.type("login_email", "tulip@garden");
        app.click("btn_continue");
        assertEquals(app.current().getString(R.string.login_toast_invalid_email), ShadowToast.getTextOfLatestToast());

        app.type("login_email", "tulip@example.org");
        // The server path points at a local port with no CMS, so the sign-up call fails with the
        // network error dialog.
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");
        app.click("btn_continue");
        app.idle(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.current().getString(R.string.network_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed sign-up must leave no user id behind, or the next launch would skip onboarding.
        assertNull(Settings.getInstance().getUserId());
        app.click(app.current().getString(R.string.ok));

        LfyMaster.getInstance().setServerPath(System.getProperty("cms.server"));
        // the screen is destroyed before the server answers: the answer must not crash the app
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Any uncaught exception on the main thread is collected instead of thrown. The finally
        // block restores the previous handler even when a step fails.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            app.find("btn_continue").performClick();
            // The activity is destroyed while the request is still in flight, so the reply arrives
            // for a screen that no longer exists.
            app.destroyCurrent();
            app.idle(2000);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);

        app = AppDriver.launch();
        app.swipe();
        app.swipe();
        app.type("login_name", "Team Tulip");
        app.type("login_email", "tulip@example.org");
        app.click("btn_continue");
        app.idle(2000);
        // The CMS assigns the user id, and it must be all digits.
        assertTrue(Settings.getInstance().getUserId().matches("\\d+"));
        assertEquals("tulip@example.org", Settings.getInstance().getEmail());
        assertNotNull(app.find("Garden Highlights Walk"));

        app.back();
        // After backing out, a relaunch must open the guide list directly because the stored user
        // id skips onboarding.
        app = AppDriver.launch();
        assertNotNull(app.find("Garden Highlights Walk"));
        assertNull(app.find(app.current().getString(R.string.login_message)));
    }
}
