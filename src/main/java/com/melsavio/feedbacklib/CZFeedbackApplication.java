/*
 * Configures the update SDK once at process start, passing the application context, host URL, API
 * key and secret from ConstantUtil, before any activity issues requests.
 */
package com.melsavio.feedbacklib;

import android.app.Application;

import com.melsavio.feedbacklib.util.ConstantUtil;
import com.melsavio.updateconfig.SDKConfig;

public class CZFeedbackApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SDKConfig.init(getApplicationContext())
                .setmHost(ConstantUtil.getmApiURL())
                .setmApiKey(ConstantUtil.getApiKey())
                .setmSecretKey(ConstantUtil.getApiSecret())
                .build();
    }
}
