/*
 * Splits a text file on disk into FileBlock entries on a background AsyncTask and reports the open
 * file's status to the editor activity's handler. The constructor starts a load at once through
 * initDatas. initDatas detects the charset or takes a given one, picks the line-break kind from
 * the file's first bytes, then reads the file whole or in chunks cut after a line break. Each
 * block and its line count go into the shared FileDes. Load state lives in mIsLoading and
 * initTask: onClose and reload cancel a running task, and reload starts a new one with a chosen
 * encoding. onShow and checkFile compare the file with FileDes and send size, encoding, line and
 * word counts as handler messages.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.melsavio.texteditor.activity.FileBrowser;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.helper.Search;
import com.melsavio.texteditor.util.FileSizeUtil;
import com.melsavio.texteditor.util.FileUtils;
import com.melsavio.texteditor.util.SPUtils;
import com.melsavio.texteditor.util.TextEncodingDetector;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class SmartFileReader {
    private static final boolean DEBUG = false;
    final private static String TAG = "SmartFileReader";
    /**
     * Line-break kinds kept in mFileDes.mLineBreak; MAC and CR share 0, LF and UNIX share 1, CRLF
     * and WIN share 2.
     */
    public final static int MAC = 0;
    public final static int LF = 1;
    public final static int CRLF = 2;
    public final static int UNIX = 1;
    public final static int WIN = 2;
    public final static int CR = 0;

    public final static int FILE_NORMAL = 0;
    public final static int FILE_MODIFIED = 1;
    public final static int FILE_DELETED = 2;

    public final static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath();

    public final static int NORMAL = -1;
    private final static int ONE_K = 1024;
    /**
     * Files longer than LENGTH (40,960 bytes) are read in STEP chunks of 10,240 bytes, and
     * judgmentLineBreak scans at most LENGTH / 2 = 20,480 bytes.
     */
    private final static int LENGTH = ONE_K * 40;
    private final static int STEP = ONE_K * 10;
    final private Context mContext;
    static final String MY_DOC = SD_CARD_PATH + "/Documents";
    private MelsaVioEditText mEdit = null;
    private InerTab mTab = null;

    /**
     * Set when initDatas starts a load and cleared in that task's onPostExecute.
     */
    private boolean mIsLoading = false;

    /**
     * Shared description of the open file: initDatas fills its charset, line break, block list and
     * total line count, while checkFile reads its path, new-file flag and last-modified time.
     */
    FileDes mFileDes = null;

    public SmartFileReader(MelsaVioEditText edit, InerTab tab) {
        mEdit = edit;
        mTab = tab;
        // The application context is used for preferences and the package name. The empty encoding
        // passed next makes initDatas detect the charset and keeps onPostExecute from calling
        // onReloadFinished.
        mContext = edit.getContext().getApplicationContext();
        mFileDes = mEdit.getFileDes();

        initDatas("");
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void closeWithoutSave() {
        onClose();
    }

    public void onClose() {
        // Cancelling with interruption allowed makes doInBackground return false at its next
        // isCancelled check. Per AsyncTask, a cancelled task gets onCancelled instead of
        // onPostExecute.
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
    }

    public void onHide() {
    }

    /**
     * Fills the activity's status bar: cursor line, size, encoding, then lines and words.
     */
    public void onShow() {
        int flag = checkFile();
        if (flag == FILE_DELETED) {
            mEdit.onFileDelete();
        }
        // All five status messages go out only when the activity has a handler; a deleted file is
        // reported to the editor even without one.
        if (mEdit.mActivity.handler != null) {
            Message msg2 = new Message();
            msg2.arg1 = 0;
            msg2.what = TextEditorMainActivity.MSG_STATUS_LINE;
            mEdit.mActivity.handler.sendMessage(msg2);
            String editTextSize = FileSizeUtil.getAutoFileOrFilesSize(mFileDes.mFileName);
            editTextSize = getByteCountToDisplaySize(editTextSize);
            if (null != mEdit.mActivity.handler) {
            }
            Message msg = new Message();
            msg.obj = editTextSize;
            msg.what = TextEditorMainActivity.MSG_STATUS_SIZE;
            mEdit.mActivity.handler.sendMessage(msg);

            String charSet = mEdit.getCharset();

            boolean isDocumentOrDownload = SPUtils.contains(mContext, SPUtils.FILE_PATH);
            // When SPUtils holds a FILE_PATH entry, its stored value is sent as the encoding text
            // in place of the editor's charset. The "UTF-8" default only applies when the key is
            // absent, and then charSet is sent anyway.
            String filePath = (String) SPUtils.get(mContext, SPUtils.FILE_PATH, "UTF-8");
            Message msg1 = new Message();
            if (isDocumentOrDownload) {
                msg1.obj = filePath;
            } else {
                msg1.obj = charSet;
            }
            msg1.what = TextEditorMainActivity.MSG_STATUS_ENCODING;
            mEdit.mActivity.handler.sendMessage(msg1);
            initAllLineAndSize2Handler();

        }
    }

    private void initAllLineAndSize2Handler() {
        // Sends the editor's total line count in arg1 and its word count in arg2, each as its own
        // message.
        Message msg1 = new Message();
        msg1.arg1 = mEdit.getAllLines();
        msg1.what = TextEditorMainActivity.MSG_STATUS_LINES;
        mEdit.mActivity.handler.sendMessage(msg1);
        Message msg = new Message();
        msg.arg2 = mEdit.getAllSizeWorks();
        msg.what = TextEditorMainActivity.MSG_STATUS_WORDS;
        mEdit.mActivity.handler.sendMessage(msg);
    }

    private String getByteCountToDisplaySize(String editTextSize) {
        // A "0B" size is retried against the app's external files folder. Any file whose name
        // contains the display name up to its first dot supplies the size, and the last match in
        // the listing wins. Example: display name "notes.txt" gives "notes", so "notes_copy.txt"
        // matches. A display name without a dot keeps "0B".
        if (editTextSize.equals("0B")) {
            String startPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" +
                    mContext.getPackageName() + "/files";
            File startFile = new File(startPath);
            if (startFile.isDirectory()) {
                File[] fileList = startFile.listFiles();
                for (File f : fileList) {
                    if (mFileDes.mDisplayName.contains(".")) {
                        String displayName = mFileDes.mDisplayName.substring(0, mFileDes.mDisplayName.indexOf("."));
                        if (f.getName().contains(displayName)) {
                            editTextSize = FileSizeUtil.getAutoFileOrFilesSize(f.getPath());
                        }
                    }
                }
            }
        }
        return editTextSize;
    }

    /**
     * Running load task; initDatas replaces it, and onClose and reload cancel and clear it.
     */
    private AsyncTask<Object, Integer, Boolean> initTask = null;


    private void initDatas(final String encode) {
        mIsLoading = true;
        initTask = new AsyncTask<Object, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                boolean ret = true;

                String lb;
                // Blocks are built only when mFileDes.mList is empty; otherwise the task returns
                // true without reading the file.
                if (mFileDes.mList.size() <= 0) {
                    File file = new File(mFileDes.mFileName);
                    if (file.exists() && file.length() > 0) {
                        long len;
                        RandomAccessFile ra = null;
                        try {

                            if (isCancelled()) {
                                ret = false;
                                return ret;
                            }

                            // An empty encoding means the charset is detected from the file; a
                            // given one, as from reload, is used as is.
                            if (TextUtils.isEmpty(encode)) {
                                TextEncodingDetector detector = new TextEncodingDetector();
                                mFileDes.mCharSet = detector.detectFileEncoding(file);
                            } else {
                                mFileDes.mCharSet = encode;
                            }

                            if (isCancelled()) {
                                ret = false;
                                return ret;
                            }

                            ra = new RandomAccessFile(file, "r");
                            len = ra.length();
                            if (len > 0) {
                                // judgmentLineBreak opens the file again on its own and leaves LF
                                // as the kind if it fails.
                                mFileDes.mLineBreak = judgmentLineBreak(mFileDes.mCharSet, file);
                            }
                            int i = 0;
                            lb = getLineBreak(mFileDes.mLineBreak);
                            if (len > LENGTH) {
                                byte[] buff = new byte[STEP];
                                int nread = 0;
                                // k is the byte offset of the current chunk. In the non-last
                                // branch nread is set to the kept block's byte length, so the next
                                // chunk starts right after that block rather than after all bytes
                                // read.
                                for (long k = 0; k < len; k += nread) {
                                    if (isCancelled()) {
                                        ret = false;
                                        return ret;
                                    }
                                    ra.seek(k);
                                    // A chunk is last when a full STEP would reach or pass the
                                    // end; its buffer is sized to the remaining len - k bytes.
                                    boolean isLast = k + STEP >= len;
                                    if (isLast) {
                                        buff = new byte[(int) (len - k)];
                                        nread = ra.read(buff);
                                    } else {
                                        nread = ra.read(buff);
                                    }
                                    // Only the first chunk can hold a byte-order mark, so
                                    // handleBOM runs once and may narrow mCharSet before any
                                    // decoding.
                                    if (i == 0) {
                                        handleBOM(buff);
                                    }


                                    String con = new String(buff, mFileDes.mCharSet);
                                    int blockLength = con.length();

                                    if (isLast) {
                                        FileBlock fileBlock = new FileBlock(i, k, len - k, mFileDes.mFileTempFolder, mFileDes.mFileName, mFileDes.mCharSet);
                                        int lineCount = Search.SyncSearch(lb, con);
                                        mFileDes.mTotalCount += lineCount;

                                        fileBlock.mLinecount = lineCount;
                                        fileBlock.mIsEndWithLB = con.endsWith(lb);
                                        // Setting k to len ends the loop once nread is added.
                                        k = len;
                                        mFileDes.mList.add(fileBlock);
                                    } else {
                                        // cut the block after its last line break, unless that lies in the first half
                                        int cutIndex = con.lastIndexOf(lb);
                                        // A lastIndexOf result of -1 also lands here. The cut then
                                        // drops the chunk's last character, which the read may
                                        // have split, whatever the length of the break.
                                        if (cutIndex <= blockLength / 2) {
                                            cutIndex = blockLength - 1 - lb.length();
                                        }
                                        con = con.substring(0, cutIndex + lb.length());
                                        // Re-encoding the kept text gives its byte length, used
                                        // both as the block length and as the step to the next
                                        // chunk. Example with lb "\n": a 10,240-char chunk whose
                                        // last "\n" is at index 9,000 keeps 9,001 chars. If that
                                        // "\n" were at 3,000, at most half of 10,240, then 10,239
                                        // chars are kept.
                                        blockLength = con.getBytes(mFileDes.mCharSet).length;
                                        FileBlock fileBlock = new FileBlock(i, k, blockLength, mFileDes.mFileTempFolder, mFileDes.mFileName, mFileDes.mCharSet);
                                        int lineCount = Search.SyncSearch(lb, con);
                                        fileBlock.mLinecount = lineCount;
                                        mFileDes.mTotalCount += lineCount;
                                        fileBlock.mIsEndWithLB = con.endsWith(lb);
                                        nread = blockLength;
                                        mFileDes.mList.add(fileBlock);
                                    }
                                    i++;
                                }
                            } else {
                                if (isCancelled()) {
                                    ret = false;
                                    return ret;
                                }
                                // Files of up to LENGTH bytes are read in one go into a single
                                // block starting at offset 0.
                                byte[] buff = new byte[(int) len];
                                int nread = (int) len;
                                nread = ra.read(buff);
                                if (i == 0) {
                                    handleBOM(buff);
                                }
                                String con = new String(buff, mFileDes.mCharSet);

                                FileBlock fileBlock = new FileBlock(i, 0, len, mFileDes.mFileTempFolder, mFileDes.mFileName, mFileDes.mCharSet);
                                int lineCount = Search.SyncSearch(lb, con);
                                fileBlock.mLinecount = lineCount;
                                mFileDes.mTotalCount += lineCount;
                                fileBlock.mIsEndWithLB = con.endsWith(lb);
                                mFileDes.mList.add(fileBlock);
                            }
                        } catch (Exception e) {
                            // Any read or decoding failure turns the result false, so
                            // onPostExecute skips the database save; blocks added before the
                            // failure stay in mList.
                            ret = false;
                        } finally {
                            closeRaf(ra);
                        }
                    }
                    // a missing or empty file still gets one empty block
                    else {
                        FileBlock fileBlock = new FileBlock(0, 0, 0, mFileDes.mFileTempFolder, mFileDes.mFileName, mFileDes.mCharSet);
                        mFileDes.mList.add(fileBlock);
                    }
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mIsLoading = false;
                if (result) {
                    // The block list is saved only after a load that neither failed nor was
                    // cancelled.
                    mFileDes.saveInfosToDB();
                }
                if (null != mTab) {
                    // A non-empty encoding marks a load started by reload, so only those notify
                    // the tab.
                    if (!TextUtils.isEmpty(encode)) {
                        mTab.onReloadFinished();

                    }
                }
            }
        }.execute("");
    }

    /**
     * Closes the file if it was opened, ignoring close errors; null is accepted.
     */
    private void closeRaf(RandomAccessFile ra) {
        try {
            if (ra != null)
                ra.close();
        } catch (Exception e) {
        }
    }

    // UTF-16LE/UTF-16BE這是兩種編碼格式，區別在於這兩種格式中如何存儲編碼。
    private void handleBOM(byte[] b) {
        // Only a charset named "utf-16" is narrowed: FE FF as the first two bytes gives UTF-16BE,
        // FF FE gives UTF-16LE, and any other start leaves "utf-16" in place.
        if (mFileDes.mCharSet.equalsIgnoreCase("utf-16")) {
            if (b != null && b.length > 1) {
                String[] utf16beBom = {"FE", "FF"};
                String[] utf16leBom = {"FF", "FE"};
                String tmps[] = new String[2];
                // OR-ing with 0x100 forces three hex digits so that the last two are kept.
                // Example: byte 0x0A gives 0x10A, "10a", then "0a"; byte 0xFE gives "1fe", then
                // "fe".
                tmps[0] = Integer.toHexString(0x100 | (b[0] & 0xFF));
                tmps[0] = tmps[0].substring(tmps[0].length() - 2);
                tmps[1] = Integer.toHexString(0x100 | (b[1] & 0xFF));
                tmps[1] = tmps[1].substring(tmps[1].length() - 2);

                if (utf16beBom[0].equalsIgnoreCase(tmps[0]) && utf16beBom[1].equalsIgnoreCase(tmps[1])) {
                    mFileDes.mCharSet = "UTF-16BE";
                } else if (utf16leBom[0].equalsIgnoreCase(tmps[0]) && utf16leBom[1].equalsIgnoreCase(tmps[1])) {
                    mFileDes.mCharSet = "UTF-16LE";
                }
            }
        }
    }

    private String getLineBreak(int lineBreak) {
        // MAC gives "\r", LF gives "\n", and CRLF or any other value gives "\r\n".
        String lb = "\r\n";
        switch (lineBreak) {
            case MAC:
                lb = "\r";
                break;
            case LF:
                lb = "\n";
                break;
            case CRLF:
                lb = "\r\n";
                break;
            default:
                lb = "\r\n";
                break;
        }

        return lb;
    }

    /**
     * 判断换行符
     *
     * @param encode 编码方式
     * @param file   文件
     * @return 换行符类型
     */
    private int judgmentLineBreak(String encode, File file) {
        int ret = LF;
        RandomAccessFile ra = null;
        try {
            ra = new RandomAccessFile(file, "r");
            // The sample is at most 20,480 bytes and shorter for smaller files. An unknown charset
            // name or a read error is caught below and leaves LF.
            byte[] buff = new byte[(int) Math.min(ra.length(), LENGTH / 2)];
            ra.read(buff);
            ret = judgmentLineBreak(encode, buff, buff.length);
        } catch (Exception e) {
        } finally {
            try {
                if (ra != null)
                    ra.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private int judgmentLineBreak(String encode, byte[] buff, int nread) {
        // Returns the kind of the first break found. An LF before any CR gives LF, a CR followed
        // by LF gives CRLF, a CR followed by anything else gives CR, and no break at all gives LF.
        int ret = LF;
        Charset charset = Charset.forName(encode);
        // A plain UTF-16 encoder puts a byte-order mark first; the breaks are compared in the
        // byte order that the file's own mark gives, as handleBOM reads it.
        if (encode.equalsIgnoreCase("utf-16")) {
            charset = Charset.forName(nread > 1 && buff[0] == (byte) 0xFF && buff[1] == (byte) 0xFE
                    ? "UTF-16LE" : "UTF-16BE");
        }
        // ASCII bytes are the fallback. Each break is re-encoded in the charset, so UTF-16LE, for
        // example, yields 0A 00 for "\n" and 0D 00 for "\r".
        byte[] lfCh = new byte[]{'\n'};
        byte[] crCh = new byte[]{'\r'};
        if (charset != null) {
            ByteBuffer bb = charset.encode("\r");
            crCh = new byte[bb.limit()];
            bb.get(crCh);

            bb = charset.encode("\n");
            lfCh = new byte[bb.limit()];
            bb.get(lfCh);
        }
        // 单字节编码
        if (crCh.length == 1) {
            // Stops one byte short of the end so buff[k + 1] stays in range; a break in the very
            // last byte is not examined.
            for (int k = 0; k < nread - 1; k++) {
                if (buff[k] == lfCh[0]) {
                    ret = LF;
                    break;
                } else if (buff[k] == crCh[0]) {
                    if (buff[k + 1] == lfCh[0]) {
                        ret = CRLF;
                    } else {
                        ret = CR;
                    }
                    break;
                }
            }
        }
        // 双字节编码
        else {
            // Steps two bytes at a time from offset 0, so only code units at even offsets are
            // compared.
            for (int k = 0; k < nread - 2; k += 2) {
                if (buff[k] == lfCh[0] && buff[k + 1] == lfCh[1]) {
                    ret = LF;
                    break;
                } else if (buff[k] == crCh[0] && buff[k + 1] == crCh[1]) {
                    if (buff[k + 2] == lfCh[0] && buff[k + 3] == lfCh[1]) {
                        ret = CRLF;
                    } else {
                        ret = CR;
                    }
                    break;
                }
            }
        }
        return ret;
    }


    public static boolean checkAppTempFolder() {
        boolean ret = false;
        // Deletes the app temporary folder with its contents when it exists, ignoring any failure.
        File rootTempDir = new File(FileBrowser.APP_TMP_FOLDER);
        if (rootTempDir.exists()) {
            try {
                FileUtils.deleteDirectory(rootTempDir);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static interface onSaveFileFinishedInterface {
        void onSaveFinished(boolean result);
    }

    public void reload(String newEncode) {
        // The old task is cancelled before a new one starts. The new load only rereads the file if
        // mFileDes.mList is empty at that point.
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
        initDatas(newEncode);
    }

    public int checkFile() {
        // An existing file is FILE_MODIFIED when its timestamp is newer than mLastModify, and
        // FILE_NORMAL otherwise. A missing file is FILE_NORMAL when marked new and FILE_DELETED
        // otherwise.
        File file = new File(mFileDes.mFileName);
        if (file.exists()) {
            long time = file.lastModified();
            if (time > mFileDes.mLastModify) {
                return FILE_MODIFIED;
            }
        } else if (mFileDes.mIsNewFile) {
            return FILE_NORMAL;
        } else {
            return FILE_DELETED;
        }

        return FILE_NORMAL;
    }
}
