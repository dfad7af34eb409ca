/*
 * Rebuilds a full APK from the installed app and a downloaded delta patch, using the native patch
 * function from the "appupdate" library. The patch file and the installed APK are each checked
 * against the MD5 values in DeltaUpdateInfo before patching. A failed check, an empty source path
 * or a non-zero native result yields null.
 */
package com.melsavio.appupdate;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class Patcher {

    static {
        System.loadLibrary("appupdate");
    }

    public static File generateUpdateApkFileFromCurrentAppAndPatch(Context context, DeltaUpdateInfo dui, File patchFile) {
        // verify patch file
        if (!Utils.checkFileMd5(patchFile, dui.mMd5)) {
            Log.d(CZAppUpdateManager.TAG, "MD5 mismatch for patch file!!");
            return null;
        }

        // get old/base apk file
        String oldApkPath = Utils.getSourceApkPath(context, context.getPackageName());
        if (TextUtils.isEmpty(oldApkPath)) {
            return null;
        }
        Log.d(CZAppUpdateManager.TAG, "Old Apk File Path: " + oldApkPath);

        // verify base apk file
        if (!Utils.checkFileMd5(new File(oldApkPath), dui.mBaseMd5)) {
            Log.d(CZAppUpdateManager.TAG, "MD5 mismatch for base apk file!!");
            return null;
        }

        // generate new apk file and patch it
        String patchPath = patchFile.getAbsolutePath();
        // The output sits beside the patch, so a path ending in update.patch becomes update.apk.
        String newApkPath = patchPath.replace(".patch", ".apk");
        File newApkFile = new File(newApkPath);
        // A leftover file from an earlier attempt is removed so the native patch writes a fresh
        // one.
        if (newApkFile.exists()) {
            newApkFile.delete();
        }

        int ret = patch(oldApkPath, newApkPath, patchPath);
        Log.d(CZAppUpdateManager.TAG, "Patching ret: " + ret);
        // Zero is the only result treated as success.
        if (ret != 0) {
            return null;
        }

        return newApkFile;
    }

    public static native int patch(String oldFilePath, String newFilePath, String patchFilePath);
}
