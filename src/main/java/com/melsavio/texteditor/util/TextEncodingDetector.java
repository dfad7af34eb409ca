/*
 * Guesses the character encoding of a byte array or a file with the Mozilla chardet detector,
 * acting as its observer. One detector is created on first use and reset for later calls. The two
 * fields that Notify sets are cleared at the start of each call, so an instance serves one
 * detection at a time. Notify records the charset the detector settles on. If there is none, the
 * file path falls back to the first probable charset.
 */
package com.melsavio.texteditor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class TextEncodingDetector implements nsICharsetDetectionObserver {
    public final static String TAG = "TextEncodingDetector";

    private final static boolean DEBUG = false;

    /**
     * Empty until Notify or the fallback in detectFileEncoding sets it.
     */
    private String mEncoding = "";
    private boolean mFound = false;
    private nsDetector mNsDetector = null;

    public TextEncodingDetector() {
    }

    public String detectFileEncodingFromBytes(byte[] buf) {
        mFound = false;
        mEncoding = "";

        nsDetector det;
        if (mNsDetector == null) {
            det = new nsDetector();
            // Registers this object so Notify receives the detector's answer.
            det.Init(this);
            mNsDetector = det;
        } else {
            det = mNsDetector;
            det.Reset();
        }

        int len = buf.length;
        boolean isItAscii = true;
        if (isItAscii) {
            isItAscii = det.isAscii(buf, len);
        }
        if (!isItAscii) {
            det.DoIt(buf, len, false);
        }
        // DataEnd lets the detector report from what it has seen. This method returns whatever
        // Notify set, or the empty string if it set nothing.
        det.DataEnd();

        if (mEncoding.equals("windows-1252")) {
            mEncoding = "utf-16";
        }

        return mEncoding;
    }

    public String detectFileEncoding(File file) {
        mFound = false;
        mEncoding = "";
        nsDetector det;
        if (mNsDetector == null) {
            det = new nsDetector();
            det.Init(this);
            mNsDetector = det;
        } else {
            det = mNsDetector;
            det.Reset();
        }

        BufferedInputStream inStream = null;

        try {
            inStream = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[1024];
            int len;
            boolean done = false;
            boolean isItAscii = true;
            // stop reading once the detector has decided
            while (!done && (len = inStream.read(buf, 0, buf.length)) != -1) {
                if (isItAscii) {
                    // After the first non-ASCII chunk, isItAscii stays false and later chunks skip
                    // the ASCII test.
                    isItAscii = det.isAscii(buf, len);
                }
                if (!isItAscii && !done) {
                    // Only data from the first non-ASCII chunk onward is passed to DoIt; earlier
                    // ASCII chunks are not fed to the detector.
                    done = det.DoIt(buf, len, false);
                }
            }
            det.DataEnd();
            // A file of only ASCII bytes, including an empty file whose loop never runs, is
            // reported as UTF-8.
            if (isItAscii) {
                mEncoding = "UTF-8";
                mFound = true;
            }
        } catch (Exception e) {
            // Give up, don't bother with the encoding
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
        }

        if (!mFound) {
            // When Notify never fired and there are no candidates, the result is null rather than
            // an empty string.
            String[] prob = det.getProbableCharsets();
            if (prob.length > 0) {
                mEncoding = prob[0];
            } else {
                return null;
            }
        }

        if (mEncoding.equals("windows-1252")) {
            mEncoding = "UTF-16";
        }

        return mEncoding;
    }

    @Override
    public void Notify(String charset) {
        // Called by the detector. If it is called more than once, the latest charset replaces the
        // earlier one.
        mFound = true;
        mEncoding = charset;
    }
}
