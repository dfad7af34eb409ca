/*
 * Runs update checks through the shared CZAppUpdateManager. A background check runs silently. A
 * manual check shows a spinner dialog and reports the result. For a manual check,
 * manuallyCheckUpdate builds a fresh helper, and checkForUpdate shows the dialog, installs a
 * result handler on the manager, and starts the check with true. Each handler callback dismisses
 * the dialog and removes the handler from the manager. The up-to-date and error callbacks also
 * show the manager's suggested tip as a toast.
 */
package com.melsavio.texteditor.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.melsavio.appupdate.CZAppUpdateManager;
import com.melsavio.appupdate.CheckForUpdateResult;
import com.melsavio.texteditor.R;

public class UpdateHelper {

    private static final String TAG = "UpdateHelper";
    private static final boolean DEBUG = true;
    private Context mAppContext;
    private ProgressDialog mDialog;

    /**
     * Passes false, unlike the manual path, and sets up no dialog or result handler.
     */
    public static void checkForUpdateBackground(Context context) {
        // 自动的检查升级
        CZAppUpdateManager.getInstance(context).checkForUpdate(false);
    }

    public static void manuallyCheckUpdate(Context context) {
        // A new helper for each call, so its dialog field starts empty and belongs to this single
        // check only.
        new UpdateHelper(context).checkForUpdate(context);
    }

    private UpdateHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    private void checkForUpdate(final Context context) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // 显示 dialog
        ProgressDialog pd = new ProgressDialog(context, R.style.progress_dialog);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIcon(R.mipmap.ic_launcher);
        pd.setTitle(R.string.settings_check_for_update);
        pd.setMessage(context.getString(R.string.update_checking_for_update));
        pd.show();
        // Kept in the field so the result callbacks below can find and dismiss it.
        mDialog = pd;

        // The handler and then the check go to this same manager instance, so the handler is in
        // place before checkForUpdate(true) runs. The local is final so the anonymous callbacks
        // can use it.
        final CZAppUpdateManager updateManager = CZAppUpdateManager.getInstance(context);
        // 设置检查升级结果的处理方式
        updateManager.setResultHandler(new CZAppUpdateManager.CheckForUpdateResultHandler() {

            @Override
            public boolean isHandleByClient() {
                // Returns false, and onUpdateHandleByClient below does nothing.
                return false;
            }

            @Override
            public void onUpdateHandleByClient(CheckForUpdateResult checkForUpdateResult) {
            }

            @Override
            public void onAlreadyUpToDate(String suggestedTipsToUser) {
                // 很明显,现在已经为最新了,通知用户吧
                if (DEBUG) {
                    Log.d(TAG, "onAlreadyUpToData tip = " + suggestedTipsToUser);
                }
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // Clearing the handler after a result detaches this helper's dialog and context
                // from the shared manager.
                updateManager.setResultHandler(null);
                Toast.makeText(context, suggestedTipsToUser, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateFound(CheckForUpdateResult cfur) {
                // 找到了新版本,关闭对话框
                if (DEBUG) {
                    Log.d(TAG, "onUpdateFound cfur = " + cfur);
                    if (cfur != null) {
                        Log.d(TAG, "onUpdateFound = " + cfur.mChangeLogs + " " + cfur.mVersionCode + " " + cfur.mVersionName);
                    }
                }
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // Unlike the other two outcomes, no toast is shown here; only the dialog is closed
                // and the handler cleared.
                updateManager.setResultHandler(null);

            }

            @Override
            public void onError(int errorCode, String suggestedTipsToUser) {
                // 出错啦,关闭对话框,让用户看看有用的提示吧
                if (DEBUG) {
                    Log.d(TAG, "onError errCode = " + errorCode + " tip = " + suggestedTipsToUser);
                }

                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                updateManager.setResultHandler(null);
                Toast.makeText(context, suggestedTipsToUser, Toast.LENGTH_SHORT).show();
            }
        });
        // 开始检查升级, 进行手动的升级流程,所以是 true
        updateManager.checkForUpdate(true);
    }
}
