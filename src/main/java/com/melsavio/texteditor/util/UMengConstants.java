package com.melsavio.texteditor.util;

/**
 * Analytics switches. They are boxed Booleans, unboxed wherever tested.
 */
public class UMengConstants {
    // umeng analytics enabled
    public static final Boolean ENABLED = true;
    //打印log
    public static final Boolean DEBUG_MODE = false;
}
