package com.melsavio.texteditor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Constants {
    public static final String LOG_TAG = "CZ_TE";

    public static final boolean DEBUG = false;
    // 是否需要记录日志
    public static final boolean LOG_RECORD = false;

    /**
     * Looks up android.util.MelsaVioUtils.isPhoenixOS by reflection. If the class or method is
     * missing, or the call throws a checked reflection error, the result is false.
     */
    public static boolean isPhoenixOS() {
        boolean isPhonixOS = false;
        try {
            Class<?> clazz = Class.forName("android.util.MelsaVioUtils");
            if (clazz != null) {
                Method method = clazz.getMethod("isPhoenixOS");
                if (method != null) {
                    isPhonixOS = (Boolean) method.invoke(null);
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        return isPhonixOS;
    }
}
