package com.melsavio.texteditor.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtils {

    /**
     * Free space, in bytes, below which the external storage counts as full.
     */
    private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

    /**
     * Lists the roots of the mounted storages. The internal card comes first, as
     * Environment.getExternalStorageDirectory() gives it. Every other root is canonical, without a
     * trailing slash, e.g. "/storage/1234-ABCD" for an SD card.
     */
    public static ArrayList<String> getInternalAndExternalStoragePath(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        String internal = Environment.getExternalStorageDirectory().getPath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            list.add(internal);
        }
        // Each storage has the app folder under <root>/Android/data/. The first one listed is the
        // internal card, and a storage that is not available is listed as null.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getPath();
            int index = path.indexOf("/Android/data/");
            if (index <= 0) {
                continue;
            }
            try {
                String root = new File(path.substring(0, index)).getCanonicalPath();
                if (!root.startsWith(internal) && !list.contains(root)) {
                    list.add(root);
                }
            } catch (IOException e) {
            }
        }
        return list;
    }

    public static boolean isSpaceAvailable() {
        return Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_SPACE;
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }

    public static void deleteDir(String path) {
        deleteDirectory(new File(path));
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(File dir) {
        clearDir(dir);
        dir.delete();
    }

    /**
     * Deletes everything in the folder and keeps the folder itself.
     */
    public static void clearDir(String path) {
        clearDir(new File(path));
    }

    private static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirectory(f);
            } else {
                f.delete();
            }
        }
    }

    /**
     * Creates the folder, or for a file its parent folder, and returns whether it exists now.
     */
    public static boolean makeSurePathExists(File file, boolean isDir) {
        File dir = isDir ? file : file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.exists();
    }
}
