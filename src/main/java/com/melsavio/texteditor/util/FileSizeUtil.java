/*
 * Works out the size of a file, or of a folder with everything in it, and formats it with two
 * decimals in B, KB, MB or GB. getByteCountToDisplaySize replaces a "0B" result with the size of a
 * matching file in the app's external files folder.
 */
package com.melsavio.texteditor.util;

import android.content.Context;
import android.os.Environment;

import com.melsavio.texteditor.widget.MelsaVioEditText;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtil {

    /**
     * Sizes a file, or a folder with everything in it, as a readable text. For example, 1536 bytes
     * give "1.50KB". An empty or missing file gives "0B".
     */
    public static String getAutoFileOrFilesSize(String path) {
        return formatFileSize(getSize(new File(path)));
    }

    public static String getByteCountToDisplaySize(Context context, MelsaVioEditText editText, String size) {
        // Only a zero size is looked up again. If several files match, the last one listed wins,
        // and a display name without a dot keeps "0B".
        if (size.equals("0B")) {
            String displayName = editText.getFileDes().mDisplayName;
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                    + context.getPackageName() + "/files");
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (displayName.contains(".")) {
                        // The name up to its first dot: "notes.tar.gz" gives "notes".
                        String name = displayName.substring(0, displayName.indexOf("."));
                        if (file.getName().contains(name)) {
                            size = getAutoFileOrFilesSize(file.getPath());
                        }
                    }
                }
            }
        }
        return size;
    }

    private static long getSize(File file) {
        if (!file.isDirectory()) {
            // A missing path has length 0, so it adds nothing.
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }

    private static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        // Zero is handled apart because "#.00" would format it as ".00"; for example, 512 gives
        // "512.00B".
        if (size == 0) {
            return "0B";
        } else if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        } else {
            return df.format((double) size / 1073741824) + "GB";
        }
    }
}
