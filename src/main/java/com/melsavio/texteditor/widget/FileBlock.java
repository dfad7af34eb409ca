/*
 * Holds one slice of a large file that is edited in pieces inside a shared Editable. A slice is
 * read either from a byte range of the original file or, once it has been written, from its own
 * temp file named after its index. prepare decodes the bytes, turns every line ending into \n, and
 * places two zero-width BlockSpan marks at the ends of the text. After that text is inserted into
 * an Editable, getStart and getEnd find the slice's current range from those marks. save,
 * forceSave, onRemove and replaceAll write the text back to the temp file and clear
 * mIsSameWithOriginal so that later reads use it. toString and stringToDes carry the slice's
 * bookkeeping through JSON.
 */
package com.melsavio.texteditor.widget;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.melsavio.texteditor.helper.Search;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FileBlock {
    private static final String TAG = "FileBlock";
    private static final boolean DEBUG = false;
    /**
     * Return codes of replaceAll: text replaced in the live Editable, nothing done, or the slice's
     * temp file rewritten while it is not on screen.
     */
    public static final int REPLACE_ALL_SHOWN_AND_DO = 1;
    public static final int REPLACE_ALL_NOT_DO = -1;
    public static final int REPLACE_ALL_NOT_SHOWN = 0;

    CharSequence mText;
    String mFileName;
    int mIndex;
    /**
     * Used only while mIsSameWithOriginal is true: the byte offset and length of this slice in
     * mFileName. Once the slice has been written, reads take the whole temp file at mName instead.
     */
    long mOffset;
    long mLen;
    String mCharSet;
    String mName;
    private boolean isShown;
    private boolean isSaving;
    private int mAllSize;
    public int mLinecount;
    /**
     * Static, so the value is shared by every block; within this class only forceSave writes it.
     */
    public static int mLine = 0;
    boolean mIsEndWithLB;
    public int end;
    int start;
    boolean isChanged;
    boolean mIsSameWithOriginal;
    String mTmpFile;
    BlockSpan mStartSpan;
    BlockSpan mEndSpan; // to get the span

    public FileBlock() {
        isSaving = false;
        isShown = false;
        mText = new SpannableString("");
        mStartSpan = null;
        mEndSpan = null;
        mCharSet = "UTF-8";
    }

    public FileBlock(int index, long offset, long len, String tmpFile, String fileName, String charSet) {
        isSaving = false;
        isShown = false;
        mText = new SpannableString("");
        mStartSpan = null;
        mEndSpan = null;
        mCharSet = "UTF-8";

        File f = new File(tmpFile);
        // Creates the temp directory before any write to mName needs it; mkdirs also makes missing
        // parents.
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
        this.mTmpFile = tmpFile;
        mIndex = index;
        mOffset = offset;
        mLen = len;
        mIsSameWithOriginal = true;
        // Each slice gets its own temp file, named by its index, inside the shared temp directory.
        mName = tmpFile + "/" + mIndex;
        mFileName = fileName;
        mCharSet = charSet;
        mEndSpan = new BlockSpan(mIndex);
        mStartSpan = new BlockSpan(mIndex);
    }

    @Override
    public String toString() {

        // Only the bookkeeping fields are written. The text, isShown and mAllSize are left out, so
        // a block rebuilt by stringToDes starts not shown with empty text.
        JSONObject o = new JSONObject();

        try {

            o.put("mFileName", mFileName);
            o.put("mName", mName);
            o.put("index", mIndex);
            o.put("offset", mOffset);
            o.put("len", mLen);
            o.put("isSame", mIsSameWithOriginal);

            o.put("start", start);
            o.put("end", end);
            o.put("mLinecount", mLinecount);
            o.put("mIsEndWithLB", mIsEndWithLB);
            o.put("isChanged", isChanged);
            o.put("mCharSet", mCharSet);
            o.put("mTmpFile", mTmpFile);

        } catch (JSONException e) {
            return o.toString();
        }

        return o.toString();

    }

    /**
     * Returns null if the string is not JSON or lacks any of the keys written by toString. The
     * no-argument constructor leaves the marks null, so initSpan must run before getStart or
     * getEnd can work.
     */
    public static FileBlock stringToDes(String scr) {

        FileBlock des = new FileBlock();
        try {
            JSONObject o = new JSONObject(scr);

            des.mFileName = o.getString("mFileName");
            des.mName = o.getString("mName");
            des.mIndex = o.getInt("index");
            des.mOffset = o.getLong("offset");
            des.mLen = o.getLong("len");
            des.mIsSameWithOriginal = o.getBoolean("isSame");

            des.start = o.getInt("start");
            des.end = o.getInt("end");
            des.mLinecount = o.getInt("mLinecount");
            des.mIsEndWithLB = o.getBoolean("mIsEndWithLB");
            des.isChanged = o.getBoolean("isChanged");

            des.mCharSet = o.getString("mCharSet");
            des.mTmpFile = o.getString("mTmpFile");

            des.initSpan();

        } catch (JSONException e) {
            return null;
        }

        return des;

    }

    public void initSpan() {
        if (mEndSpan == null)
            mEndSpan = new BlockSpan(mIndex);

        if (mStartSpan == null)
            mStartSpan = new BlockSpan(mIndex);

    }

    public void setChanged() {
        this.isChanged = true;
    }

    /**
     * Must run before mText is inserted into the Editable, because only this method attaches the
     * boundary marks. It also flags the block as shown, even if the read fails.
     */
    public void prepare() {

        isShown = true;
        RandomAccessFile raf = null;
        try {

            long len = 0;
            long offset = 0;
            if (mIsSameWithOriginal) {
                raf = new RandomAccessFile(mFileName, "r");
                offset = mOffset;
                len = mLen;
            } else {
                raf = new RandomAccessFile(mName, "r");
                offset = 0;
                len = raf.length();
            }
            if (len > 0) {
                // The whole slice is read in one array, so its length must fit in an int.
                byte[] b = new byte[(int) len];
                raf.seek(offset);
                raf.read(b);

                // Both \r\n and a lone \r become \n, so character offsets in the editor no longer
                // match byte offsets in the file.
                String s = new String(b, mCharSet).replaceAll("\r\n|\r", "\n");
                mText = new SpannableString(s);
                // Stores the decoded length minus the value Search.SyncSearch returns for \n in
                // the text.
                mAllSize = mText.length() - Search.SyncSearch("\n", s);

            }

        } catch (Exception e) {

            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e1) {
            }

        } finally {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e) {
            }

        }

        // mText is never null here, so the marks are always attached: a start mark at 0 and an end
        // mark at the text's length. These are zero-width marks, and BlockSpan is a NoCopySpan, so
        // copying the text does not carry them along.
        if (mText != null) {
            ((Spannable) mText).setSpan(mStartSpan, 0, 0,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((Spannable) mText).setSpan(mEndSpan, mText.length(),
                    mText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

    }

    public int getFileBlocksize() {
        return mAllSize;
    }

    /**
     * A shown block's live text lives in the Editable and may be newer than anything on disk; a
     * hidden block is read back from its file.
     */
    public String getRealText(Editable e) {
        if (isShowing()) {
            return getShowingText(e);
        } else {
            return getTextFromFile();
        }
    }

    public String getShowingText(Editable e) {

        int s = getStart(e);
        int end = getEnd(e);
        String result = "";

        // getStart and getEnd return -1 when a mark is not attached to this Editable, and the
        // checks turn that case into an empty result. Because s must also be below the length, a
        // range at the very end is empty too: in a 10-char Editable, s = 10 and end = 10 give "".
        if (s >= 0 && end >= 0 && end <= e.length() && s < e.length()
                && s <= end) {
            try {
                CharSequence cs = e.subSequence(s, end);
                result = TextUtils.isEmpty(cs) ? "" : cs.toString();
            } catch (Exception e1) {
                result = "";
            }
        }

        return result;

    }

    /**
     * Reads from the same source prepare would use and returns "" on an empty source or any I/O or
     * decoding error.
     */
    public String getTextFromFile() {

        RandomAccessFile raf = null;

        try {
            long offset;
            long len;
            if (mIsSameWithOriginal) {
                raf = new RandomAccessFile(mFileName, "r");
                offset = mOffset;
                len = mLen;
            } else {
                raf = new RandomAccessFile(mName, "r");
                offset = 0;
                len = raf.length();
            }

            if (len <= 0) {

                return "";
            }

            byte[] b = new byte[(int) len];
            raf.seek(offset);
            raf.read(b);

            return new String(b, mCharSet).replaceAll("\r\n|\r", "\n");

        } catch (Exception e) {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e1) {
            }

            return "";
        } finally {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e) {
            }
        }
    }

    public int getEnd(Editable mE) {
        // The marks have zero width, so getSpanEnd gives the same position as getSpanStart.
        return mE.getSpanEnd(mEndSpan);
    }


    public int getStart(Editable mE) {
        return mE.getSpanEnd(mStartSpan);
    }


    /**
     * Zero-width marker carrying the block index. Each block creates one for its start and one for
     * its end.
     */
    public class BlockSpan implements NoCopySpan {
        int index;

        public BlockSpan(int i) {
            index = i;
        }


    }

    /**
     * Runs when the block leaves the Editable. Text is written only if it was changed. The shown
     * state and in-memory text are reset in every case, so a later prepare reads again from the
     * file.
     */
    public void onRemove(String text) {
        if (isChanged) {

            mIsSameWithOriginal = false;
            RandomAccessFile raf = null;
            try {

                raf = new RandomAccessFile(mName, "rw");

                byte[] b = text.getBytes(mCharSet);
                isSaving = true;
                raf.seek(0);
                raf.write(b);
                // Truncating after the write drops leftover bytes from longer earlier content; for
                // example, writing 6 bytes over a 10-byte file leaves 6.
                raf.setLength(b.length);

            } catch (Exception e) {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e1) {
                }

            } finally {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e) {
                }

            }

            mLinecount = Search.SyncSearch("\n", text);
            mIsEndWithLB = text.endsWith("\n");

            isChanged = false;
        }
        isSaving = false;
        isShown = false;
        mText = new SpannableString("");

    }

    /**
     * Empties the temp file and switches reads to it, so the block reads back as "" from then on.
     */
    public void clearByCutAll() {

        mIsSameWithOriginal = false;
        RandomAccessFile raf = null;
        try {

            raf = new RandomAccessFile(mName, "rw");

            raf.seek(0);
            raf.setLength(0);

        } catch (Exception e) {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e1) {
            }

        } finally {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e) {
            }

        }

        mLinecount = 0;
        mIsEndWithLB = false;

    }

    /**
     * Writes the given text back to the temp file and recounts its lines. Unlike onRemove, it does
     * not change the shown state.
     */
    public void recoverdByCutAll(String text) {
        mIsSameWithOriginal = false;

        RandomAccessFile raf = null;
        try {

            raf = new RandomAccessFile(mName, "rw");

            byte[] b = text.getBytes(mCharSet);
            isSaving = true;
            raf.seek(0);
            raf.write(b);
            raf.setLength(b.length);

        } catch (Exception e) {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e1) {
            }

        } finally {
            try {
                if (raf != null)
                    raf.close();

            } catch (Exception e) {
            }

        }

        mLinecount = Search.SyncSearch("\n", text);
        mIsEndWithLB = text.endsWith("\n");

    }

    /**
     * Does nothing unless the block is shown, since the text to save is read from the live range
     * in the Editable.
     */
    public void save(Editable e) {
        File f = new File(mTmpFile);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }

        if (isShowing()) {
            String text = getShowingText(e);
            mIsSameWithOriginal = false;

            RandomAccessFile raf = null;
            try {

                raf = new RandomAccessFile(mName, "rw");

                byte[] b = text.getBytes(mCharSet);
                isSaving = true;
                raf.seek(0);
                raf.write(b);
                raf.setLength(b.length);

            } catch (Exception e1) {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e2) {
                }

            } finally {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e1) {
                }

            }

            mLinecount = Search.SyncSearch("\n", text);
            mIsEndWithLB = text.endsWith("\n");
        }
    }

    /**
     * Writes the same way as save, and also sets the static mLine to 1.
     */
    public void forceSave(Editable e) {

        File f = new File(mTmpFile);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }

        if (isShowing()) {
            String text = getShowingText(e);
            mIsSameWithOriginal = false;

            RandomAccessFile raf = null;
            try {

                raf = new RandomAccessFile(mName, "rw");

                byte[] b = text.getBytes(mCharSet);
                isSaving = true;
                raf.seek(0);
                raf.write(b);
                raf.setLength(b.length);

            } catch (Exception e1) {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e2) {
                }

            } finally {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e1) {
                }

            }

            mLine = 1;
            mLinecount = Search.SyncSearch("\n", text);
            mIsEndWithLB = text.endsWith("\n");
        }

    }

    public void reCountLine(Editable e) {
    }

    /**
     * The search string is quoted, so it matches literally and regex characters in it have no
     * effect. Any exception skips the rest and returns the value set so far, which starts at
     * REPLACE_ALL_NOT_DO.
     */
    public int replaceAll(Editable mE, String source, String target, UndoHandler mUH) {

        int ret = REPLACE_ALL_NOT_DO; // not modified in shown area

        try {
            if (isShowing()) {

                int start = getStart(mE);
                int end = getEnd(mE);
                if (start >= 0 && end >= 0) {
                    CharSequence cs = mE.subSequence(start, end);
                    if (TextUtils.isEmpty(cs)) {
                        ret = REPLACE_ALL_NOT_DO;
                    } else {
                        String text = cs.toString();
                        text = text.replaceAll(Pattern.quote(source), target);

                        mUH.askIgnore();
                        mE.replace(start, end, text);

                        // Replacing the whole range can move the zero-width marks, so they are put
                        // back at start and start + new length with their old flags. For example,
                        // a range of 10..20 replaced by 15 chars puts the marks at 10 and 25.
                        int fs = mE.getSpanFlags(mStartSpan);
                        int fe = mE.getSpanFlags(mEndSpan);

                        mE.removeSpan(mStartSpan);
                        mE.removeSpan(mEndSpan);
                        mE.setSpan(mStartSpan, start, start, fs);
                        mE.setSpan(mEndSpan, text.length() + start, text.length() + start, fe);

                        isChanged = true;

                        ret = REPLACE_ALL_SHOWN_AND_DO;
                    }

                } else {
                    ret = REPLACE_ALL_NOT_DO; // not modified in shown area
                }

            } else {

                // A hidden block is edited on disk: its file text is rewritten and reads switch to
                // the temp file. This branch returns REPLACE_ALL_NOT_SHOWN even when nothing
                // matched.
                String text = getTextFromFile();
                text = text.replaceAll(Pattern.quote(source), target);
                mIsSameWithOriginal = false;

                RandomAccessFile raf = null;
                try {

                    raf = new RandomAccessFile(mName, "rw");

                    byte[] b = text.getBytes(mCharSet);
                    raf.seek(0);
                    raf.write(b);
                    raf.setLength(b.length);

                } catch (Exception e) {
                    try {
                        if (raf != null)
                            raf.close();

                    } catch (Exception e1) {
                    }

                } finally {
                    try {
                        if (raf != null)
                            raf.close();

                    } catch (Exception e) {
                    }

                }

                ret = REPLACE_ALL_NOT_SHOWN; // not shown area is modified
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public boolean isShowing() {
        return isShown;
    }

    /**
     * For a shown block, writes the live text to the temp file and returns the value
     * Search.SyncSearch gives for \n in that text. A block that is not shown gives 0.
     */
    public int getLineCount(Editable tmpE) {
        File f = new File(mTmpFile);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }

        int count = 0;
        if (isShowing()) {
            String text = getShowingText(tmpE);

            RandomAccessFile raf = null;
            try {

                raf = new RandomAccessFile(mName, "rw");

                byte[] b = text.getBytes(mCharSet);
                raf.seek(0);
                raf.write(b);
                raf.setLength(b.length);

            } catch (Exception e) {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e1) {
                }

            } finally {
                try {
                    if (raf != null)
                        raf.close();

                } catch (Exception e) {
                }

            }

            count = Search.SyncSearch("\n", text);

        }
        return count;

    }

}
