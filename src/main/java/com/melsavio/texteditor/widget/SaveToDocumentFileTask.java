/*
 * Writes an editor's text, held as a list of FileBlocks, to a DocumentFile on a background thread
 * and reports the outcome to a callback on the main thread. Each block's text has its line breaks
 * rewritten to the chosen style, is encoded in the target charset and appended to one output
 * stream opened through the application's ContentResolver.
 */
package com.melsavio.texteditor.widget;

import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.melsavio.texteditor.activity.TextEditorApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SaveToDocumentFileTask extends AsyncTask<CharSequence, Integer, Boolean> {
    private SmartFileReader.onSaveFileFinishedInterface mCallBack;
    private int mLineBreak;
    private String mCharSet;
    DocumentFile mFile;
    ArrayList<FileBlock> mlist;

    public SaveToDocumentFileTask(final DocumentFile file, ArrayList<FileBlock> list,
                                  String charSet, String newCharset,
                                  int lineBreak,
                                  SmartFileReader.onSaveFileFinishedInterface callBack) {
        mlist = list;
        mFile = file;
        mLineBreak = lineBreak;

        // The text is written in newCharset. A null or empty one falls back to utf-8.
        if (TextUtils.isEmpty(newCharset)) {
            mCharSet = "utf-8";

        } else {
            mCharSet = newCharset;
        }

        mCallBack = callBack;
    }

    @Override
    protected Boolean doInBackground(CharSequence... params) {
        // Nothing is written, and the result is false, when the file is null, is not a regular
        // file or cannot be written.
        return mFile != null && mFile.isFile() && mFile.canWrite() ? writeToFile(mlist, mFile, mCharSet, mLineBreak) : false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the main thread, so the callback may touch views.
        if (mCallBack != null) {
            mCallBack.onSaveFinished(result);
        }
    }

    private static boolean writeToFile(ArrayList<FileBlock> list, DocumentFile file, String encoding, int lineBreak) {
        OutputStream out = null;
        boolean res;
        try {
            int offset = 0;
            out = TextEditorApplication.getInstance().
                    getContentResolver().openOutputStream(file.getUri());

            for (FileBlock b : list) {
                String text = b.getTextFromFile();
                // a negative line break keeps the text as is
                if (lineBreak > -1) {
                    // Each pattern lists "\r\n" first so an existing pair is matched as one break.
                    // With CRLF, "a\r\nb\nc\rd" becomes "a\r\nb\r\nc\r\nd", not "\r\r\n". Any
                    // other non-negative value leaves the text unchanged.
                    if (lineBreak == SmartFileReader.CRLF) {
                        text = text.replaceAll("\r\n|\n|\r", "\r\n");

                    } else if (lineBreak == SmartFileReader.LF) {
                        text = text.replaceAll("\r\n|\r", "\n");

                    } else if (lineBreak == SmartFileReader.CR) {
                        text = text.replaceAll("\r\n|\n", "\r");

                    }
                }

                // Empty blocks are skipped.
                if (text.length() > 0) {
                    final byte[] buffer = text.getBytes(encoding);
                    out.write(buffer, 0, buffer.length);
                    offset += buffer.length;
                }

            }

            res = true;
        } catch (Exception e) {
            // Any exception, including an unsupported encoding name in getBytes, makes the save
            // false; bytes from earlier blocks may already have been written.
            res = false;
        } finally {
            if (null != out) {
                // Closing commits the last bytes, so a failing close fails the save.
                try {
                    out.close();
                } catch (IOException e) {
                    res = false;
                }
            }
        }
        return res;
    }


}
