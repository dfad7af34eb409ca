package com.melsavio.updateconfig;

/**
 * Stand-in for the maker's update/config SDK, which no registry serves: the server's reply body.
 */
public class ReturnParams {
    public byte[] mRetData;
}
