/*
 * Extends the package details with mBaseMd5, the checksum of the installed APK that a patch must
 * be applied to, and adds "base_md5" to the JSON form.
 */
package com.melsavio.appupdate;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaUpdateInfo extends BaseUpdateInfo {
    public final String mBaseMd5;

    /**
     * Reads the same required keys as BaseUpdateInfo plus "base_md5"; any missing key throws
     * JSONException.
     */
    public static DeltaUpdateInfo fromJsonObject(JSONObject jo) throws JSONException {
        String md5 = jo.getString("md5");
        String baseMd5 = jo.getString("base_md5");
        long size = jo.getLong("size");
        String url = jo.getString("url");
        return new DeltaUpdateInfo(md5, baseMd5, size, url);
    }

    public DeltaUpdateInfo(String md5, String baseMd5, long size, String url) {
        super(md5, size, url);
        mBaseMd5 = baseMd5;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jo = super.toJsonObject();
        // A null from the parent means its serialization already failed, so the null is passed on
        // unchanged.
        if (jo != null) {
            try {
                jo.put("base_md5", mBaseMd5);
            } catch (JSONException e) {
                Log.e(CZAppUpdateManager.TAG, "Error to Json Object:", e);
                jo = null;
            }
        }
        return jo;
    }
}
