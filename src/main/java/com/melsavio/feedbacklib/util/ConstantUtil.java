/*
 * Reads the feedback server settings once, when the class is first used, and exposes them as
 * static constants and getters. The static block fills the final fields from the properties, then
 * builds the full URLs from the host.
 */
package com.melsavio.feedbacklib.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Feedback server endpoints. The host, API key and secret come from the classpath resource
 * /feedback_api.properties (keys api.host, api.key, api.secret); the API paths are posted on
 * that host through CZUpdateHelper.
 */
public class ConstantUtil {
    private static final String mApiURL;
    private static final String mApiKey;
    private static final String mApiSecret;

    public static final String mTypeURL = "/v1/feedback/types";
    public static final String mSubmitURL = "/v1/feedback/submit";
    public static final String mCommonProblemURL_x86;
    public static final String mCommonProblemURL_xarm;
    private static final String mFeedbackListURL;

    static {
        Properties props = new Properties();
        try {
            InputStream in = ConstantUtil.class.getResourceAsStream("/feedback_api.properties");
            props.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing file or key leaves the value "", so the URLs built below become bare paths
        // such as "/feedback/list".
        mApiURL = props.getProperty("api.host", "");
        mApiKey = props.getProperty("api.key", "");
        mApiSecret = props.getProperty("api.secret", "");

        // Built once here from the host, so a later change to the properties has no effect; the
        // two FAQ URLs differ only in their arch query.
        mCommonProblemURL_x86 = mApiURL + "/feedback/faq?arch=x86";
        mCommonProblemURL_xarm = mApiURL + "/feedback/faq?arch=arm";
        mFeedbackListURL = mApiURL + "/feedback/list";
    }

    public static String getmApiURL() {
        return mApiURL;
    }

    public static String getApiKey() {
        return mApiKey;
    }

    public static String getApiSecret() {
        return mApiSecret;
    }

    public static String getmFeedbackListURL() {
        return mFeedbackListURL;
    }
}
