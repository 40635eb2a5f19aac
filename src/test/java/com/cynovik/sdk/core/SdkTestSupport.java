package com.cynovik.sdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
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

    /** initMaster, then the first catalog download. */
    public static LfyMaster initMasterWithCatalog() {
        LfyMaster master = initMaster();
        AtomicInteger updates = new AtomicInteger();
        Disposable subscription = master.getCatalogManager().observeUpdates().subscribe(m -> updates.incrementAndGet());
        master.getCatalogManager().checkUpdate();
        await(() -> updates.get() > 0);
        subscription.dispose();
        return master;
    }

    /** Subscribes and runs the main looper until the Single ends: its value, or its error. */
    public static Object outcome(Single<?> single) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        single.subscribe(outcome::set, outcome::set);
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Single<T> single) {
        Object outcome = outcome(single);
        if (outcome instanceof Throwable) {
            throw new AssertionError(outcome);
        }
        return (T) outcome;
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
