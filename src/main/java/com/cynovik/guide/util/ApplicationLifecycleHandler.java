/*
 * Counts resumed activities to report when the app as a whole goes to the background and comes
 * back. When the count reaches zero a delayed message is posted, and onApplicationPaused runs only
 * if no activity has resumed by then. A resume within that delay removes the message and reports
 * nothing, so moving between activities is not seen as leaving. The handler uses the looper of the
 * thread that builds this object.
 */
package com.cynovik.guide.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ApplicationLifecycleHandler.class.getSimpleName();
    private final long delay;
    /**
     * Rises on each resume and falls on each pause, so it stays balanced only if every lifecycle
     * callback reaches this object.
     */
    private int resumedActivities = 0;

    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && resumedActivities == 0) {
                onApplicationPaused();
            }
        }
    };

    public ApplicationLifecycleHandler(long delay) {
        this.delay = delay;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "onActivityResumed: " + activity);
        if (++resumedActivities == 1) {
            // Example: A pauses (count 0, message posted) and B resumes (count 1) before the
            // delay, so the message is dropped and no resume is reported.
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            } else {
                onApplicationResumed();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "onActivityPaused: " + activity);
        if (--resumedActivities == 0) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    protected abstract void onApplicationResumed();

    protected abstract void onApplicationPaused();

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
