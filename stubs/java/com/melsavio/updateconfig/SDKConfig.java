package com.melsavio.updateconfig;

import android.content.Context;

/**
 * Stand-in for the maker's update/config SDK, which no registry serves: the process-wide server
 * host and keys, set once by the Application (CZFeedbackApplication), and the application Context
 * for the SDK's parts that get none.
 */
public class SDKConfig {
    private static volatile SDKConfig sConfig;

    public final Context mContext;
    public final String mHost;
    public final String mApiKey;
    public final String mSecretKey;

    private SDKConfig(Builder b) {
        mContext = b.mContext;
        mHost = b.mHost;
        mApiKey = b.mApiKey;
        mSecretKey = b.mSecretKey;
    }

    public static Builder init(Context context) {
        return new Builder(context.getApplicationContext());
    }

    /**
     * Null until build() has run.
     */
    public static SDKConfig get() {
        return sConfig;
    }

    public static class Builder {
        private final Context mContext;
        private String mHost;
        private String mApiKey;
        private String mSecretKey;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setmHost(String host) {
            mHost = host;
            return this;
        }

        public Builder setmApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setmSecretKey(String secretKey) {
            mSecretKey = secretKey;
            return this;
        }

        public SDKConfig build() {
            sConfig = new SDKConfig(this);
            return sConfig;
        }
    }
}
