package com.cynovik.museum.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A hidden admin gesture: onClickConfirmed runs on the fifth click in a row, each click coming
 * within a second of the one before.
 */
public abstract class AdminClickListener implements View.OnClickListener {

    private static final int CONFIRM_CLICKS = 5;
    private static final long MAX_CLICK_INTERVAL_MILLIS = 1000;

    private int mClicks;
    private long mLastClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        mClicks = now - mLastClickTime <= MAX_CLICK_INTERVAL_MILLIS ? mClicks + 1 : 1;
        mLastClickTime = now;
        if (mClicks >= CONFIRM_CLICKS) {
            mClicks = 0;
            onClickConfirmed(v);
        }
    }

    protected abstract void onClickConfirmed(View v);
}
