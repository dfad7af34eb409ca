package com.melsavio.feedbacklib.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Forwards a click to onNoDoubleClick unless it comes within MIN_CLICK_DELAY_TIME of the last one
 * forwarded.
 */
public abstract class NoDoubleClickListenner implements View.OnClickListener {
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
