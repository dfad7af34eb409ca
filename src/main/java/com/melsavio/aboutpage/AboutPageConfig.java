/*
 * Constant holder: a log tag and two string prefixes for statistics keys recorded from the about
 * page's recommendation entries.
 */
package com.melsavio.aboutpage;

/**
 * 推荐内容配置项
 */
public class AboutPageConfig {
    public static final String TAG = AboutPageConfig.class.getName();

    // 统计项前缀
    // 推广phoenixOS
    public static final String PREFIX_ABOUT_RECOM_PHOENIXOS = "ABOUT:RECOM:VIEW:";
    // 推广downbloader给其它产品
    public static final String PREFIX_ABOUT_RECOM_DOWNLOAD = "ABOUT:DOWNLOAD:";
}
