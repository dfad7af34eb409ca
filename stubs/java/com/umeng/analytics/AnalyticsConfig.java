package com.umeng.analytics;

import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK, which no registry serves and which is not rebuilt: the
 * setting only goes to the log.
 */
public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
        Log.d("AnalyticsConfig", "enableEncrypt " + enable);
    }
}
