package com.melsavio.updateconfig;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the maker's update/config SDK, which no registry serves: one shared worker thread
 * with a Looper, started on first use.
 */
public class BackgroundThread {
    private static Handler sHandler;

    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("BackgroundThread");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }
}
