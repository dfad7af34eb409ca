package com.umeng.fb.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsavio.updateconfig.BackgroundThread;
import com.melsavio.updateconfig.CZUpdateHelper;
import com.melsavio.updateconfig.ReturnParams;
import com.melsavio.updateconfig.UploadParams;
import com.melsavio.utils.basic.FileUtils;
import com.umeng.fb.SyncListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Umeng feedback SDK, which no registry serves: the conversation with the
 * developer, kept on the device in getFilesDir()/umeng_fb_conversation.json. sync() POSTs the
 * unsent user replies to /v1/fb/sync on the SDKConfig host and gets back the developer replies
 * this device has not seen yet. Use it from the main thread.
 */
public class Conversation {
    private static final String TAG = "Conversation";
    private static final String FILE_NAME = "umeng_fb_conversation.json";
    private static final String API = "/v1/fb/sync";

    private static Conversation sDefault;

    private final File mFile;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mId;
    /** How many developer replies the server has given this device. */
    private int mDevSeen;
    private final List<Reply> mReplies = new ArrayList<>();

    /**
     * One instance per file, so every FeedbackAgent shares the same live list.
     */
    public static synchronized Conversation getDefault(Context appContext) {
        File file = new File(appContext.getFilesDir(), FILE_NAME);
        if (sDefault == null || !sDefault.mFile.equals(file)) {
            sDefault = new Conversation(file);
        }
        return sDefault;
    }

    private Conversation(File file) {
        mFile = file;
        try {
            JSONObject jo = new JSONObject(FileUtils.readFileContentAsString(file));
            mId = jo.getString("id");
            mDevSeen = jo.optInt("dev_seen");
            JSONArray ja = jo.getJSONArray("replies");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject r = ja.getJSONObject(i);
                mReplies.add(new Reply(r.getString("type"), r.getString("content"),
                        r.optBoolean("sent")));
            }
        } catch (Exception e) {
            mId = UUID.randomUUID().toString();
            save();
        }
    }

    public String getId() {
        return mId;
    }

    public List<Reply> getReplyList() {
        return mReplies;
    }

    public void addUserReply(String content) {
        mReplies.add(new Reply(Reply.TYPE_USER_REPLY, content, false));
        save();
    }

    /**
     * On failure the unsent replies stay unsent and the listener is not called.
     */
    public void sync(final SyncListener listener) {
        final List<Reply> sending = new ArrayList<>();
        final JSONObject request = new JSONObject();
        try {
            JSONArray texts = new JSONArray();
            for (Reply r : mReplies) {
                if (Reply.TYPE_USER_REPLY.equals(r.type) && !r.sent) {
                    // Marked now, so a second sync started meanwhile does not send it again.
                    r.sent = true;
                    sending.add(r);
                    texts.put(r.content);
                }
            }
            request.put("id", mId);
            request.put("dev_seen", mDevSeen);
            request.put("replies", texts);
        } catch (Exception e) {
            Log.e(TAG, "Error building sync request", e);
        }
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UploadParams params = new UploadParams();
                params.mAPI = API;
                params.mSendData = request.toString().getBytes();
                final ReturnParams ret = CZUpdateHelper.update(params);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSyncResult(ret, sending, listener);
                    }
                });
            }
        });
    }

    private void onSyncResult(ReturnParams ret, List<Reply> sending, SyncListener listener) {
        List<Reply> received = new ArrayList<>();
        try {
            JSONObject jo = new JSONObject(new String(ret.mRetData, "UTF-8"));
            JSONArray ja = jo.getJSONArray("replies");
            // Replies before mDevSeen were already taken by an overlapping sync.
            for (int i = mDevSeen - jo.getInt("from"); i < ja.length(); i++) {
                Reply r = new Reply(Reply.TYPE_DEV_REPLY, ja.getString(i), true);
                received.add(r);
                mReplies.add(r);
                mDevSeen++;
            }
        } catch (Exception e) {
            Log.w(TAG, "Sync failed", e);
            for (Reply r : sending) {
                r.sent = false;
            }
            return;
        } finally {
            save();
        }
        if (listener != null) {
            listener.onSendUserReply(sending);
            listener.onReceiveDevReply(received);
        }
    }

    private void save() {
        try {
            JSONArray ja = new JSONArray();
            for (Reply r : mReplies) {
                ja.put(new JSONObject().put("type", r.type).put("content", r.content)
                        .put("sent", r.sent));
            }
            JSONObject jo = new JSONObject().put("id", mId).put("dev_seen", mDevSeen)
                    .put("replies", ja);
            FileUtils.writeTextFile(jo.toString(), mFile);
        } catch (Exception e) {
            Log.e(TAG, "Error saving conversation", e);
        }
    }
}
