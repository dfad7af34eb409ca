/*
 * Checks a remote endpoint for a newer build of the host app, then downloads, verifies, optionally
 * patches and installs it. A call to checkForUpdate on the main thread either starts a network
 * query on BackgroundThread or resumes a download left from earlier. The query result is posted
 * back to the main-thread handler, which notifies the client callback or opens
 * NewUpdateDetectedActivity. That activity's answer comes back through
 * handleUserChoiceForThisUpdate, which enqueues a DownloadManager job; a completion receiver then
 * checks the MD5, applies a delta patch if needed and opens the system installer. State is shared
 * between steps through shared preferences, JSON record files in the app's files directory and the
 * mDownloadReference and mUpdateInProcess fields.
 */
package com.melsavio.appupdate;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melsavio.updateconfig.BackgroundThread;
import com.melsavio.updateconfig.CZUpdateHelper;
import com.melsavio.updateconfig.CZUpdateQuery;
import com.melsavio.updateconfig.ReturnParams;
import com.melsavio.updateconfig.UploadParams;
import com.melsavio.utils.basic.FileUtils;
import com.melsavio.utils.net.DataConnectionManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CZAppUpdateManager {

    public static final String TAG = CZAppUpdateManager.class.getSimpleName();

    public static final boolean DEBUG = true;

    public static final boolean TEST_ENVIRONMENT = false;

    /**
     * Holds the raw JSON of the latest check, written by handleReturnData and read back when the
     * user answers in NewUpdateDetectedActivity.
     */
    private static final String UPDATE_CHECK_FOR_UPDATE_RESULT_FILE_NAME = "app_update_check_for_update_result.dat";

    /**
     * Wall-clock millis of the last handled check response, compared by checkUpdateInterval
     * against the configured interval.
     */
    private static final String PREF_KEY_LAST_UPDATE_TIME = "app_update_last_update_time";

    /**
     * Version code the user chose to skip permanently; a non-forced check that returns this code
     * reports an error instead of offering it.
     */
    private static final String PREF_KEY_IGNORED_VERSION_CODE = "app_update_ignored_version_code";

    /**
     * Version code whose patch could not be applied; shouldUseDeltaUpdate falls back to the full
     * APK for that code.
     */
    private static final String PREF_KEY_DELTA_UPDATE_FAILED_VERSION_CODE = "app_update_delta_update_failed_version_code";

    private static final String UPDATE_FILE_DIR = ".chaozhuoappupdate";

    /**
     * Record of the download in progress (DownloadManager id, delta flag, update info, version
     * code); after completion it is renamed to the last-record file.
     */
    private static final String UPDATE_RECORD_FILE_NAME = "app_update_update_record.dat";

    /**
     * Record of the most recently finished download, used to decide whether an already present
     * file can be installed without downloading again.
     */
    private static final String LAST_UPDATE_RECORD_FILE_NAME = "app_update_last_update_record.dat";

    /**
     * Error codes are handed to CheckForUpdateResultHandler.onError as its first argument.
     */
    public static final int ERROR_CODE_UPDATE_NO_NETWORK = 1;

    public static final int ERROR_CODE_UPDATE_FAILED_TO_HANDLE_RET_DATA = 2;

    public static final int ERROR_CODE_UPDATE_VERSION_IGNORED_BY_USER = 3;

    /**
     * Message kinds for mCheckForUpdateResultHandler; the background check posts them so that
     * callbacks and activity starts run on the main thread.
     */
    private static final int MSG_CHECK_FOR_UPDATE_SUCCEEDED = 1;
    private static final int MSG_CHECK_FOR_UPDATE_ALREADY_UP_TO_DATE = 2;
    private static final int MSG_CHECK_FOR_UPDATE_FAILED = 3;
    private static final int MSG_CHECK_FOR_UPDATE_START_UPDATE_ACTIVITY = 4;
    private static final int MSG_CHECK_FOR_UPDATE_HANDLE_BY_CLIENT = 5;

    private static final String API = "/v1/app/updates";

    private static CZAppUpdateManager sInstance = null;

    private static Object sLock = new Object();
    /**
     * Shared by showPatchingNotification and dismissPatchingNotification so that the cancel
     * removes the same notification.
     */
    static final int NOTIFICATION_ID_PATCHING = -10001;

    /**
     * True from the moment startUpdate claims the check until the main-thread handler resolves it;
     * checkForUpdate returns early while it is set.
     */
    private final AtomicBoolean mUpdateInProcess = new AtomicBoolean(false);

    private final Context mAppContext;
    private final UpdateConfig mConfig;

    private CheckForUpdateResultHandler mResultHandler;

    /**
     * Set from forceCheck; a forced check offers even a version the user chose to ignore.
     */
    private boolean mForceUpdate = false;

    /**
     * DownloadManager id of the current job, or -1 when none is tracked; checkUnfinishedUpdate
     * only restores it from disk while it is negative.
     */
    private long mDownloadReference = -1;

    /**
     * Non-null only while a completion receiver is registered on the application context.
     */
    private BroadcastReceiver mDownloadReceiver;

    /**
     * Lazily creates the single instance on the first call; later calls ignore their context
     * argument and return the same object.
     */
    public static CZAppUpdateManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new CZAppUpdateManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Builds the local path for a download from the app label, version name and code; for example
     * label "Foo", version 2.1, code 21 and a delta update give
     * Downloads/.chaozhuoappupdate/Foo/Foo_delta_update_vn_2.1_vc_21.patch, and a full update
     * gives Foo_update_vn_2.1_vc_21.apk.
     */
    public static File getUpdateFile(Context appContext, CheckForUpdateResult cfur, boolean isDelta) {
        CharSequence appName = appContext.getApplicationInfo().loadLabel(
                appContext.getPackageManager());

        StringBuilder sb = new StringBuilder(appName);
        if (isDelta) {
            sb.append("_delta");
        }
        sb.append("_update_vn_").append(cfur.mVersionName)
                .append("_vc_").append(cfur.mVersionCode);

        if (isDelta) {
            sb.append(".patch");
        } else {
            sb.append(".apk");
        }

        String dirPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + UPDATE_FILE_DIR;

        File dir = new File(dirPath, appName.toString());
        // Creates the per-app folder on demand so that DownloadManager has an existing destination
        // directory.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, sb.toString());
    }

    private static String getCheckForUpdateResultFilePath(Context appContext) {
        return appContext.getFilesDir() + File.separator + UPDATE_CHECK_FOR_UPDATE_RESULT_FILE_NAME;
    }

    private static String getUpdateRecordFilePath(Context appContext) {
        return appContext.getFilesDir() + File.separator + UPDATE_RECORD_FILE_NAME;
    }

    public static File getLastUpdateRecordFilePath(Context appContext) {
        return new File(appContext.getFilesDir() + File.separator + LAST_UPDATE_RECORD_FILE_NAME);
    }

    /**
     * Keeps only the application context, so the singleton does not retain an activity.
     */
    private CZAppUpdateManager(Context context) {
        mAppContext = context.getApplicationContext();
        mConfig = new UpdateConfig(context);
    }

    public UpdateConfig getConfig() {
        return mConfig;
    }

    /**
     * The handler is read from the main-thread message handler, so it is assigned only on the main
     * thread as well.
     */
    public void setResultHandler(CheckForUpdateResultHandler resultHandler) {
        checkMainThread();

        mResultHandler = resultHandler;
    }

    /**
     * Must be called on the main thread. When the interval has expired or forceCheck is true, it
     * clears any tracked download and starts a fresh query; otherwise it only tries to resume an
     * unfinished download.
     */
    public void checkForUpdate(boolean forceCheck) {
        Log.d(TAG, "[checkForUpdate]: Enter... forceCheck: " + forceCheck);

        checkMainThread();
        if (mUpdateInProcess.get()) {
            Log.d(TAG, "[checkForUpdate]: Update already in process...");
            return;
        }

        boolean lastCheckExpired = checkUpdateInterval();
        if (lastCheckExpired || forceCheck) {
            if (!DataConnectionManager.isConnected(mAppContext)) {
                Log.d(TAG, "[checkForUpdate]: Network disconnected...");

                // The final false leaves mUpdateInProcess and mForceUpdate unchanged, which is
                // correct here because neither was set on this path.
                mCheckForUpdateResultHandler.obtainMessage(MSG_CHECK_FOR_UPDATE_FAILED,
                        ERROR_CODE_UPDATE_NO_NETWORK,
                        R.string.app_update_tip_error_no_network,
                        false).sendToTarget();
            } else {
                // Drops the stale in-progress record and receiver so that a new check does not
                // pick up an earlier download's state.
                new File(getUpdateRecordFilePath(mAppContext)).delete();
                mDownloadReference = -1;
                if (mDownloadReceiver != null) {
                    stopMonitoringDownloadFinished();
                }

                Log.d(TAG, "[checkForUpdate]: Start update...");
                mForceUpdate = forceCheck;
                startUpdate();
            }
        } else {
            checkUnfinishedUpdate();
        }
    }

    /**
     * Resumes a download recorded on disk from an earlier run when nothing is tracked in memory.
     * It returns true if it either handled a completed file or re-armed the completion receiver,
     * and false if there was nothing to resume or the job had failed or was unknown to
     * DownloadManager.
     */
    private boolean checkUnfinishedUpdate() {
        File updateRecordFile = new File(getUpdateRecordFilePath(mAppContext));
        if (updateRecordFile.exists() && mDownloadReference < 0L && mDownloadReceiver == null) {
            UpdateRecord ur = UpdateRecord.fromFile(updateRecordFile);
            mDownloadReference = ur.mDownloadRef;

            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();

            myDownloadQuery.setFilterById(mDownloadReference);
            DownloadManager dm = (DownloadManager) mAppContext.getSystemService(Context.DOWNLOAD_SERVICE);

            Cursor myDownload = dm.query(myDownloadQuery);
            if (myDownload != null && myDownload.moveToFirst()) {
                int statusIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = myDownload.getInt(statusIdx);
                myDownload.close();

                // Status is tested bitwise against PENDING (1), RUNNING (2) and PAUSED (4); for
                // example RUNNING gives 2 & 2 = 2 and is monitored again, while FAILED (16)
                // matches none of them and falls through to false.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    handleDownloadFinished();
                    return true;
                } else if (((status & DownloadManager.STATUS_PAUSED)
                        | (status & DownloadManager.STATUS_PENDING)
                        | (status & DownloadManager.STATUS_RUNNING)) != 0) {
                    Log.d(TAG, "Unfinished download job, status: " + (status & 7));
                    startMonitoringDownloadFinished();
                    return true;
                }
            } else if (myDownload != null) {
                myDownload.close();
            }
        }

        return false;
    }

    /**
     * Returns true when no check has been recorded, when the clock reads earlier than the stored
     * time, or when more than the configured interval has passed. For example, with a 24-hour
     * interval and a last check one hour ago, it returns false.
     */
    private boolean checkUpdateInterval() {
        boolean expired = true;

        long lastUpdateTime = PreferenceManager
                .getDefaultSharedPreferences(mAppContext)
                .getLong(PREF_KEY_LAST_UPDATE_TIME, -1L);

        if (lastUpdateTime < 0L) {
            if (DEBUG)
                Log.d(TAG, "[checkUpdateInterval]: Never updated...");
        } else {
            long now = System.currentTimeMillis();

            if (DEBUG)
                Log.d(TAG, "[checkUpdateInterval]: Time interval: " + ((now - lastUpdateTime) / 1000));

            if (now >= lastUpdateTime && (now - lastUpdateTime) <= mConfig.getUpdateIntervalInMilliseconds()) {
                expired = false;
            }
        }

        return expired;
    }

    /**
     * The compareAndSet lets only one query run at a time; a second call while the flag is set
     * posts nothing. The flag is cleared later by the main-thread handler.
     */
    private void startUpdate() {
        if (mUpdateInProcess.compareAndSet(false, true)) {
            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    CZUpdateQuery query = new CZUpdateQuery();
                    Log.d(TAG, "[startUpdate]: request data - "
                            + query.toJsonString(mAppContext));

                    UploadParams uploadParams = new UploadParams();
                    uploadParams.mAPI = API;
                    // The request body is the JSON from CZUpdateQuery as bytes in the platform
                    // default charset.
                    uploadParams.mSendData = query.toJsonString(mAppContext).getBytes();

                    ReturnParams retData = CZUpdateHelper.update(uploadParams);

                    handleReturnData(retData);
                }
            };

            BackgroundThread.getHandler().post(updateTask);
        }
    }

    /**
     * Runs on the background thread and reports only by posting messages to the main-thread
     * handler. A null response or any parse or processing exception is reported as already up to
     * date, so the in-process flag is always cleared.
     */
    private void handleReturnData(ReturnParams returnParams) {
        if (returnParams == null) {
            Log.d(TAG, "[handleReturnData]: Empty data!");

            mCheckForUpdateResultHandler.obtainMessage(MSG_CHECK_FOR_UPDATE_ALREADY_UP_TO_DATE)
                    .sendToTarget();
        } else {
            Log.d(TAG, "[handleReturnData]: " + new String(returnParams.mRetData));

            try {
                String retString = new String(returnParams.mRetData);
                JSONObject jo = new JSONObject(retString);
                // A true "update" field in the response is treated as "no newer build".
                Boolean alreadyUpToDate = jo.optBoolean("update");
                if (alreadyUpToDate) {
                    mCheckForUpdateResultHandler.obtainMessage(MSG_CHECK_FOR_UPDATE_ALREADY_UP_TO_DATE)
                            .sendToTarget();
                } else {
                    int ignoredVersionCode = PreferenceManager
                            .getDefaultSharedPreferences(mAppContext)
                            .getInt(PREF_KEY_IGNORED_VERSION_CODE, -1);

                    CheckForUpdateResult cfur = CheckForUpdateResult.fromJsonObject(jo);
                    // A skipped version is suppressed unless the check was forced; the final true
                    // makes the handler clear the in-process flag.
                    if (!mForceUpdate && cfur.mVersionCode == ignoredVersionCode) {
                        Log.d(TAG, "Version ignored by user: " + cfur.mVersionCode);

                        mCheckForUpdateResultHandler.obtainMessage(MSG_CHECK_FOR_UPDATE_FAILED,
                                ERROR_CODE_UPDATE_VERSION_IGNORED_BY_USER,
                                R.string.app_update_tip_error_version_ignored,
                                true).sendToTarget();
                    } else {

                        // The full response is saved so that handleUserChoiceForThisUpdate can
                        // rebuild the result after the activity returns.
                        FileUtils.writeTextFile(jo.toString(),
                                new File(getCheckForUpdateResultFilePath(mAppContext)));

                        Intent intent = new Intent(mAppContext, NewUpdateDetectedActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("app_update_version_name", cfur.mVersionName);
                        intent.putExtra("app_update_update_description", cfur.mChangeLogs);

                        // The intent extras carry what NewUpdateDetectedActivity shows and what it
                        // hands back in the Bundle passed to handleUserChoiceForThisUpdate, namely
                        // the delta flag and the already-downloaded flag.
                        boolean isDelta = shouldUseDeltaUpdate(cfur);
                        intent.putExtra("app_update_is_delta_update", isDelta);

                        long downloadSize;
                        if (isDelta) {
                            downloadSize = cfur.mDeltaUpdateInfo.mSize;
                        } else {
                            downloadSize = cfur.mFullUpdateInfo.mSize;
                        }
                        intent.putExtra("app_update_download_size", downloadSize);

                        File downloadFile = getUpdateFile(mAppContext, cfur, isDelta);
                        if (!isNeedToReDownload(cfur, isDelta,downloadFile)) {
                            intent.putExtra("app_update_file_already_downloaded", true);
                        }

                        // A client that handles updates itself receives the result and no activity
                        // is started. Otherwise the found callback is sent first, then the
                        // activity start, both in order on the same main-thread queue.
                        if (mResultHandler != null && mResultHandler.isHandleByClient()) {
                            mCheckForUpdateResultHandler.obtainMessage(
                                    MSG_CHECK_FOR_UPDATE_HANDLE_BY_CLIENT,
                                    cfur).sendToTarget();
                        } else {
                            mCheckForUpdateResultHandler.obtainMessage(
                                    MSG_CHECK_FOR_UPDATE_SUCCEEDED,
                                    cfur).sendToTarget();

                            mCheckForUpdateResultHandler.obtainMessage(
                                    MSG_CHECK_FOR_UPDATE_START_UPDATE_ACTIVITY,
                                    intent).sendToTarget();
                        }
                    }
                }

                // Reached after every parsed response, including up to date and ignored versions,
                // so the interval restarts even when nothing is offered.
                PreferenceManager.getDefaultSharedPreferences(mAppContext)
                        .edit()
                        .putLong(PREF_KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
                        .commit();
            } catch (Exception e) {
                Log.d(TAG, "[handleReturnData]:", e);

                mCheckForUpdateResultHandler.obtainMessage(MSG_CHECK_FOR_UPDATE_ALREADY_UP_TO_DATE)
                        .sendToTarget();
            }
        }
    }
    /**
     * Returns false only when the last finished download record exists and matches the file wanted
     * now, which lets the already-present file be installed directly.
     */
    public boolean isNeedToReDownload(CheckForUpdateResult cfur, boolean isDelta,File downloadFile) {
        File lastUpdateRecordFile = getLastUpdateRecordFilePath(mAppContext);
        return !lastUpdateRecordFile.exists()
                || !checkExistFileEqualDownloadingOne(cfur, isDelta, downloadFile, lastUpdateRecordFile);
    }

    /**
     * Returns true when the record's MD5 equals the expected MD5 of the delta or full package
     * (ignoring case) and the file on disk hashes to the same value. Both checks are needed,
     * because the record alone does not prove that the file is still intact.
     */
    public boolean checkExistFileEqualDownloadingOne(CheckForUpdateResult cfur, boolean isDelta, File downloadFile,
            File lastUpdateRecordFile) {
        UpdateRecord ur = UpdateRecord.fromFile(lastUpdateRecordFile);

        String downloadFileMd5;
        if (isDelta) {
            downloadFileMd5 = cfur.mDeltaUpdateInfo.mMd5;
        } else {
            downloadFileMd5 = cfur.mFullUpdateInfo.mMd5;
        }

        if (ur != null
                && downloadFileMd5.equalsIgnoreCase(ur.mUpdateInfo.mMd5)
                && Utils.checkFileMd5(downloadFile, downloadFileMd5)) {

            Log.d(TAG, "Download file already exists: " + downloadFile.getAbsolutePath());

            return true;
        }
        return false;
    }
    /**
     * Delta is chosen only when config allows it, the server sent delta info, patching has not
     * failed before for this version code, and the installed APK's MD5 equals the patch's base
     * MD5. If the installed APK does not match that base, the patch cannot produce the target
     * build.
     */
    public boolean shouldUseDeltaUpdate(CheckForUpdateResult cfur) {
        return mConfig.isDeltaUpdateAllowed()
                && cfur.mDeltaUpdateInfo != null
                && cfur.mVersionCode != PreferenceManager
                .getDefaultSharedPreferences(mAppContext)
                .getInt(PREF_KEY_DELTA_UPDATE_FAILED_VERSION_CODE, -1)
                && Utils.checkFileMd5(
                new File(Utils.getSourceApkPath(mAppContext, mAppContext.getPackageName())),
                cfur.mDeltaUpdateInfo.mBaseMd5
        );
    }

    /**
     * Applies the answer from NewUpdateDetectedActivity. The saved check result file is deleted at
     * the end of every path that reaches it, so a repeated call without a new check finds nothing
     * to load.
     */
    public void handleUserChoiceForThisUpdate(int userChoice, Bundle extra) {
        File cfurFile = new File(getCheckForUpdateResultFilePath(mAppContext));
        if (!cfurFile.exists()) {
            Log.e(TAG, "Update result file does not exist!!!");
        }

        switch (userChoice) {
            case USER_CHOICE_UPDATE_NOW:
                CheckForUpdateResult cfur = CheckForUpdateResult.fromFile(cfurFile);
                if (cfur == null) {
                    Log.e(TAG, "Load check for update result error!");
                    Toast.makeText(mAppContext, R.string.app_update_tip_failed_to_load_check_for_update_file,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The already-downloaded extra skips the network and reuses the file described by
                // the last update record.
                if (extra != null && extra.getBoolean(
                        "app_update_file_already_downloaded", false)) {
                    handlePreviouslyDownloadedFile(cfur);
                } else {
                    doStartUpdate(cfur,
                            extra != null && extra.getBoolean("app_update_is_delta_update", false));
                }
                break;
            // After storing the skipped version code, execution falls through to the do-not-update
            // case, which only logs.
            case USER_CHOICE_SKIP_THIS_UPDATE_PERMANENTLY:
                Log.e(TAG, "User has chosen to ignore this update!");
                CheckForUpdateResult ignoredVersionCfur = CheckForUpdateResult.fromFile(cfurFile);
                if (ignoredVersionCfur != null) {
                    PreferenceManager
                            .getDefaultSharedPreferences(mAppContext)
                            .edit()
                            .putInt(PREF_KEY_IGNORED_VERSION_CODE, ignoredVersionCfur.mVersionCode)
                            .commit();
                }
            case USER_CHOICE_DO_NOT_UPDATE:
                Log.e(TAG, "User has chosen not to update.");
                break;
        }

        cfurFile.delete();
    }

    /**
     * Starts a DownloadManager job for the chosen package. The in-progress record is written only
     * after enqueueing succeeds, so an enqueue failure leaves no record for checkUnfinishedUpdate
     * to resume.
     */
    private void doStartUpdate(CheckForUpdateResult cfur, boolean isDelta) {
        final Context appContext = mAppContext;

        File downloadFile = getUpdateFile(appContext, cfur, isDelta);
        // An existing file at the destination is deleted first so that DownloadManager writes to
        // the exact path that getUpdateFile computes.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }

        BaseUpdateInfo ui;
        if (isDelta) {
            ui = cfur.mDeltaUpdateInfo;
        } else {
            ui = cfur.mFullUpdateInfo;
        }

        try {
            DownloadManager dm = (DownloadManager)appContext.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(ui.mUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            Uri localFileUri = Uri.fromFile(downloadFile);
            request.setDestinationUri(localFileUri);
            request.setTitle(appContext.getApplicationInfo().loadLabel(
                    appContext.getPackageManager()));
            request.setDescription(appContext.getString(R.string.app_update_download_notification_desc));

            // Any job still tracked is removed before the new one replaces its id, so only one
            // download is followed.
            if (mDownloadReference >= 0L) {
                dm.remove(mDownloadReference);
            }
            mDownloadReference = dm.enqueue(request);
        } catch (Exception e) {
            Log.e(TAG, "doStartUpdate: ", e);
            Toast.makeText(appContext, R.string.app_update_tip_failed_to_load_check_for_update_file,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Log.e(TAG, "start downloading from:" + ui.mUrl);

        startMonitoringDownloadFinished();

        UpdateRecord ur = new UpdateRecord(mDownloadReference, isDelta,
                System.currentTimeMillis(), ui, cfur.mVersionCode);
        FileUtils.writeTextFile(ur.toJsonObject().toString(),
                new File(getUpdateRecordFilePath(appContext)));
    }

    /**
     * Registers a receiver for download-complete broadcasts on the application context, replacing
     * any earlier receiver. Broadcasts for other DownloadManager ids are ignored.
     */
    private void startMonitoringDownloadFinished() {
        if (mDownloadReceiver != null) {
            stopMonitoringDownloadFinished();
        }

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long reference =
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);


                if (mDownloadReference == reference) {
                    Log.e(TAG, "Download finished!");
                    handleDownloadFinished();
                    stopMonitoringDownloadFinished();
                }
            }
        };

        mAppContext.registerReceiver(mDownloadReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws, so the exception is logged and the
     * field is cleared anyway.
     */
    private void stopMonitoringDownloadFinished() {
        try {
            mAppContext.unregisterReceiver(mDownloadReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering download complete receiver.", e);
        }

        mDownloadReceiver = null;
    }

    /**
     * Runs on the background thread because MD5 hashing and patching may take a while. It locates
     * the finished file, hands it to handleDownloadedFile, then turns the in-progress record into
     * the last-update record that isNeedToReDownload reads later.
     */
    private void handleDownloadFinished() {
        Runnable handleDownloadFinishTask = new Runnable() {
            @Override
            public void run() {
                File updateRecordFile = new File(getUpdateRecordFilePath(mAppContext));

                DownloadManager.Query myDownloadQuery = new DownloadManager.Query();

                myDownloadQuery.setFilterById(mDownloadReference);
                DownloadManager dm = (DownloadManager) mAppContext
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                Cursor myDownload = dm.query(myDownloadQuery);
                if (myDownload != null && myDownload.moveToFirst()) {
                    String filePath = null;

                    // The local URI column is preferred, and COLUMN_URI is used only when it is
                    // null; both are turned into an absolute file path.
                    String downloadFileLocalUri = myDownload.getString(
                            myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (downloadFileLocalUri == null) {
                        downloadFileLocalUri = myDownload.getString(
                                myDownload.getColumnIndex(DownloadManager.COLUMN_URI));
                        if (downloadFileLocalUri != null) {
                            filePath = new File(Uri.parse(downloadFileLocalUri).getPath()).getAbsolutePath();
                        }
                    } else {
                        filePath = new File(Uri.parse(downloadFileLocalUri).getPath()).getAbsolutePath();
                    }

                    Log.e(TAG, "handleDownloadFinished - File name: " + filePath);

                    if (!TextUtils.isEmpty(filePath)) {
                        UpdateRecord ur = UpdateRecord.fromFile(updateRecordFile);
                        handleDownloadedFile(new File(filePath), ur, true);
                    } else if (updateRecordFile.exists()) {
                        updateRecordFile.delete();

                        Toast.makeText(mAppContext, R.string.app_update_tip_failed_to_load_check_for_update_file,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                if (myDownload != null) {
                    myDownload.close();
                }

                // The id is reset whether or not a row was found, so checkUnfinishedUpdate may
                // read a record from disk again.
                mDownloadReference = -1;

                File lastUpdateRecordFile = getLastUpdateRecordFilePath(mAppContext);
                if (lastUpdateRecordFile.exists()) {
                    lastUpdateRecordFile.delete();
                }

                if (updateRecordFile.exists()) {
                    updateRecordFile.renameTo(lastUpdateRecordFile);
                }
            }
        };

        BackgroundThread.getHandler().post(handleDownloadFinishTask);
    }

    /**
     * Reuses a file downloaded earlier. The delta flag comes from the last update record rather
     * than the current result, so the computed path matches the file that was actually downloaded.
     */
    private void handlePreviouslyDownloadedFile(final CheckForUpdateResult cfur) {
        Runnable handlePreviouslyDownloadedFileTask = new Runnable() {
            @Override
            public void run() {
                UpdateRecord lastUr = UpdateRecord.fromFile(getLastUpdateRecordFilePath(mAppContext));
                File file = getUpdateFile(mAppContext, cfur, lastUr.mIsDelta);

                handleDownloadedFile(file, lastUr, true);
            }
        };

        BackgroundThread.getHandler().post(handlePreviouslyDownloadedFileTask);
    }

    /**
     * If needCheckMd5 is set, a file whose MD5 does not match the record is dropped and nothing is
     * installed. A delta file is patched against the installed APK while a notification is shown;
     * a null result stores the version code so that the next check picks the full package.
     */
    private void handleDownloadedFile(File file, UpdateRecord ur, boolean needCheckMd5) {
        File apkFile;
        if (needCheckMd5 && !Utils.checkFileMd5(file, ur.mUpdateInfo.mMd5)) {
            Log.d(TAG, "MD5 mismatch for downloaded update file!!");
            apkFile = null;
        } else if (ur.mIsDelta) {
            showPatchingNotification();
            apkFile =
                    Patcher.generateUpdateApkFileFromCurrentAppAndPatch(mAppContext, (DeltaUpdateInfo) ur.mUpdateInfo, file);
            if (apkFile == null) {
                PreferenceManager.getDefaultSharedPreferences(mAppContext)
                        .edit()
                        .putInt(PREF_KEY_DELTA_UPDATE_FAILED_VERSION_CODE, ur.mVersionCode)
                        .commit();
            }

            dismissPatchingNotification();
        } else {
            apkFile = file;
        }

        if (apkFile != null) {
            lunchApkInstallActivity(apkFile);
        }
    }

    /**
     * Opens the system installer for the APK. On Android N and later a FileProvider content URI
     * with authority packageName + ".FileProvider" is used, and read and write access is granted
     * to every activity that resolves the install intent; older versions use a file URI directly.
     */
    private void lunchApkInstallActivity(File apkFile) {
        if (apkFile != null && apkFile.exists()) {
            Intent install = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(
                        mAppContext, mAppContext.getPackageName() + ".FileProvider", apkFile);
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");

                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                List<ResolveInfo> resInfoList =
                        mAppContext.getPackageManager()
                                .queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mAppContext.grantUriPermission(packageName,
                            contentUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }

            // NEW_TASK is required because the activity is started from the application context
            // rather than an activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mAppContext.startActivity(install);
        }
    }

    /**
     * The ongoing flag keeps the notification visible until dismissPatchingNotification cancels it
     * by the same id.
     */
    private void showPatchingNotification() {
        Context appContext = mAppContext;

        int iconRes = appContext.getApplicationInfo().icon;

        Notification.Builder mBuilder =
                new Notification.Builder(appContext)
                        .setOngoing(true)
                        .setSmallIcon(iconRes)
                        .setContentTitle(appContext.getApplicationInfo().loadLabel(
                                appContext.getPackageManager()))
                        .setContentText(appContext.getString(R.string.app_update_patch_notification_desc));

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID_PATCHING, mBuilder.build());
    }

    private void dismissPatchingNotification() {
        NotificationManager nm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID_PATCHING);
    }

    /**
     * Called from the public entry points that touch the result handler and the in-process flag.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("This needs to call from the main thread!!!");
        }
    }

    /**
     * Bound to the main looper, so client callbacks and activity starts run on the UI thread
     * whatever thread posted them. Every outcome except a FAILED message whose obj is false, and
     * the activity start, resets mForceUpdate and releases mUpdateInProcess.
     */
    private Handler mCheckForUpdateResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_FOR_UPDATE_SUCCEEDED:
                    if (mResultHandler != null) {
                        mResultHandler.onUpdateFound((CheckForUpdateResult) msg.obj);
                    }

                    mForceUpdate = false;
                    mUpdateInProcess.set(false);
                    break;

                case MSG_CHECK_FOR_UPDATE_HANDLE_BY_CLIENT:
                    if (mResultHandler != null) {
                        mResultHandler.onUpdateHandleByClient((CheckForUpdateResult) msg.obj);
                    }

                    mForceUpdate = false;
                    mUpdateInProcess.set(false);
                    break;

                case MSG_CHECK_FOR_UPDATE_ALREADY_UP_TO_DATE:
                    if (mResultHandler != null) {
                        mResultHandler.onAlreadyUpToDate(mAppContext.getString(R.string.app_update_tip_already_up_to_date));
                    }

                    mForceUpdate = false;
                    mUpdateInProcess.set(false);
                    break;

                case MSG_CHECK_FOR_UPDATE_FAILED:
                    if (mResultHandler != null) {
                        // arg2 carries a string resource id that is resolved here for the callback
                        // message.
                        mResultHandler.onError(msg.arg1, mAppContext.getString(msg.arg2));
                    }

                    // The Boolean in obj decides whether this failure ends the check; the
                    // no-network case passes false.
                    if ((boolean) msg.obj) {
                        mForceUpdate = false;
                        mUpdateInProcess.set(false);
                    }
                    break;

                // Sent after SUCCEEDED without touching the flags, which SUCCEEDED has already
                // cleared.
                case MSG_CHECK_FOR_UPDATE_START_UPDATE_ACTIVITY:
                    mAppContext.startActivity((Intent) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes expected as userChoice in handleUserChoiceForThisUpdate.
     */
    static final int USER_CHOICE_UPDATE_NOW = 1;
    static final int USER_CHOICE_DO_NOT_UPDATE = 2;
    static final int USER_CHOICE_SKIP_THIS_UPDATE_PERMANENTLY = 3;

    /**
     * Client callbacks, all delivered on the main thread. isHandleByClient is queried on the
     * background thread to pick between onUpdateHandleByClient and onUpdateFound plus the built-in
     * activity.
     */
    public interface CheckForUpdateResultHandler {
        void onUpdateFound(CheckForUpdateResult result);

        void onAlreadyUpToDate(String msg);

        void onUpdateHandleByClient(CheckForUpdateResult result);

        boolean isHandleByClient();

        void onError(int errorCode, String msg);
    }
}
