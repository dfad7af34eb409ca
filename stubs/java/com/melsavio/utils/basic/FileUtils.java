package com.melsavio.utils.basic;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's shared utils library, which no registry serves: the file helpers the
 * app calls, all UTF-8.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static String readFileContentAsString(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Failures are logged, never thrown.
     */
    public static void writeTextFile(String text, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + file, e);
        }
    }

    /**
     * Copies the whole stream into the file and closes the stream. False on any error.
     */
    public static boolean copyStreamToFile(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying to " + file, e);
            return false;
        }
    }
}
