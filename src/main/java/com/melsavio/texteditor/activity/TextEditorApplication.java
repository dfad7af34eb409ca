package com.melsavio.texteditor.activity;

import android.content.Context;

import com.melsavio.feedbacklib.CZFeedbackApplication;

public class TextEditorApplication extends CZFeedbackApplication {

    private static TextEditorApplication sInstance;

    /**
     * Set as soon as the base context is attached, before onCreate and before any class such as
     * ProxySdcardFile reads it while loading.
     */
    public static TextEditorApplication getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }
}
