/*
 * Holds two update settings, the check interval in hours and whether delta updates are allowed,
 * and keeps them in the app's default SharedPreferences. The constructor loads both values once.
 * Each setter updates the in-memory field and writes it back with commit, so instances created
 * later see the new value. Getters return only the cached fields and never reread the preferences.
 */
package com.melsavio.appupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UpdateConfig {
    private static final int DEFAULT_UPDATE_INTERVAL = 24;

    private static final String PREF_KEY_UPDATE_INTERVAL = "app_update_update_interval";

    private static final String PREF_KEY_DELTA_UPDATE_ALLOWED = "app_update_delta_update_allowed";

    private int mUpdateIntervalInHours = DEFAULT_UPDATE_INTERVAL;

    private boolean mDeltaUpdateAllowed = true;

    private Context mAppContext;

    /**
     * Package-private constructor; it stores the application context, not the one passed in.
     */
    UpdateConfig(Context context) {
        mAppContext = context.getApplicationContext();

        mUpdateIntervalInHours = readUpdateIntervalFromSharedPref();

        mDeltaUpdateAllowed = readDeltaUpdateAllowedFromSharedPref();
    }

    public int getUpdateIntervalInHours() {
        return mUpdateIntervalInHours;
    }

    public long getUpdateIntervalInMilliseconds() {
        // The 3600L literal makes the product a long before it can overflow int; the default of 24
        // hours gives 24 × 3600 × 1000 = 86,400,000 ms.
        return mUpdateIntervalInHours * 3600L * 1000;
    }

    /**
     * Hours are not validated; zero or negative values are cached and stored as given.
     */
    public void setUpdateIntervalInHours(int hours) {
        mUpdateIntervalInHours = hours;
        saveUpdateIntervalToSharedPref(hours);
    }

    public boolean isDeltaUpdateAllowed() {
        return mDeltaUpdateAllowed;
    }

    public void setDeltaUpdateAllowed(boolean allowed) {
        mDeltaUpdateAllowed = allowed;
        saveDeltaUpdateAllowedToSharedPref(allowed);
    }

    private int readUpdateIntervalFromSharedPref() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        return sp.getInt(PREF_KEY_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
    }

    private void saveUpdateIntervalToSharedPref(int hours) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // commit writes synchronously and blocks the calling thread until the preference file is
        // written.
        sp.edit().putInt(PREF_KEY_UPDATE_INTERVAL, hours).commit();
    }

    private boolean readDeltaUpdateAllowedFromSharedPref() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // With no stored value, delta updates default to allowed, matching the field's initial
        // value.
        return sp.getBoolean(PREF_KEY_DELTA_UPDATE_ALLOWED, true);
    }

    private void saveDeltaUpdateAllowedToSharedPref(boolean allowed) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        sp.edit().putBoolean(PREF_KEY_DELTA_UPDATE_ALLOWED, allowed).commit();
    }

}
