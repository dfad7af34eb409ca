/*
 * A lazily created singleton over one private preferences file. Each getter reads a key with the
 * caller's default, and each put writes one key through its own editor with apply.
 */
package com.melsavio.texteditor.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The editor's own settings, kept in one SharedPreferences file. The first caller's application
 * context is kept, so any context may be passed, from any thread.
 */
public class SPHelper {

    private static final String SP_NAME = "melsavio_text_editor";

    private static SPHelper sInstance = null;
    private SharedPreferences mSp;

    /**
     * Synchronized, so two threads calling first at once share one instance; the context of any
     * later call is ignored.
     */
    public static synchronized SPHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SPHelper(context);
        }
        return sInstance;
    }

    private SPHelper(Context context) {
        // Taking the application context means the singleton does not hold on to the activity it
        // was first called with.
        mSp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply returns before the disk write ends, yet a read right after already sees the new
        // value.
        mSp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return mSp.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mSp.edit().putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    /**
     * Reading a key stored under another type throws ClassCastException instead of returning
     * defValue.
     */
    public float getFloat(String key, float defValue) {
        return mSp.getFloat(key, defValue);
    }

    public void putFloat(String key, float value) {
        mSp.edit().putFloat(key, value).apply();
    }
}
