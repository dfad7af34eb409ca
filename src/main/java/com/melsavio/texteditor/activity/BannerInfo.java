/*
 * Loads a promotional banner described by a small JSON config file in the app's files directory,
 * and caches its image beside it. A config holds an enable flag, a link and an image URL.
 * loadConfig parses it, reads a version number from the file name, and then does one of three
 * things: decodes the cached image, starts a background download, or deletes the cache when the
 * banner is disabled. Downloads go to a temporary file that is renamed over the cached image only
 * on success. A static task field lets at most one download run at a time across all instances.
 */
package com.melsavio.texteditor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.melsavio.utils.basic.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerInfo {
    /**
     * Shared by every instance and non-null while a download runs; onPostExecute resets it on the
     * main thread, so a request made during a download is dropped rather than queued.
     */
    private static DownloadImageTask mDownloadImageTask;
    private final File mBaseDir;
    private final String mPkgName;
    private String url;
    private String imgUrl;
    private Bitmap bImage;
    private int mConfigVersion;
    private boolean enable;

    private static final boolean DEBUG = true;
    private static final String TAG = "BannerInfo";
    private static final String IMG_FILENAME = "banner_img";
    private static final String TEMP_IMG_FILENAME = IMG_FILENAME + ".tmp";
    /* config file content -- {"enable"=false, "link"="http://xxx", "img"="http://yyy"} */
    private static final String JSON_KEY_ENABLE = "enable";
    private static final String JSON_KEY_LINK = "link";
    private static final String JSON_KEY_IMG = "img";
    public static final String CONFIG_KEY_BANNER = "promote_info";

    /**
     * Uses the first stored config whose name starts with the banner key; true from loadConfig
     * means an enabled banner whose cached image decodes.
     */
    public static void loadLocal(Context context) {
        BannerInfo info = new BannerInfo(context);

        File configFile = info.getConfigFile();
        boolean valid = info.loadConfig(configFile, false);
        if (valid) {
            info.getUrl();
            info.getImage();
        }
    }

    /**
     * Forced mode: an enabled config starts a fresh download even when a cached image exists,
     * unless a download is already running.
     */
    public static void handleUpdate(Context context, String filePath) {
        File f = new File(filePath);
        new BannerInfo(context).loadConfig(f, true);
    }
    public static void startLinkInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // The explicit package is set only when this app's own package name contains "browser",
        // which limits the intent to this app; otherwise the system picks the viewer.
        final String pkgName = context.getPackageName();
        if (pkgName != null && pkgName.contains("browser")) {
            intent.setPackage(pkgName);
        }
        context.startActivity(intent);
    }
    public BannerInfo(Context context) {
        mBaseDir = context.getFilesDir();
        mPkgName = context.getPackageName();
    }
    /**
     * Appends a ref query parameter holding this app's package name, so a link with no query gains
     * "?ref=" followed by the package name; if parsing or building throws, the stored link is
     * returned unchanged.
     */
    public String getUrl() {
        String ret = url;
        try {
            Uri.Builder ub = Uri.parse(url).buildUpon();
            ub.appendQueryParameter("ref", mPkgName);

            ret = ub.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "", e);
        }
        return ret;
    }
    public Bitmap getImage() {
        return bImage;
    }
    public int getConfigVersion() {
        return mConfigVersion;
    }

    /**
     * Returns true only when the banner is enabled, the download is not forced and the cached
     * image decodes; every path that starts a download, disables the banner or throws returns
     * false.
     */
    synchronized public boolean loadConfig(File configFile, boolean forceDownload) {
        if (DEBUG) Log.d(TAG, "loadConfig forceDownload = " + forceDownload + " file = " + configFile);
        if (configFile == null || !configFile.exists() || !configFile.isFile()) {
            return false;
        }
        try {
            // A JSON parse failure is only logged inside parseJson, so the fields keep their
            // earlier values; on a fresh instance enable is still false, and the cached images are
            // deleted below.
            String content = FileUtils.readFileContentAsString(configFile);
            parseJson(content);
            mConfigVersion = getConfigVersion(configFile);

            if (enable) {
                if (forceDownload) {
                    downloadImage();
                } else {
                    File bannerImageFile = new File(mBaseDir, IMG_FILENAME);
                    if (!bannerImageFile.exists() || !bannerImageFile.isFile()) {
                        downloadImage();
                    } else {
                        if (DEBUG) Log.d("TEST", " = = bannerImageFile: " + bannerImageFile.getAbsolutePath());
                        Bitmap bmp = BitmapFactory.decodeFile(bannerImageFile.getAbsolutePath());
                        if (bmp != null) {
                            bImage = bmp;
                            return true;
                        } else {
                            downloadImage();
                        }
                    }
                }
            } else {
                // A disabled banner removes both the cached image and any leftover temporary file,
                // so enabling it later downloads the image again.
                File bannerImageFile = new File(mBaseDir, IMG_FILENAME);
                File tempImageFile = new File(mBaseDir, TEMP_IMG_FILENAME);
                bannerImageFile.delete();
                tempImageFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "", e);
        }
        return false;
    }
    public File getConfigFile() {
        return getStoredConfigInfo(mBaseDir, CONFIG_KEY_BANNER);
    }

    /**
     * All three keys must be present with the right types; a JSONException leaves enable, url and
     * imgUrl untouched, because they are assigned only after every read succeeds.
     */
    private void parseJson(String json) {
        try {
            JSONObject mBj = new JSONObject(json);
            boolean enable = mBj.getBoolean(JSON_KEY_ENABLE);

            String link = mBj.getString(JSON_KEY_LINK);
            String img = mBj.getString(JSON_KEY_IMG);
            this.enable = enable;
            this.url = link;
            this.imgUrl = img;
            if (DEBUG) Log.d(TAG, "enable = " + enable + " link = " + link + " img = " + img);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }
    private void downloadImage() {
        File imageFile = new File(mBaseDir, IMG_FILENAME);
        File tempImageFile = new File(mBaseDir, TEMP_IMG_FILENAME);
        if (mDownloadImageTask == null) {
            mDownloadImageTask = new DownloadImageTask(imgUrl, tempImageFile, imageFile);
            mDownloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        private String imageUrl;
        private File imgFile;
        private File tmpImageFile;

        private DownloadImageTask(String imageUrl, File tmpImageFile, File imgFile) {
            this.imageUrl = imageUrl;
            this.tmpImageFile = tmpImageFile;
            this.imgFile = imgFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writing to the temporary name first means a failed or interrupted copy never
            // replaces a good cached image.
            boolean result = downloadImageInner(imageUrl, tmpImageFile);
            if (DEBUG) Log.d(TAG, "downloadImage result = " + result);
            if (result) {
                tmpImageFile.renameTo(imgFile);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mDownloadImageTask = null;
        }
    }
    /**
     * Returns true only for an HTTP 200 response whose body FileUtils copies successfully; any
     * other status or any exception gives false, and the finally block disconnects any opened
     * connection.
     */
    private boolean downloadImageInner(String imageUrl, File imageFile) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 10 s each for connecting and for every read, so a stalled body ends the task.
            conn.setConnectTimeout(10*1000);
            conn.setReadTimeout(10*1000);
            conn.setDoInput(true);
            conn.connect();
            int httpResponseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK != httpResponseCode) {
                return false;
            }
            InputStream inStrm = conn.getInputStream();
            return FileUtils.copyStreamToFile(inStrm, imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Error connecting server..", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }


    /**
     * Takes the text between the last "_#_" and the ".config" suffix as the version, e.g.
     * promote_info_#_12.config gives 12; a name without the suffix, or whose last segment is not
     * an integer, gives 0.
     */
    private int getConfigVersion(File file) {
        String fileName = file.getName();
        String end = ".config";
        int ver = 0;
        if (fileName.endsWith(".config")) {
            String version = "";
            String[] nameSegs = fileName.substring(0, fileName.length() - end.length()).split("_#_");
            if (nameSegs != null && nameSegs.length > 0) {
                version = nameSegs[nameSegs.length - 1];
            }
            try {
                ver = Integer.parseInt(version);
            } catch (Exception e) {
            }
        }
        return ver;
    }

    /**
     * Returns null when the directory is missing, cannot be listed or holds no matching regular
     * file; with several matches the first in File.list order wins, and that order is not sorted.
     */
    private File getStoredConfigInfo(File dir, String prefix) {
        File targetFile = null;
        if (dir.exists()) {
            String[] fileNameList = dir.list(new ConfigFileNameFilter(prefix));
            if (fileNameList == null) {
                return targetFile;
            }
            for (String fileName : fileNameList) {
                File file = new File(dir, fileName);
                if (file.exists() && file.isFile()) {
                    targetFile = file;
                    break;
                }
            }
        }
        return targetFile;
    }
    private static class ConfigFileNameFilter implements FilenameFilter {
        String mPrefix;
        public ConfigFileNameFilter(String prefix) {
            mPrefix = prefix;
        }
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(mPrefix);
        }
    }
}
