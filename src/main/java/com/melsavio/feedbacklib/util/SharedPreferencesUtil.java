package com.melsavio.feedbacklib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String flags of the feedback screen, kept in their own preference file.
 */
public class SharedPreferencesUtil {
    private static final String PREF_NAME = "feedback_lib";

    private SharedPreferences mSp;

    public SharedPreferencesUtil(Context context) {
        mSp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is absent.
     */
    public String read(String key) {
        return mSp.getString(key, "");
    }

    public void save(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public void deleteAll() {
        mSp.edit().clear().apply();
    }
}
