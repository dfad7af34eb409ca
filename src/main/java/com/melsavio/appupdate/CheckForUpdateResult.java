/*
 * Parses the answer to an update check into the new version's name, code and change log, a full
 * package and an optional delta package. The input is either a saved file or a JSONObject.
 * fromFile reads the file text and hands it to fromJsonObject, turning any failure into null.
 * fromJsonObject builds the nested package details through BaseUpdateInfo and DeltaUpdateInfo.
 */
package com.melsavio.appupdate;

import android.util.Log;

import com.melsavio.utils.basic.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckForUpdateResult {

    private static final String TAG = CheckForUpdateResult.class.getSimpleName();

    public final String mVersionName;

    public final int mVersionCode;

    public final String mChangeLogs;

    public final BaseUpdateInfo mFullUpdateInfo;

    public final DeltaUpdateInfo mDeltaUpdateInfo;

    public static CheckForUpdateResult fromFile(File file) {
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

    public static CheckForUpdateResult fromJsonObject(JSONObject jo) throws JSONException {
        String versionName = jo.getString("version");
        int versionCode = jo.getInt("version_code");
        String changeLogs = jo.getString("changelogs");

        // "full" is required, so a response without it fails the whole parse with JSONException.
        BaseUpdateInfo fullUpdateInfo = BaseUpdateInfo.fromJsonObject(jo.getJSONObject("full"));

        DeltaUpdateInfo deltaUpdateInfo;
        // optJSONObject gives null when "delta" is absent or not an object, which leaves
        // mDeltaUpdateInfo null; callers must check it before offering a delta update.
        JSONObject deltaUpdateJsonObject = jo.optJSONObject("delta");
        if (deltaUpdateJsonObject != null) {
            deltaUpdateInfo = DeltaUpdateInfo.fromJsonObject(deltaUpdateJsonObject);
        } else {
            deltaUpdateInfo = null;
        }

        return new CheckForUpdateResult(versionName, versionCode, changeLogs, fullUpdateInfo, deltaUpdateInfo);
    }

    public CheckForUpdateResult(String versionName, int versionCode, String changeLogs, BaseUpdateInfo fullUpdateInfo, DeltaUpdateInfo deltaUpdateInfo) {
        mVersionName = versionName;
        mVersionCode = versionCode;
        mChangeLogs = changeLogs;
        mFullUpdateInfo = fullUpdateInfo;
        mDeltaUpdateInfo = deltaUpdateInfo;
    }

}
