/*
 * Lets the about page act on the browser app that hosts it. The isFrom methods compare the
 * context's package name against fixed names, and the load methods use reflection to pass a URL
 * into that host's tab manager or console. Each load method catches and logs its own exceptions,
 * so callers carry on as if the load succeeded.
 */
package com.melsavio.aboutpage.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BrowserUtils {
    private final static String BROWSER_PHOEN_PKG = "com.melsavio.browser_phone";

    /**
     * Reaches into the host browser's public static field mTabManager. A failure is logged, and
     * the caller still finishes its activity with nothing loaded.
     */
    public static void loadCurrentTab(String url) {
        try {
            Class cls=Class.forName("org.chromium.chrome.shell.ui.MelsaVioActivity");
            Field field = cls.getField("mTabManager");
            field.setAccessible(true);
            // A null receiver reads the static field. getDeclaredMethod then looks only on the
            // value's runtime class, so an inherited loadCurrentTab would not be found.
            Object value = field.get(null);
            Method method = value.getClass().getDeclaredMethod("loadCurrentTab", String.class);
            method.setAccessible(true);
            method.invoke(value, url);
        } catch (Exception e) {
            Log.e("BrowserUtils", "loadCurrentTab: ", e);
        }
    }

    /**
     * Gets the console through its static getInstance(Context), then calls loadUrlInNewTab(url,
     * true). getMethod also finds public inherited methods, unlike the declared-method lookups in
     * the other two loaders.
     */
    public static void loadCurrentTabBrowserPad(Context context, String url) {
        // 通过反射获取BrowserConsole实例，并在新标签页中打开url
        try {
            Object val=null;
            Class cls = Class.forName("com.melsavio.browser_lite.BrowserConsole");
            if (cls != null) {
                Method methode = cls.getMethod("getInstance", Context.class);
                if(methode != null) {
                    val = methode.invoke(null, context);
                }
                methode = cls.getMethod("loadUrlInNewTab", String.class, boolean.class);
                if(methode != null) {
                    methode.invoke(val, url, true);
                }
            }
        } catch (Exception e) {
            Log.e("BrowserUtils", "loadCurrentTabBrowserPad: ",e);
        }
    }
    public static void loadCurrentTab2BrowserLite(String url) {
        try {
            Class cls=Class.forName("com.melsavio.browser_lite.MainActivity");
            Field field = cls.getField("mBrowserConsole");
            field.setAccessible(true);
            Object value = field.get(null);
            Method method = value.getClass().getDeclaredMethod("loadUrlInCurrentTab", String.class);
            method.setAccessible(true);
            method.invoke(value, url);
        } catch (Exception e) {
            // Unlike the other loaders, this prints the stack trace instead of using Log.
            e.printStackTrace();
        }
    }

    public static boolean isFromBrowserPhone(Context context) {
        return context.getPackageName().equals("com.melsavio.browser_phone");
    }
    public static boolean isFromBrowserPhoneLite(Context context) {
        return context.getPackageName().equals("com.melsavio.browser_lite");
    }
    public static boolean isFromBrowserPad(Context context) {
        // Either of two package names counts as the pad host.
        return context.getPackageName().equals("com.melsavio.browser")||context.getPackageName().equals("com.melsavio.browser.x86");
    }

    /**
     * Parameter types come from each argument's runtime class. A method declared with a primitive
     * such as int is therefore not matched by an Integer argument, and a null argument throws
     * NullPointerException.
     */
    private static Object invokeMethod(Object obj, String method, Object[] params)
            throws Exception {
        Class cl = obj.getClass();
        Class[] paramcls = new Class[params.length];
        for (int i = 0, j = params.length; i < j; i++) {
            paramcls[i] = params[i].getClass();
        }
        Method m = cl.getMethod(method, paramcls);
        return m.invoke(obj, params);
    }

}
