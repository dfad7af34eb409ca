package com.melsavio.updateconfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's update/config SDK, which no registry serves: the JSON describing this
 * app and device that every request sends. Subclasses add their own keys in injectExtraData.
 */
public class CZUpdateQuery {
    private static final String TAG = "CZUpdateQuery";

    public String toJsonString(Context context) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("package", context.getPackageName());
            try {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                jo.put("version_code", pi.versionCode);
                jo.put("version_name", pi.versionName);
            } catch (Exception e) {
                jo.put("version_code", 0);
                jo.put("version_name", "");
            }
            Locale locale = Locale.getDefault();
            jo.put("lang", locale.getLanguage() + "_" + locale.getCountry());
            jo.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            jo.put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Log.e(TAG, "Error building query", e);
        }
        injectExtraData(jo);
        return jo.toString();
    }

    /**
     * Called last by toJsonString, to add or replace keys.
     */
    protected void injectExtraData(JSONObject jsonObj) {
    }
}
