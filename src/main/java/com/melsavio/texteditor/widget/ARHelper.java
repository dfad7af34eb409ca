package com.melsavio.texteditor.widget;

import android.content.Context;

import com.melsavio.texteditor.BuildConfig;

public class ARHelper {

    /**
     * The editor runs only under this build's own package. Any other running package throws.
     */
    public static void checkPackageValidaty(Context context) {
        if (!BuildConfig.APPLICATION_ID.equals(context.getPackageName())) {
            throw new RuntimeException("Invalid package: " + context.getPackageName());
        }
    }
}
