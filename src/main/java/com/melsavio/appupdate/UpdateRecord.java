/*
 * Describes one update download: a download reference, whether it is a delta, its start time, the
 * package details and the target version code. The record round-trips through JSON, and fromFile
 * reads a saved record back, returning null on any failure. The "is_delta" flag decides whether
 * "update_info" is parsed as DeltaUpdateInfo or BaseUpdateInfo. toJsonObject must therefore write
 * a matching update_info for the record to load again.
 */
package com.melsavio.appupdate;

import android.util.Log;

import com.melsavio.utils.basic.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRecord {

    private static final String TAG = UpdateRecord.class.getSimpleName();

    public final long mDownloadRef;

    public final boolean mIsDelta;

    public final long mStartTime;

    public final BaseUpdateInfo mUpdateInfo;

    public final int mVersionCode;

    public static UpdateRecord fromFile(File file) {
        if (file != null) {
            try {
                String content = FileUtils.readFileContentAsString(file);
                return fromJsonObject(new JSONObject(content));
            } catch (Exception e) {
                Log.e(TAG, "Error loading from file: " + file.getAbsolutePath(), e);
            }
        }
        return null;
    }

    public static UpdateRecord fromJsonObject(JSONObject jo) throws JSONException {
        long downloadRef = jo.getLong("download_ref");
        boolean isDelta = jo.getBoolean("is_delta");
        long startTime = jo.getLong("start_time");
        JSONObject joUpdateInfo = jo.getJSONObject("update_info");
        BaseUpdateInfo updateInfo;
        // A delta record needs "base_md5" inside update_info; without it DeltaUpdateInfo throws
        // and the whole record fails to load.
        if (isDelta) {
            updateInfo = DeltaUpdateInfo.fromJsonObject(joUpdateInfo);
        } else {
            updateInfo = BaseUpdateInfo.fromJsonObject(joUpdateInfo);
        }
        int versionCode = jo.getInt("version_code");

        return new UpdateRecord(downloadRef, isDelta, startTime, updateInfo, versionCode);
    }

    public UpdateRecord(long downloadRef, boolean isDelta, long startTime, BaseUpdateInfo updateInfo, int versionCode) {
        mDownloadRef = downloadRef;
        mIsDelta = isDelta;
        mStartTime = startTime;
        mUpdateInfo = updateInfo;
        mVersionCode = versionCode;
    }

    public JSONObject toJsonObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("download_ref", mDownloadRef);
            jo.put("is_delta", mIsDelta);
            jo.put("start_time", mStartTime);
            // Virtual dispatch writes base_md5 when mUpdateInfo is a DeltaUpdateInfo, which the
            // is_delta flag relies on when the record is read back.
            jo.put("update_info", mUpdateInfo.toJsonObject());
            jo.put("version_code", mVersionCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error to Json Object:", e);
            jo = null;
        }
        return jo;
    }
}
