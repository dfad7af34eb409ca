package com.melsavio.onlineconfiguration;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsavio.updateconfig.BackgroundThread;
import com.melsavio.updateconfig.CZUpdateHelper;
import com.melsavio.updateconfig.ReturnParams;
import com.melsavio.updateconfig.SDKConfig;
import com.melsavio.updateconfig.UploadParams;
import com.melsavio.utils.basic.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the maker's online configuration SDK, which no registry serves. build() fetches
 * each appended config from the SDKConfig host (POST /v1/config?name=&version=, sending the
 * version held) on the SDK's worker thread. A newer version is stored as
 * getFilesDir()/<name>_#_<version>.config, replacing the older file, and the name's listeners are
 * called on the main thread. The versions held are kept as JSON in the config version file (a
 * path relative to getFilesDir()).
 */
public class CZOnlineConfigManager {
    private static final String TAG = "CZOnlineConfigManager";
    private static final String API = "/v1/config";

    private static CZOnlineConfigManager sInstance;

    private final List<String> mNames;
    private final String mVersionFilePath;
    private final Map<String, List<ConfigUpdateListener>> mListeners = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface ConfigUpdateListener {
        void onConfigUpdated(String name, int version, String filePath);
    }

    public static Builder init() {
        return new Builder();
    }

    public static CZOnlineConfigManager getInstance() {
        return sInstance;
    }

    private CZOnlineConfigManager(Builder b) {
        mNames = b.mNames;
        mVersionFilePath = b.mVersionFilePath;
    }

    public void addConfigUpdateListener(String name, ConfigUpdateListener listener) {
        synchronized (mListeners) {
            List<ConfigUpdateListener> list = mListeners.get(name);
            if (list == null) {
                list = new ArrayList<>();
                mListeners.put(name, list);
            }
            list.add(listener);
        }
    }

    private void fetchAll() {
        Context context = SDKConfig.get().mContext;
        File versionFile = new File(context.getFilesDir(),
                mVersionFilePath == null ? "online_config_versions" : mVersionFilePath);
        JSONObject versions;
        try {
            versions = new JSONObject(FileUtils.readFileContentAsString(versionFile));
        } catch (Exception e) {
            versions = new JSONObject();
        }
        for (String name : mNames) {
            try {
                int held = versions.optInt(name, 0);
                UploadParams params = new UploadParams();
                params.mAPI = API + "?name=" + Uri.encode(name) + "&version=" + held;
                params.mSendData = new byte[0];
                ReturnParams ret = CZUpdateHelper.update(params);
                if (ret == null) {
                    continue;
                }
                JSONObject jo = new JSONObject(new String(ret.mRetData, "UTF-8"));
                JSONObject data = jo.optJSONObject("data");
                int version = jo.optInt("version", 0);
                if (data == null || version <= held) {
                    continue;
                }
                File[] old = context.getFilesDir().listFiles();
                for (int i = 0; old != null && i < old.length; i++) {
                    if (old[i].getName().startsWith(name + "_#_")) {
                        old[i].delete();
                    }
                }
                File file = new File(context.getFilesDir(), name + "_#_" + version + ".config");
                FileUtils.writeTextFile(data.toString(), file);
                versions.put(name, version);
                FileUtils.writeTextFile(versions.toString(), versionFile);
                notifyUpdated(name, version, file.getAbsolutePath());
            } catch (Exception e) {
                Log.w(TAG, "Error updating config " + name, e);
            }
        }
    }

    private void notifyUpdated(final String name, final int version, final String path) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ConfigUpdateListener> list;
                synchronized (mListeners) {
                    list = mListeners.get(name);
                    list = list == null ? null : new ArrayList<>(list);
                }
                for (int i = 0; list != null && i < list.size(); i++) {
                    list.get(i).onConfigUpdated(name, version, path);
                }
            }
        });
    }

    public static class Builder {
        private final List<String> mNames = new ArrayList<>();
        private String mVersionFilePath;

        public Builder setConfigVersionFilePath(String path) {
            mVersionFilePath = path;
            return this;
        }

        public Builder append(String name) {
            mNames.add(name);
            return this;
        }

        /**
         * Needs SDKConfig to be built first. Listeners added right after build(), on the main
         * thread, still hear this fetch: they are called through the main thread's queue.
         */
        public CZOnlineConfigManager build() {
            final CZOnlineConfigManager manager = new CZOnlineConfigManager(this);
            sInstance = manager;
            BackgroundThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    manager.fetchAll();
                }
            });
            return manager;
        }
    }
}
