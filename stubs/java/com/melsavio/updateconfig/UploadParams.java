package com.melsavio.updateconfig;

/**
 * Stand-in for the maker's update/config SDK, which no registry serves: one request, the API path
 * on the SDKConfig host and the body to POST.
 */
public class UploadParams {
    public String mAPI;
    public byte[] mSendData;
}
