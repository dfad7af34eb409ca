/*
 * Holds the checksum, byte size and download URL of one update package, and converts it to and
 * from JSON under the keys "md5", "size" and "url".
 */
package com.melsavio.appupdate;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUpdateInfo {

    public final String mMd5;

    public final long mSize;

    public final String mUrl;

    /**
     * All three keys are required; a missing or wrongly typed one makes getString or getLong throw
     * JSONException.
     */
    public static BaseUpdateInfo fromJsonObject(JSONObject jo) throws JSONException {
        String md5 = jo.getString("md5");
        long size = jo.getLong("size");
        String url = jo.getString("url");

        return new BaseUpdateInfo(md5, size, url);
    }

    public BaseUpdateInfo(String md5, long size, String url) {
        mMd5 = md5;
        mSize = size;
        mUrl = url;
    }

    public JSONObject toJsonObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("md5", mMd5);
            jo.put("size", mSize);
            jo.put("url", mUrl);
        } catch (JSONException e) {
            Log.e(CZAppUpdateManager.TAG, "Error to Json Object:", e);
            // On failure the caller gets null, never a partly filled object.
            jo = null;
        }
        return jo;
    }
}
