package com.cynovik.sdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Sets up LfyMaster the way GuideApp does, against the CMS stand-in, and waits for background work.
 */
public final class SdkTestSupport {

    public static final String APP_KEY = "YOUR_APP_KEY";

    private SdkTestSupport() {
    }

    public static LfyMaster initMaster() {
        LfyMaster master = LfyMaster.getInstance();
        master.initWithAppKey(RuntimeEnvironment.getApplication(), APP_KEY);
        master.setServerPath(System.getProperty("cms.server", "http://127.0.0.1:18080"));
        master.setDefaultLocale("en");
        return master;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
