/*
 * Binds one editor tab: a tab strip header and a MelsaVioEditText body that is attached to and
 * detached from the shared content layout as the tab is shown, hidden or closed. Closing, saving,
 * save-as and encoding changes may first ask the user through reusable CommonDlg dialogs. The work
 * then goes to the tab manager, the activity or the editor's asynchronous save and reload, which
 * call back into onSaveFinished or onReloadFinished. Those callbacks dismiss the dialogs and,
 * after a successful closing save, remove the body and tell the manager. The editor's own hide and
 * close steps are deferred through a handler rather than run inline.
 */
package com.melsavio.texteditor.widget;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.util.FileSizeUtil;
import com.melsavio.texteditor.util.FileUtils;
import com.melsavio.texteditor.util.ToastUtils;
import com.melsavio.texteditor.view.CommonDlg;

import java.io.File;

public class InerTab implements MelsaVioTabstripItem.OnRightButtonPressedInterface,
        FileSaveHelper.onSaveFinishedInterface {
    /**
     * The same view getBody returns, cast from the content view given to the constructor.
     */
    public MelsaVioEditText editText;
    /**
     * Set only through onStatusChanged; close decides from editText.isChanged instead of this
     * flag.
     */
    public boolean mIsChanged = false;
    private final MelsaVioTabstripItem tabTop;
    private LinearLayout mTabContent;
    private TextEditorMainActivity mActivity;
    /**
     * Created on first use and reused; set back to null when a save finishes, so the next prompt
     * builds a new one.
     */
    private CommonDlg mCloseDialog = null;
    private CommonDlg mReplaceDlg = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * These codes are used only inside mHandler; they just need to differ from each other.
     */
    private static final int MSG_SHOW_PROGRESS = 20022;
    private static final int MSG_ON_HIDE = 20023;
    private static final int MSG_ON_CLOSE = 20024;
    private CommonDlg mChangeEncodeDlg = null;
    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates the
     * tab. It delays the progress dialog and runs the editor's hide and close after the current
     * call returns.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    removeMessages(MSG_SHOW_PROGRESS);
                    mProgressDialog.show();
                    break;
                case MSG_ON_HIDE:
                    removeMessages(MSG_ON_HIDE);
                    editText.onHide();
                    break;
                case MSG_ON_CLOSE:
                    // A close also drops any pending hide, so onHide never runs on an editor after
                    // its onClose.
                    removeMessages(MSG_ON_HIDE);
                    removeMessages(MSG_ON_CLOSE);
                    editText.onClose();
                    break;
            }
        }
    };

    /**
     * The title starts as a generated new-file name; a non-empty name wins, else a non-empty path.
     * With name "" and path "/sdcard/a.txt" the title is "/sdcard/a.txt"; with both empty the
     * generated name stays.
     */
    public InerTab(MelsaVioTabstripItem top, View content, String filePath, String name,
                   LinearLayout tabContent, TextEditorMainActivity activity) {
        mActivity = activity;
        String title = MelsaVioTabManager.getInstance().createNewFileName();
        if (!TextUtils.isEmpty(name)) {
            title = name;
        } else if (!TextUtils.isEmpty(filePath)) {
            title = filePath;
        }
        mTabContent = tabContent;
        top.setTitleFromUI(title);
        tabTop = top;
        tabTop.setOnRightButtonPressedListener(this);
        editText = (MelsaVioEditText) content;
        editText.initHelper(filePath, tabTop, this);
        editText.setActivity(mActivity);
        // Low free space only warns; the tab is still built.
        if (!FileUtils.isSpaceAvailable()) {
            Toast.makeText(mActivity, R.string.not_enough_space, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onRightButtonPressed(MelsaVioTabstripItem item) {
        // Makes this tab current first, then asks the manager to close it; the without-save
        // variant below keeps the same order.
        MelsaVioTabManager.getInstance().setCurrentTab(this);
        MelsaVioTabManager.getInstance().closeTab(this);
        return false;
    }

    @Override
    public boolean onRightButtonPressedWithoutSave(MelsaVioTabstripItem item) {
        MelsaVioTabManager.getInstance().setCurrentTab(this);
        MelsaVioTabManager.getInstance().closeTabWithoutSave(this);
        return false;
    }

    @Override
    public void onStatusChanged(boolean isChanged) {
        mIsChanged = isChanged;
    }

    public View getTopView() {
        return tabTop.getMainView();
    }

    public MelsaVioTabstripItem getTop() {
        return tabTop;
    }

    public MelsaVioEditText getBody() {
        return editText;
    }

    @Override
    public void onSaveFinished(int index, boolean closetab, boolean successd) {
        dismissProgressDialog();
        dismissCloseDialog();
        dismissReplaceDlg();
        if (successd) {
            MelsaVioTabManager.getInstance().saveToRecentFileList(editText.getFileName());
            // Save (index -1) is confirmed once its write has succeeded; save as has no toast.
            if (index < 0) {
                ToastUtils.showToast(mActivity, mActivity.getResources().getString(R.string.save_toast_ok));
            }
        }
        // Close path: hide the title, detach the body, tell the manager, then defer the editor's
        // onClose through the handler.
        if (successd && closetab) {
            mActivity.hideTitleView();
            mTabContent.removeView(editText);
            MelsaVioTabManager.getInstance().onTabClosedCallBack(this);
            mHandler.sendEmptyMessage(MSG_ON_CLOSE);
        }
    }


    /**
     * Detaches the body but keeps the tab; the editor's onHide runs later from the handler.
     */
    public void onHide() {
        mActivity.hideTitleView();
        mTabContent.removeView(editText);
        mHandler.sendEmptyMessage(MSG_ON_HIDE);
    }

    /**
     * Unlike close, this runs the editor's teardown at once and does not call the manager's
     * onTabClosedCallBack.
     */
    public void closeWithoutSave() {
        mActivity.hideTitleView();
        mTabContent.removeView(editText);
        editText.closeWithoutSave();
    }

    /**
     * The indexOfChild check keeps a tab shown twice from adding the same view again, which
     * addView would reject because a view can have only one parent.
     */
    public void onShow() {
        mActivity.hideTitleView();
        if (mTabContent.indexOfChild(editText) < 0) {
            mTabContent.addView(editText);
        }
        editText.onShow();
    }

    /**
     * Unsaved edits in a writable editor bring up Cancel, Don't save and Save; otherwise the tab
     * closes at once. index is passed to the activity's save, so the later onSaveFinished carries
     * it.
     */
    public void close(final int index) {
        if (editText.isChanged() && !editText.getReadOnly()) {
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.btn_left:
                            mCloseDialog.dismiss();
                            // Cancelling also ends a close-all (Quit) in progress.
                            MelsaVioTabManager.getInstance().cancelSave();
                            break;
                        // Discard: the same detach and manager callback as the unprompted path,
                        // but the editor is closed immediately rather than through MSG_ON_CLOSE.
                        case R.id.btn_m:
                            mCloseDialog.dismiss();
                            mActivity.hideTitleView();
                            mTabContent.removeView(editText);
                            MelsaVioTabManager.getInstance().onTabClosedCallBack(InerTab.this);
                            editText.closeWithoutSave();
                            break;
                        case R.id.btn_right:
                            mCloseDialog.dismiss();
                            // Saves with close set, so the tab is removed in onSaveFinished only
                            // if the write succeeds.
                            mActivity.onSaveClick(index, true);

                            break;
                    }
                }
            };
            showCloseTabDialog(l);
        } else {
            mActivity.hideTitleView();
            mTabContent.removeView(editText);
            MelsaVioTabManager.getInstance().onTabClosedCallBack(InerTab.this);
            mHandler.sendEmptyMessage(MSG_ON_CLOSE);
        }
    }

    /**
     * Read-only editors skip the write and report success at once, which still closes the tab when
     * close is set. Otherwise the async save runs with index -1, the plain-save case.
     */
    public void saveToFile(boolean close) {
        if (editText != null) {
            boolean isReadOnly = editText.getReadOnly();
            if (isReadOnly) {
                onSaveFinished(-1, close, true);
            } else {
                showProgressDialog(true);
                editText.AsyncSaveToFile(-1, close, this);
            }

            // The size status is computed and posted to the activity's handler under
            // MSG_STATUS_SIZE right after the save is started.
            String byteCountToDisplaySize = FileSizeUtil.getAutoFileOrFilesSize(editText.getFileName());
            byteCountToDisplaySize = FileSizeUtil.getByteCountToDisplaySize(mActivity, editText,byteCountToDisplaySize);
            if (mActivity.handler != null) {
                Message msg = new Message();
                msg.obj = byteCountToDisplaySize;
                msg.what = TextEditorMainActivity.MSG_STATUS_SIZE;
                mActivity.handler.sendMessage(msg);
            }
        }
    }

    //有可能关闭标签页面
    public void saveAsFile(final String fileFullPath, final int index,
                           final MelsaVioEditText same, final boolean close, String encode) {
        // An existing target asks before overwriting: No just dismisses, Yes goes on exactly as
        // for a new path. In both cases same, when given, gets moveToNewFile before the async save
        // starts.
        File f = new File(fileFullPath);
        if (f.exists()) {
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.btn_m:
                            mReplaceDlg.dismiss();
                            break;
                        case R.id.btn_right:
                            mReplaceDlg.dismiss();
                            showProgressDialog(true);
                            if (same != null) {
                                same.moveToNewFile();
                            }

                            editText.AsyncSaveAsFile(fileFullPath, index, close, encode, InerTab.this);
                            break;
                    }
                }
            };
            showReplaceDlg(l);
        } else {
            showProgressDialog(true);
            if (same != null) {
                same.moveToNewFile();
            }

            editText.AsyncSaveAsFile(fileFullPath, index, close, encode, this);
        }
    }

    private void showCloseTabDialog(View.OnClickListener l) {
        // An existing dialog is dismissed and fully reconfigured with this call's listener, so its
        // buttons act for the latest close request.
        if (mCloseDialog == null) {
            mCloseDialog = new CommonDlg(mActivity);
        } else {
            mCloseDialog.dismiss();
        }
        mCloseDialog.setTitle(R.string.save_dlg_title);
        mCloseDialog.setCancelable(true);
        mCloseDialog.setContent(mActivity.getResources().getString(R.string.save_dlg_msg));
        mCloseDialog.setLeftButton(mActivity.getResources().getString(R.string.cancel));
        mCloseDialog.setRightButton(mActivity.getResources().getString(R.string.save));
        mCloseDialog.setMiddleButton(mActivity.getResources().getString(R.string.not_save));
        mCloseDialog.setLeftBtnClickListener(l);
        mCloseDialog.setRightBtnClickListener(l);
        mCloseDialog.setMiddleBtnClickListener(l);
        // Cancelling (Back) also ends a close-all (Quit) in progress, as the Cancel button does.
        mCloseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MelsaVioTabManager.getInstance().cancelSave();
            }
        });
        // Save is the preselected button.
        mCloseDialog.setRightSelect();
        mCloseDialog.show();
    }

    private void dismissCloseDialog() {
        // Nulling after dismiss makes the next show build a fresh dialog.
        if (mCloseDialog != null) {
            mCloseDialog.dismiss();
            mCloseDialog = null;
        }
    }

    private void dismissReplaceDlg() {
        if (mReplaceDlg != null) {
            mReplaceDlg.dismiss();
            mReplaceDlg = null;
        }
    }

    private void showReplaceDlg(View.OnClickListener l) {
        if (mReplaceDlg == null) {
            mReplaceDlg = new CommonDlg(mActivity);
        } else {
            mReplaceDlg.dismiss();
        }
        mReplaceDlg.setTitle(mActivity.getResources().getString(R.string.save_dlg_title));
        mReplaceDlg.setCancelable(true);
        mReplaceDlg.setContent(mActivity.getResources().getString(R.string.replace_dlg_msg));
        mReplaceDlg.setRightButton(mActivity.getResources().getString(R.string.yes));
        mReplaceDlg.setMiddleButton(mActivity.getResources().getString(R.string.no));
        mReplaceDlg.setRightBtnClickListener(l);
        mReplaceDlg.setMiddleBtnClickListener(l);
        mReplaceDlg.show();
    }

    /**
     * A new dialog is built only when none is showing. Its show is delayed 300 ms, so an operation
     * that finishes sooner never displays it, because dismissProgressDialog removes the queued
     * message. cancelable is true for saves and false for encoding reloads.
     */
    private void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(mActivity, R.style.progress_dialog);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIcon(R.mipmap.ic_launcher);
            mProgressDialog.setTitle(R.string.wait_title);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(cancelable);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 300);
        }
    }

    private void dismissProgressDialog() {
        // The queued show is removed before the dismiss, so a late MSG_SHOW_PROGRESS cannot reach
        // a field that is now null.
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Does nothing if the editor rejects newEncode. When the editor asks for confirmation, a
     * Yes/No dialog guards the reload. Either way a non-cancelable progress dialog stays up until
     * onReloadFinished.
     */
    public void changeEncode(final String newEncode) {
        if (editText.couldChangeEncode(newEncode)) {
            if (editText.shouldShowChangeEncodeDlg(newEncode)) {
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        switch (id) {
                            case R.id.btn_m:
                                mChangeEncodeDlg.dismiss();
                                break;
                            case R.id.btn_right:
                                mChangeEncodeDlg.dismiss();
                                showProgressDialog(false);
                                editText.reload(newEncode);
                                break;
                        }
                    }
                };
                showChangeEncodeDlg(l);
            } else {
                showProgressDialog(false);
                editText.reload(newEncode);
            }
        }
    }

    private void showChangeEncodeDlg(View.OnClickListener l) {
        if (mChangeEncodeDlg == null) {
            mChangeEncodeDlg = new CommonDlg(mActivity);
        } else {
            mChangeEncodeDlg.dismiss();
        }
        mChangeEncodeDlg.setTitle(mActivity.getResources().getString(R.string.save_dlg_title));
        mChangeEncodeDlg.setCancelable(true);
        mChangeEncodeDlg.setContent(mActivity.getResources().getString(R.string.charset_dlg_msg));
        mChangeEncodeDlg.setRightButton(mActivity.getResources().getString(R.string.yes));
        mChangeEncodeDlg.setMiddleButton(mActivity.getResources().getString(R.string.no));
        mChangeEncodeDlg.setRightBtnClickListener(l);
        mChangeEncodeDlg.setMiddleBtnClickListener(l);
        mChangeEncodeDlg.show();
    }

    public void onReloadFinished() {
        // The editor is updated for the new encoding before the progress dialog goes away.
        editText.afterEncodeChanged();
        dismissProgressDialog();
    }
}
