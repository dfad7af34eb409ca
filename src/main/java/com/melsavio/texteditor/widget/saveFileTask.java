/*
 * Writes a document's blocks to a file on a background thread and reports success to a callback.
 * doInBackground first truncates the file to zero length, then appends each block's text in list
 * order, optionally converting line breaks and encoding with the chosen charset, or UTF-8 when
 * none is given. The Boolean result reaches the callback through onPostExecute.
 */
package com.melsavio.texteditor.widget;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.RandomAccessFile;
import java.util.ArrayList;

public class saveFileTask extends AsyncTask<CharSequence, Integer, Boolean> {
	String mFileName;
	ArrayList<FileBlock> mlist;
	private String mCharSet;
	private SmartFileReader.onSaveFileFinishedInterface mCallBack;
	private int mLineBreak;

	public saveFileTask(String fileName, ArrayList<FileBlock> list,
			String charSet, String newCharSet, int lineBreak,
			SmartFileReader.onSaveFileFinishedInterface callBack) {
		mlist = list;
		mFileName = fileName;
		mLineBreak = lineBreak;
		if (TextUtils.isEmpty(newCharSet)) {
			this.mCharSet = "utf-8";
		} else {
			this.mCharSet = newCharSet;
		}
		mCallBack = callBack;
	}

	@Override
	protected Boolean doInBackground(CharSequence... params) {
		RandomAccessFile raf = null;
		try {
			// Truncating first makes the appends below start from an empty file.
			raf = new RandomAccessFile(mFileName, "rw");
			raf.setLength(0);
		} catch (Exception e) {

		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
		return writeToFile(mlist, mFileName, mCharSet, mLineBreak);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallBack != null) {
			mCallBack.onSaveFinished(result);
		}
	}

	/**
	 * Returns false if any block fails to read, convert, encode or write; blocks written before
	 * the failure stay in the file.
	 */
	private static boolean writeToFile(ArrayList<FileBlock> list,
			String filePath, String encoding, int lineBreak) {
		boolean res = true;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(filePath, "rw");
			for (FileBlock b : list) {
				String text = b.getTextFromFile();
				// -1 or below keeps line breaks as they are. With LF, "a\r\nb\rc" becomes "a\nb\nc".
				if (lineBreak > -1) {
					if (lineBreak == SmartFileReader.CRLF) {
						text = text.replaceAll("\r\n|\n|\r", "\r\n");
					} else if (lineBreak == SmartFileReader.CR) {
						text = text.replaceAll("\r\n|\n", "\r");
					} else if (lineBreak == SmartFileReader.LF) {
						text = text.replaceAll("\r\n|\r", "\n");
					}
				}
				// Empty blocks write nothing.
				if (text.length() > 0) {
					byte[] buffer = text.getBytes(encoding);
					// Seeking to the current length appends each block after the previous one.
					raf.seek(raf.length());
					raf.write(buffer);
				}

			}
		} catch (Exception e) {
			res = false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
		return res;
	}
}
