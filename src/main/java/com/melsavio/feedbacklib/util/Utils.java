package com.melsavio.feedbacklib.util;

import android.content.Context;
import android.os.Build;

import com.melsavio.aboutpage.utils.BrowserUtils;

import java.util.Locale;

public class Utils {

    /**
     * Allwinner SoCs report a hardware name such as "sun8i" or "sun50iw1p1".
     */
    public static boolean isAllWinner() {
        String hardware = Build.HARDWARE.toLowerCase(Locale.US);
        return hardware.matches("sun\\d+i.*") || hardware.contains("allwinner")
                || Build.BOARD.toLowerCase(Locale.US).contains("allwinner");
    }

    /**
     * The browser checks compare this app's own package name (see BrowserUtils), so in a
     * stand-alone app they are false and the load calls are never reached.
     */
    public static boolean isFromBrowserPhone(Context context) {
        return BrowserUtils.isFromBrowserPhone(context);
    }

    public static void loadCurrentTab(String url) {
        BrowserUtils.loadCurrentTab(url);
    }

    public static boolean isFromBrowserPhoneLite(Context context) {
        return BrowserUtils.isFromBrowserPhoneLite(context);
    }

    public static void loadCurrentTab2BrowserLite(String url) {
        BrowserUtils.loadCurrentTab2BrowserLite(url);
    }

    public static boolean isFromBrowserPad(Context context) {
        return BrowserUtils.isFromBrowserPad(context);
    }

    public static void loadCurrentTabBrowserPad(Context context, String url) {
        BrowserUtils.loadCurrentTabBrowserPad(context, url);
    }

    /**
     * "x86" for any x86 or x86_64 device, otherwise the primary ABI (for example "arm64-v8a").
     * Falls back to os.arch when the ABI list is empty.
     */
    public static String getArchitecture() {
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
        abi = abi.toLowerCase(Locale.US);
        if (abi.startsWith("x86") || abi.matches("i[3-6]86") || abi.equals("amd64")) {
            return "x86";
        }
        return abi;
    }
}
