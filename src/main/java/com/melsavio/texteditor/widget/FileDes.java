/*
 * Holds the per-tab editing state of one document (name, charset, line break, caret and scroll
 * position, change and read-only flags, and a list of FileBlock pieces) and persists it through
 * TextEditorProvider under the file path as key. The constructor works out that path and calls
 * init, which restores the stored row and makes sure a temp folder exists. onHide saves the state
 * on a background AsyncTask. onShow reloads only the caret and scroll values and applies them
 * through delayed handler messages. onClose stops any pending save, then deletes the temp folder,
 * the file when it is new, and the stored row.
 */
package com.melsavio.texteditor.widget;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;

import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.db.TextEditorProvider;
import com.melsavio.texteditor.helper.SPHelper;
import com.melsavio.texteditor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDes {

    /**
     * The two message codes run as a chain: MSG_SCROLL_TO scrolls and then posts MSG_SET_SELECTED
     * 100 ms later, so the caret is placed after the scroll.
     */
    private final static int MSG_SCROLL_TO = 50001;
    private final static int MSG_SET_SELECTED = 50002;
    private final Context mContext;
    private MelsaVioEditText mEdit;
    private final MelsaVioTabstripItem mTabTop;
    public String mDisplayName;
    public String mFileNameWithoutPath;
    String mFileName;
    String mCharSet;
    int mSelectStart;
    String mFileTempFolder;
    int mLineBreak;
    boolean mIsNewFile;
    boolean mIsChanged;
    int mScrollY;
    int mTotalCount;
    long mLastModify;
    boolean mIsReadonly;

    /**
     * All blocks of the document; the shown list is saved as indices into this list, so it must be
     * filled before createShownList resolves them.
     */
    ArrayList<FileBlock> mList;
    private AsyncTask<Object, Integer, Boolean> mSaveInfoTask = null;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL_TO:
                    if (mEdit != null) {
                        mEdit.scrollTo(0, mScrollY);
                        this.sendEmptyMessageDelayed(MSG_SET_SELECTED, 100);
                    }
                    break;
                case MSG_SET_SELECTED:
                    // The saved caret is used only while it still fits the text. For example,
                    // mSelectStart 120 with 80 characters falls back to 0, as does the default -1.
                    if (mSelectStart >= 0 && mEdit.getText().length() >= mSelectStart) {
                        mEdit.setSelection(mSelectStart);
                    } else {
                        mEdit.setSelection(0);
                    }
                    break;
            }
        }

    };

    public FileDes(Context context, MelsaVioEditText edit, String fn, MelsaVioTabstripItem tabTop) {
        mContext = context;
        mEdit = edit;
        mList = new ArrayList<>();
        mCharSet = "UTF-8";
        mLineBreak = SmartFileReader.CRLF;
        mIsNewFile = false;
        mIsChanged = false;
        mScrollY = 0;
        mSelectStart = -1;
        mTotalCount = 0;

        mIsReadonly = false;
        mTabTop = tabTop;
        mDisplayName = mTabTop.getTitle();

        // An empty path marks a new file and gets a synthetic key built from the tab title and the
        // current time. For example, title "Untitled" at 12345 gives MY_DOC/Untitled$$12345.
        if (TextUtils.isEmpty(fn)) {
            mIsNewFile = true;
            mLastModify = System.currentTimeMillis();
            mFileNameWithoutPath = tabTop.getTitle();
            String tmp = mFileNameWithoutPath + "$$" + mLastModify;
            mFileName = SmartFileReader.MY_DOC + File.separator + tmp;

        } else {
            mFileName = fn;//filefullname
            File file = new File(mFileName);
            mFileNameWithoutPath = file.getName();
            mLastModify = file.lastModified();

        }

        // init uses mFileName as the database key, so it has to run after both branches above have
        // set it.
        init();
    }

    public void init() {
        ContentValues contentValues = TextEditorProvider.getValuesFromDB(mContext, mFileName);
        if (contentValues != null) {
            String tempdes = contentValues.getAsString("tempdes");
            String showntempdes = contentValues.getAsString("showntempdes");
            String undolist = contentValues.getAsString("undolist");
            String redolist = contentValues.getAsString("redolist");
            int isshowlinenumber =
                    contentValues.getAsInteger("isshowlinenumber");
            int isautosize =
                    contentValues.getAsInteger("isautosize");
            String extra =
                    contentValues.getAsString("extra");

            // The preference default is -1, so the editor text size is changed only when a
            // positive size has been stored.
            float textSize = SPHelper.getInstance(mContext).getFloat("CZ_Text_size", -1);

            JSONObject o;
            // Keys are read in order. A missing key or bad JSON throws, and every field after that
            // point keeps its constructor value, while fields already read stay set.
            try {
                o = new JSONObject(extra);
                mIsChanged = o.getBoolean("isChanged");
                mIsNewFile = o.getBoolean("isNew");
                if (textSize > 0) {
                    mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                mDisplayName = o.getString("displayName");
                mTabTop.setTitle(mDisplayName);
                mCharSet = o.getString("charset");
                mFileTempFolder = o.getString("fileTempFolder");
                mLineBreak = o.getInt("lineBreak");
                mSelectStart = o.getInt("selectStart");
                mScrollY = o.getInt("mScrollY");
                mTotalCount = o.getInt("mTotalCount");

                // The read-only flag is stored under "mIsReady". The stored value can only turn it
                // on, never clear a flag that is already set.
                if (!mIsReadonly) {
                    mIsReadonly = o.getBoolean("mIsReady");
                }

            } catch (JSONException e1) {
            }
            // "mIsLoading" is the marker saveInfosToDB writes when the reader was still loading.
            // In that case the block list is left as it is instead of being parsed.
            if (!"mIsLoading".equalsIgnoreCase(tempdes)) {
                mList.clear();
                mList.addAll(stringToBlockList(tempdes));
            }

            // Must follow the mList refill above, because the stored shown list holds indices into
            // mList.
            mEdit.setShownList(createShownList(showntempdes));
            mEdit.getUndoHandler().setUndo(undolist);
            mEdit.getUndoHandler().setRedo(redolist);
            mEdit.setShownLineNumber(isshowlinenumber > 0);
            mEdit.setAutoResize(isautosize > 0);
        }
        // Runs whether or not a row was found, so the tab's changed marker always matches
        // mIsChanged.
        mTabTop.setChanged(mIsChanged);
        makeSureFileTempFolderExists();
    }

    public void saveInfosToDB() {
        // Cancelling the previous task leaves only the latest save running. Scroll and selection
        // are read here, on the calling thread, before the task starts.
        cancelSaveInfoTask();
        final int scrolly = mEdit.getScrollY();
        final int selectS = mEdit.getSelectionStart();
        mSaveInfoTask = new AsyncTask<Object, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                String tempdes;
                if (mEdit.getFileReader().isLoading()) {
                    tempdes = "mIsLoading";
                } else {
                    tempdes = getTmpFileListString();
                }

                // Each cancellation check between the slower steps ends the task early, so a
                // cancelled save does not reach saveToDB.
                if (isCancelled()) {
                    return null;
                }
                String showntempdes = getShownListString();

                if (isCancelled()) {
                    return null;
                }
                String undolist = mEdit.getUndoHandler().getUndoBufferByString();
                String redolist = mEdit.getUndoHandler().getRedoBufferByString();
                if (isCancelled()) {
                    return null;
                }
                JSONObject o = new JSONObject();
                try {
                    o.put("isChanged", mIsChanged);
                    o.put("isNew", mIsNewFile);
                    o.put("displayName", mTabTop.getTitle());
                    // The size is stored as a string under "textsize", but init and loadFromDB
                    // read the size from preferences, not from this key.
                    String textSize = SPHelper.getInstance(mContext).getFloat("CZ_Text_size", -1) + "";
                    o.put("textsize", textSize);
                    o.put("lineBreak", mLineBreak);
                    o.put("charset", mCharSet);
                    o.put("fileTempFolder", mFileTempFolder);
                    o.put("selectStart", selectS);
                    o.put("mScrollY", scrolly);
                    o.put("mTotalCount", mTotalCount);
                    // Written under "mIsReady" to match the key init reads the read-only flag
                    // from.
                    o.put("mIsReady", mIsReadonly);
                } catch (JSONException e) {
                }

                String extra = o.toString();

                if (!isCancelled()) {
                    TextEditorProvider.saveToDB(mContext, mFileName, tempdes, showntempdes, undolist,
                            redolist, mEdit.getShownLineNumber(), mEdit.getAutoResize(), extra);
                }

                return null;
            }

        };
        mSaveInfoTask.execute();
    }

    public void onHide() {
        this.saveInfosToDB();
    }

    public void onShow() {
        this.loadFromDB();
        // The 300 ms delay starts the scroll and caret chain only after loadFromDB has refreshed
        // mScrollY and mSelectStart.
        this.mHandler.sendEmptyMessageDelayed(MSG_SCROLL_TO, 300);
        mEdit.requestFocus();
    }

    public void closeWithoutSave() {
        this.onClose();
    }

    public void onClose() {
        // Asks any pending background save to stop before the temp folder and the stored row are
        // deleted.
        cancelSaveInfoTask();

        if (!TextUtils.isEmpty(mFileTempFolder)) {
            FileUtils.deleteDir(mFileTempFolder);
        }

        if (mIsNewFile) {//如果是新创建的，则删除原文件
            FileUtils.deleteFile(mFileName);
        }

        TextEditorProvider.deleteFromDB(mContext, mFileName);
    }

    private void cancelSaveInfoTask() {
        if (mSaveInfoTask != null) {
            mSaveInfoTask.cancel(true);
            mSaveInfoTask = null;
        }
    }

    /**
     * Restores only the caret and scroll position, plus the preferred text size. Blocks, undo and
     * redo are left as they are in memory.
     */
    private void loadFromDB() {

        ContentValues contentValues = TextEditorProvider.getValuesFromDB(mContext, mFileName);

        float textSize = SPHelper.getInstance(mContext).getFloat("CZ_Text_size", -1);
        if (textSize > 0) {
            mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (contentValues != null) {
            String extra =
                    contentValues.getAsString("extra");
            JSONObject o;
            try {
                o = new JSONObject(extra);
                mSelectStart = o.getInt("selectStart");
                mScrollY = o.getInt("mScrollY");

            } catch (JSONException e1) {
            }
        }
    }

    /**
     * Null entries are skipped, so a null or empty list gives "[]". Any exception while converting
     * gives "" instead.
     */
    public static String tempdesListToString(ArrayList<FileBlock> list) {
        JSONArray array = new JSONArray();

        try {
            if (list != null && list.size() > 0) {
                for (FileBlock des : list) {
                    if (des == null) {
                        continue;
                    }
                    String s = des.toString();
                    array.put(s);
                }
            }
        } catch (Exception e) {
            return "";
        }

        return array.toString();
    }

    private String getTmpFileListString() {
        return tempdesListToString(mList);
    }

    /**
     * Stores each shown block's mIndex rather than its content. For example, shown blocks with
     * mIndex 0 and 2 give "[0,2]".
     */
    private String getShownListString() {
        final ArrayList<FileBlock> shown = mEdit.getShownList();
        final JSONArray array = new JSONArray();
        try {
            for (FileBlock fb : shown) {
                array.put(fb.mIndex);
            }
        } catch (Exception e) {
            return "";
        }
        return array.toString();
    }

    /**
     * An index outside mList throws and clears the whole result, so one stale index yields an
     * empty shown list rather than a partial one. An empty string or an empty mList also gives an
     * empty list.
     */
    private ArrayList<FileBlock> createShownList(String s) {
        ArrayList<FileBlock> shown = new ArrayList<>();
        if (!TextUtils.isEmpty(s) && mList.size() > 0) {
            try {
                JSONArray array = new JSONArray(s);
                int l = array.length();
                for (int i = 0; i < l; i++) {
                    int index = array.getInt(i);
                    FileBlock b = mList.get(index);
                    if (b != null) {
                        shown.add(b);
                    }
                }
            } catch (Exception e) {
                shown.clear();
            }
        }

        return shown;
    }

    /**
     * Entries for which FileBlock.stringToDes returns null are dropped. A parse error partway
     * keeps the blocks read before it.
     */
    private ArrayList<FileBlock> stringToBlockList(String s) {
        ArrayList<FileBlock> list = new ArrayList<>();
        if (!TextUtils.isEmpty(s)) {
            try {
                JSONArray array = new JSONArray(s);
                int l = array.length();
                for (int i = 0; i < l; i++) {
                    String tmp = array.getString(i);
                    FileBlock des = FileBlock.stringToDes(tmp);
                    if (des != null) {
                        list.add(des);
                    }
                }

            } catch (Exception e) {
            }

        }
        return list;
    }

    /**
     * Keeps an existing folder name and only creates one when none is set. For example, file
     * notes.txt at time 12345 gives TMP_FOLDER/~t_notes.txt12345.
     */
    private boolean makeSureFileTempFolderExists() {
        if (TextUtils.isEmpty(mFileTempFolder)) {
            mFileTempFolder = TextEditorMainActivity.TMP_FOLDER + File.separator +
                    "~t_" + mFileNameWithoutPath + System.currentTimeMillis();
        }
        return FileUtils.makeSurePathExists(new File(mFileTempFolder), true);
    }

    /**
     * False for an empty or unchanged encoding and for a new file, since a new file has nothing on
     * disk to re-read.
     */
    public boolean couldChangeEncode(String newEncode) {
        if (TextUtils.isEmpty(newEncode) || newEncode.equals(mCharSet) || mIsNewFile) {
            return false;
        }
        return true;
    }

    /**
     * Same checks as couldChangeEncode, but true only when there are unsaved changes.
     */
    public boolean shouldShowChangeEncodeDlg(String newEncode) {
        if (TextUtils.isEmpty(newEncode) || newEncode.equals(mCharSet) || mIsNewFile) {
            return false;
        }
        if (mIsChanged) {
            return true;
        }
        return false;
    }

    /**
     * Empties the blocks and wipes the temp folder. Because mFileTempFolder stays set, the same
     * path is recreated. Always returns true.
     */
    public boolean clear() {
        mList.clear();
        if (!TextUtils.isEmpty(mFileTempFolder)) {
            FileUtils.deleteDir(mFileTempFolder);
        }
        makeSureFileTempFolderExists();

        mIsChanged = false;
        mTabTop.setChanged(mIsChanged);
        return true;
    }

}
