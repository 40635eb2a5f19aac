package com.cynovik.guide;

import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): launches it as the launcher does, prints what the first screen shows and writes
 * a screenshot, then plays the user steps (printing a toast that a step shows) of the file named by -Dsteps, one a line:
 * "click ID-or-text", "type ID text", "swipe", "scroll", "allow" or "deny" (a permission request), "back",
 * "wait MILLIS", "screenshot FILE".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.UpNavigation.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("out", "target/screens"));
        out.mkdirs();
        AppDriver app = AppDriver.launch();
        show(app, new File(out, "start.png"));
        String steps = System.getProperty("steps");
        if (steps == null || steps.isEmpty()) {
            return;
        }
        Toast shown = ShadowToast.getLatestToast();
        for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
            String[] step = line.trim().split(" ", 3);
            System.out.println("> " + line.trim());
            switch (step[0]) {
                case "click": app.click(line.trim().substring(6)); break;
                case "type": app.type(step[1], step.length > 2 ? step[2] : ""); break;
                case "swipe": app.swipe(); break;
                case "scroll": app.scroll(); break;
                case "allow": app.answerPermissions(true); break;
                case "deny": app.answerPermissions(false); break;
                case "back": app.back(); break;
                case "wait": app.idle(Long.parseLong(step[1])); break;
                case "screenshot": show(app, new File(out, step[1])); break;
                default: break;
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != shown) {
                shown = toast;
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        show(app, new File(out, "end.png"));
    }

    private static void show(AppDriver app, File screenshot) throws Exception {
        System.out.println("== " + (app.current() == null ? "(no activity)" : app.current().getClass().getName()));
        if (app.current() != null) {
            app.texts().forEach(text -> System.out.println("   " + text));
            app.screenshot(screenshot);
            System.out.println("   screenshot: " + screenshot.getAbsolutePath());
        }
    }
}
