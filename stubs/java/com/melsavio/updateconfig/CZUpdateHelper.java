package com.melsavio.updateconfig;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the maker's update/config SDK, which no registry serves: a blocking HTTP POST to
 * the SDKConfig host. Run it off the main thread.
 */
public class CZUpdateHelper {
    private static final String TAG = "CZUpdateHelper";

    /**
     * POSTs mSendData to host + mAPI. Returns the reply body, or null on any failure (no host, no
     * connection, a status other than 200); never throws.
     */
    public static ReturnParams update(UploadParams params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SDKConfig.get().mHost + params.mAPI).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(params.mSendData == null ? new byte[0] : params.mSendData);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, params.mAPI + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) {
                bytes.write(buf, 0, r);
            }
            in.close();
            ReturnParams ret = new ReturnParams();
            ret.mRetData = bytes.toByteArray();
            return ret;
        } catch (Throwable e) {
            Log.w(TAG, "Request failed: " + params.mAPI, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
