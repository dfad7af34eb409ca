/*
 * Saves the text of one editor tab to disk, either back to its own path or to a new path and
 * encoding. Edited blocks are first flushed to their scratch storage, then a background task
 * writes all of the descriptor's blocks. The task's listener updates the descriptor, tab title and
 * changed mark, and reports through the stored callback. Card paths with a granted parent folder
 * are written through a DocumentFile, and all other paths through plain File. Saves to the file's
 * own path write a "~" sibling first and only replace the original once that write succeeds, while
 * a Handler debounces autosave requests.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.db.TextEditorProvider;
import com.melsavio.texteditor.util.FileSizeUtil;
import com.melsavio.texteditor.util.FileUtils;
import com.melsavio.texteditor.util.ProxySdcardFile;

import java.io.File;
import java.util.ArrayList;

/**
 * One helper per editor tab, holding that tab's editor, its tab strip item and the editor's file
 * descriptor, whose flags every save path updates.
 */
public class FileSaveHelper {

    /**
     * Message code for the debounced autosave, posted only by askToAutoSave.
     */
    private static final int MSG_AUTO_SAVE = 50005;
    private Context mContext = null;
    private FileDes mFileDes = null;
    private MelsaVioEditText mEdit;
    private MelsaVioTabstripItem mTabTop;
    /**
     * Set by AsyncSaveAsFile to the target path of the latest save-as.
     */
    public String mFilePath = null;
    /**
     * The listeners read this field, not a captured copy, when the write finishes, so it must
     * still hold the caller's callback at that point.
     */
    private onSaveFinishedInterface mCallBack;

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs this
     * helper, and autosave runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_SAVE:
                    // Clears any further pending autosave so one burst of requests flushes once.
                    removeMessages(MSG_AUTO_SAVE);
                    // Nothing is flushed unless the descriptor marks unsaved edits; after the
                    // blocks are flushed, the editor's saveLastFile runs.
                    if (mFileDes.mIsChanged) {
                        saveTmpFile();
                        mEdit.saveLastFile();
                    }
                    break;
            }
        }
    };

    public FileSaveHelper(Context context, MelsaVioEditText edit, MelsaVioTabstripItem tabTop) {
        mContext = context.getApplicationContext();
        mEdit = edit;
        mTabTop = tabTop;
        // The descriptor is shared with the editor, so the flags set here are what the editor and
        // the database record see.
        mFileDes = mEdit.getFileDes();
    }

    private void saveTmpFile() {
        // A pending autosave would repeat this work, so it is cancelled first; then each shown
        // block saves its slice of the editable text, and null entries are skipped.
        mHandler.removeMessages(MSG_AUTO_SAVE);
        ArrayList<FileBlock> list = mEdit.getShownList();
        for (FileBlock b : list) {
            if (b != null) {
                b.save(mEdit.getEditableText());
            }
        }
    }

    /**
     * Blocks not yet edited are read from the file itself, at their offsets there. A save replaces
     * that file, so their text is first kept in their own scratch files.
     */
    private void keepBlocksFromOriginal() {
        // Runs after saveTmpFile in both AsyncSaveAsFile and AsyncSaveToFile, and before the
        // target is deleted or replaced, since edited blocks already hold their text in scratch
        // storage by then.
        for (FileBlock b : mFileDes.mList) {
            if (b.mIsSameWithOriginal) {
                b.recoverdByCutAll(b.getTextFromFile());
            }
        }
    }

    /**
     * 检测为”0B”
     *
     * @return
     */
    private String getByteCountToDisplaySize(String size) {
        // Only the string "0B" triggers a lookup in the app's external files folder for a file
        // whose name contains the display name up to its first dot. For example, "notes.txt" gives
        // "notes", which matches "notes_backup.txt". Each match overwrites the size, so the last
        // match in listing order wins; a display name with no dot never matches and "0B" is
        // returned.
        if (size.equals("0B")) {
            String externalFilesDir = Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/" + mContext.getPackageName() + "/files";
            // 目标目录
            File dir = new File(externalFilesDir);
            if (dir.isDirectory()) {
                File files[] = dir.listFiles();
                for (File file : files) {
                    if (mFileDes.mDisplayName.contains(".")) {
                        String baseName = mFileDes.mDisplayName.substring(0,
                                mFileDes.mDisplayName.indexOf("."));
                        if (file.getName().contains(baseName)) {
                            size = FileSizeUtil.getAutoFileOrFilesSize(file.getPath());
                        }
                    }
                }
            }

        }
        return size;
    }

    private void forceSaveTmpFile() {
        // Same flow as saveTmpFile but calls forceSave on each block; used by AsyncSaveToFile2 and
        // onSaveTmpFile.
        mHandler.removeMessages(MSG_AUTO_SAVE);
        ArrayList<FileBlock> list = mEdit.getShownList();
        for (FileBlock b : list) {
            if (b != null) {
                b.forceSave(mEdit.getEditableText());
            }
        }
    }

    public void onHide() {
        // Hiding a tab flushes its shown blocks so their text survives while another tab is
        // active.
        saveTmpFile();
    }

    public void onShow() {
    }

    public void onSaveTmpFile() {
        forceSaveTmpFile();
    }

    public void onClose() {
    }

    /**
     * 关闭标签　不提示保存
     */
    public void closeWithoutSave() {
        // Only calls onClose, whose body is empty, so no block is flushed.
        onClose();
    }

    /**
     * 另存为
     *
     * @param fileFullPath
     * @param index
     * @param closetab
     * @param encode
     * @param callBack
     */
    public void AsyncSaveAsFile(final String fileFullPath, final int index,
            final boolean closetab, final String encode, onSaveFinishedInterface callBack) {
        // The target encoding is posted to the activity's handler as MSG_STATUS_ENCODING before
        // anything is written.
        Message msg = new Message();
        msg.obj = encode;
        msg.what = TextEditorMainActivity.MSG_STATUS_ENCODING;
        msg.arg1 = 1;
        mEdit.mActivity.handler.sendMessage(msg);
        mFilePath = fileFullPath;
        mCallBack = callBack;
        // Compared ignoring case, so "utf-8" and "UTF-8" count as the same; this picks the branch
        // taken in afterSaves.
        final boolean isSameEncode = mFileDes.mCharSet.equalsIgnoreCase(encode);
        // Low space only shows a toast; the save still proceeds.
        if (!FileUtils.isSpaceAvailable()) {
            Toast.makeText(mContext, R.string.not_enough_space, Toast.LENGTH_SHORT).show();
        }
        // Edited blocks are flushed and untouched blocks copied out before the target is deleted
        // below, because a save-as onto the open file would otherwise remove the text those blocks
        // read.
        saveTmpFile();
        keepBlocksFromOriginal();
        boolean isSdCard = ProxySdcardFile.isExternalSDCardFile(fileFullPath);
        File file = new File(fileFullPath);
        // The && order means File.delete is tried only for an existing file, and the DocumentFile
        // is used only when that delete fails on a card path.
        if (file.exists() && !file.delete() && isSdCard) {
            // A card file is deleted through its granted tree, so the new one can take its name.
            DocumentFile old = ProxySdcardFile.getAccordingDF(fileFullPath);
            if (old != null) {
                old.delete();
            }
        }

        // df stays null for non-card paths or when the card folder has no granted tree, and then
        // the File branch is used even for a card path.
        DocumentFile df = null;
        if (isSdCard) {
            String path = file.getParent();
            df = ProxySdcardFile.getAccordingDF(path);
        }
        if (isSdCard && (df != null)) {
            // The new file is created directly under the target name, since any old one was
            // deleted above; createFile's result is passed to the task as is.
            final DocumentFile tmp = df.createFile("text/plain", file.getName());
            SmartFileReader.onSaveFileFinishedInterface listener = new SmartFileReader.onSaveFileFinishedInterface() {
                @Override
                public void onSaveFinished(boolean iSSuc) {
                    if (!iSSuc) {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        mCallBack.onSaveFinished(index, closetab, false);
                    } else {
                        afterSaves(fileFullPath, index, closetab, isSameEncode, encode);
                    }
                }
            };
            // The task reads blocks in mCharSet and writes them in encode, keeping the
            // descriptor's line break.
            SaveToDocumentFileTask task = new SaveToDocumentFileTask(tmp, mFileDes.mList,
                    mFileDes.mCharSet, encode, mFileDes.mLineBreak, listener);
            task.execute("");

        } else {
            SmartFileReader.onSaveFileFinishedInterface listener = new SmartFileReader.onSaveFileFinishedInterface() {
                @Override
                public void onSaveFinished(boolean iSSuc) {
                    // The File path also needs the target file to exist afterwards.
                    File newFile = new File(fileFullPath);
                    // Success alone is not enough here; the written file must also exist.
                    if (!iSSuc || !newFile.exists()) {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        mCallBack.onSaveFinished(index, closetab, false);
                    } else {
                        afterSaves(fileFullPath, index, closetab, isSameEncode, encode);
                    }
                }
            };
            // Writes straight to fileFullPath, not to a "~" sibling as the same-path saves do.
            saveFileTask task = new saveFileTask(fileFullPath, mFileDes.mList, mFileDes.mCharSet,
                    encode, mFileDes.mLineBreak, listener);
            task.execute("");
        }
    }

    /**
     * 保存后操作
     *
     * @param fileFullPath
     * @param index
     * @param closetab
     * @param isSameEncode 目标编码是否与原编码相同（忽略大小写）
     */
    private void afterSaves(final String fileFullPath, final int index, final boolean closetab,
            boolean isSameEncode, String encode) {
        // Matching encoding: the descriptor is closed and the editor reloads the new file with
        // mCharSet. Otherwise the existing DB record is moved from the old name to the new path
        // and kept, and the file's encoding is now the one it was saved in.
        if (isSameEncode) {
            // Reached only from AsyncSaveAsFile after a successful write.
            mFileDes.onClose();
            mFileDes.mFileName = fileFullPath;
            File file = new File(fileFullPath);
            mTabTop.setTitle(file.getName());
            mFileDes.mIsNewFile = false;
            mFileDes.mIsChanged = false;
            mTabTop.setChanged(mFileDes.mIsChanged);
            mEdit.reload(mFileDes.mCharSet);
            mCallBack.onSaveFinished(index, closetab, true);
        } else {
            // The DB record is moved while mFileName still holds the old path, which is the key
            // being updated.
            TextEditorProvider.updateDB(mContext, mFileDes.mFileName, fileFullPath);
            mFileDes.mFileName = fileFullPath;
            mFileDes.mCharSet = encode;
            File file = new File(fileFullPath);
            mTabTop.setTitle(file.getName());
            mFileDes.mIsNewFile = false;
            mFileDes.mIsChanged = false;
            mTabTop.setChanged(mFileDes.mIsChanged);
            // Stored after the path and charset fields are updated, so the record holds the new
            // path and the encoding the file was saved in.
            mFileDes.saveInfosToDB();
            mCallBack.onSaveFinished(index, closetab, true);
        }
    }

    public void AsyncSaveToFile2() {
        // Same-path save in the current encoding with no callback; unlike AsyncSaveToFile it uses
        // forceSave and does not copy untouched blocks out. For example, "/sdcard/a.txt" is
        // written to "/sdcard/a.txt~" and then renamed over the original.
        if (!FileUtils.isSpaceAvailable()) {
            Toast.makeText(mContext, R.string.not_enough_space, Toast.LENGTH_SHORT).show();
        }
        forceSaveTmpFile();
        final String filename = mFileDes.mFileName;
        final File file = new File(filename);
        boolean isSdCard = ProxySdcardFile.isExternalSDCardFile(filename);
        DocumentFile df = null;
        if (isSdCard) {
            String path = file.getParent();
            df = ProxySdcardFile.getAccordingDF(path);
        }
        if (isSdCard && (df != null)) {
            // The "~" sibling is created in the same granted folder so a rename can later give it
            // the original's name.
            final DocumentFile tmp = df.createFile("text/plain", file.getName() + "~");
            SmartFileReader.onSaveFileFinishedInterface listener = new SmartFileReader.onSaveFileFinishedInterface() {
                @Override
                public void onSaveFinished(boolean iSSuc) {
                    if (!iSSuc) {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // The original is deleted only after the sibling was written successfully,
                        // so a failed write leaves it in place.
                        DocumentFile df = ProxySdcardFile.getAccordingDF(filename);
                        if (df != null) {
                            df.delete();
                        }
                        tmp.renameTo(file.getName());
                        // Clears the changed mark, re-enables the editor and records the file as
                        // no longer new.
                        mFileDes.mIsChanged = false;
                        mTabTop.setChanged(mFileDes.mIsChanged);
                        mEdit.setEnabled(true);
                        mFileDes.mIsNewFile = false;
                        mFileDes.saveInfosToDB();
                    }
                }
            };
            SaveToDocumentFileTask task = new SaveToDocumentFileTask(tmp, mFileDes.mList,
                    mFileDes.mCharSet, mFileDes.mCharSet, mFileDes.mLineBreak, listener);
            task.execute("");
        } else {
            final String fileFullPath = filename + "~";
            SmartFileReader.onSaveFileFinishedInterface listener = new SmartFileReader.onSaveFileFinishedInterface() {
                @Override
                public void onSaveFinished(boolean iSSuc) {
                    File file = new File(fileFullPath);
                    if (!iSSuc || !file.exists()) {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // The original is removed first so the "~" file can be renamed to its
                        // path.
                        FileUtils.deleteFile(filename);
                        file.renameTo(new File(filename));
                        mFileDes.mIsChanged = false;
                        mTabTop.setChanged(mFileDes.mIsChanged);
                        mEdit.setEnabled(true);
                        mFileDes.mIsNewFile = false;
                        mFileDes.saveInfosToDB();
                    }
                }
            };
            saveFileTask task = new saveFileTask(fileFullPath, mFileDes.mList, mFileDes.mCharSet,
                    mFileDes.mCharSet, mFileDes.mLineBreak, listener);
            task.execute("");
        }
    }

    /**
     * @param closetab
     */
    public void AsyncSaveToFile(final int index, final boolean closetab,
            onSaveFinishedInterface callBack) {
        // Same-path save that reports to callBack; untouched blocks are copied out first because
        // the original is deleted once the "~" sibling is written.
        mCallBack = callBack;
        if (!FileUtils.isSpaceAvailable()) {
            Toast.makeText(mContext, R.string.not_enough_space, Toast.LENGTH_SHORT).show();
        }
        saveTmpFile();
        keepBlocksFromOriginal();
        final String filename = mFileDes.mFileName;
        boolean isSdCard = ProxySdcardFile.isExternalSDCardFile(filename);
        File file = new File(filename);
        DocumentFile df = null;
        if (isSdCard) {
            String path = file.getParent();
            df = ProxySdcardFile.getAccordingDF(path);
        }
        if (isSdCard && (df != null)) {
            final DocumentFile tmp = df.createFile("text/plain", file.getName() + "~");
            SmartFileReader.onSaveFileFinishedInterface listener = new SmartFileReader.onSaveFileFinishedInterface() {
                @Override
                public void onSaveFinished(boolean iSSuc) {
                    if (!iSSuc) {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        mCallBack.onSaveFinished(index, closetab, false);

                    } else {
                        // The original's DocumentFile is looked up by its full path, separately
                        // from the parent folder used to create tmp.
                        DocumentFile df = ProxySdcardFile.getAccordingDF(filename);
                        if (df != null) {
                            df.delete();
                        }
                        // tmp is null when createFile failed, and then the save is reported as
                        // failed.
                        if (tmp == null) {
                            Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT)
                                    .show();
                            mCallBack.onSaveFinished(index, closetab, false);
                        } else {
                            tmp.renameTo(file.getName());
                            mFileDes.mIsChanged = false;
                            mTabTop.setChanged(mFileDes.mIsChanged);
                            mEdit.setEnabled(true);
                            mFileDes.mIsNewFile = false;
                            mFileDes.saveInfosToDB();
                            mCallBack.onSaveFinished(index, closetab, true);
                        }
                    }
                }
            };
            SaveToDocumentFileTask task = new SaveToDocumentFileTask(tmp, mFileDes.mList,
                    mFileDes.mCharSet, mFileDes.mCharSet, mFileDes.mLineBreak, listener);
            task.execute("");
        } else {
            // Plain File path: the "~" sibling, e.g. "a.txt~", is written next to the original.
            final String fileFullPath = filename + "~";
            SmartFileReader.onSaveFileFinishedInterface listener = new SmartFileReader.onSaveFileFinishedInterface() {
                @Override
                public void onSaveFinished(boolean iSSuc) {
                    File file = new File(fileFullPath);
                    if (!iSSuc || !file.exists()) {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        mCallBack.onSaveFinished(index, closetab, false);
                    } else {
                        FileUtils.deleteFile(filename);
                        file.renameTo(new File(filename));
                        mFileDes.mIsChanged = false;
                        mTabTop.setChanged(mFileDes.mIsChanged);
                        mEdit.setEnabled(true);
                        mFileDes.mIsNewFile = false;
                        mFileDes.saveInfosToDB();
                        mCallBack.onSaveFinished(index, closetab, true);
                    }
                }
            };
            saveFileTask task = new saveFileTask(fileFullPath, mFileDes.mList, mFileDes.mCharSet,
                    mFileDes.mCharSet, mFileDes.mLineBreak, listener);
            task.execute("");
        }
    }

    public void askToAutoSave() {
        mHandler.removeMessages(MSG_AUTO_SAVE);
        // Each call pushes the deadline back, so calls at 0 s and 2 s fire once at 5 s.
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_SAVE, 3000);
    }

    /**
     * 将文件名后缀改变
     * 标记为未处理文件
     */
    public void moveToNewFile() {
        // The descriptor is moved to a unique path, e.g. "a.txt" becomes "a.txt$$" plus the
        // current milliseconds, and the DB record is renamed to match.
        String fileName = mFileDes.mFileName;
        String newFileName = fileName + "$$" + System.currentTimeMillis();
        TextEditorProvider.updateDB(mContext, fileName, newFileName);
        mFileDes.mFileName = newFileName;
        // Marked new and changed so the tab shows unsaved edits under the moved path.
        mFileDes.mIsNewFile = true;
        mFileDes.mIsChanged = true;
        mTabTop.setChanged(mFileDes.mIsChanged);
        mFileDes.saveInfosToDB();
    }


    /**
     * index and closetab are passed back unchanged from the save call; success is false on every
     * failure path that invokes the callback.
     */
    public interface onSaveFinishedInterface {
        public void onSaveFinished(int index, boolean closetab, boolean success);
    }
}
