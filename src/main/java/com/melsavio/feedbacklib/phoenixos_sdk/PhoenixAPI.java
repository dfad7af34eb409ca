/*
 * Wraps hidden window, cursor and display features of a customised Android build behind ordinary
 * methods, reaching each one by reflection on the runtime Window, Resources, InputManager or
 * internal classes. getInstance hands out one shared instance only when the device brand matches
 * PHOENIXOS_BRAND_NAME or the isPhoenixOS probe succeeds, and returns null elsewhere, so callers
 * must null-check it. Each wrapper catches exceptions and falls back to false, 0 or doing nothing,
 * so on a build without these features the calls become no-ops. Window events come back through a
 * dynamic proxy and PhoenixWindowCallbackProxy, and screen sizes are cached in static state.
 */
package com.melsavio.feedbacklib.phoenixos_sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

public class PhoenixAPI {
    /**
     * Cursor styles form a plain 0 to 7 enumeration passed as the style argument of updateCursor;
     * CURSOR_ARROW_NOMAL is the one resetCursor restores.
     */
    public static final int CURSOR_ARROW_LEFTDOWN_RIGHTTOP = 4;
    public static final int CURSOR_ARROW_LEFTTOP_RIGHTDOWN = 3;
    public static final int CURSOR_ARROW_LEFT_RIGHT = 1;
    public static final int CURSOR_ARROW_NOMAL = 0;
    public static final int CURSOR_ARROW_UP_DOWN = 2;
    public static final int CURSOR_DRAG = 5;
    public static final int CURSOR_INPUT = 7;
    public static final int CURSOR_LINK = 6;
    /**
     * Window frame flags are distinct single bits, so they combine with bitwise OR for
     * setWindowFrame and can be tested with AND against getWindowFrameFlags;
     * FLAG_WINDOW_FRAME_HIDE_FRAME_MASK uses the sign bit.
     */
    public static final int FLAG_WINDOW_FRAME_BACK_BTN_DISABLE = 256;
    public static final int FLAG_WINDOW_FRAME_BACK_BTN_MASK = 1;
    public static final int FLAG_WINDOW_FRAME_CLOSE_BTN_DISABLE = 2048;
    public static final int FLAG_WINDOW_FRAME_EXPANDABLE_MASK = 16;
    public static final int FLAG_WINDOW_FRAME_HIDE_FRAME_MASK = Integer.MIN_VALUE;
    public static final int FLAG_WINDOW_FRAME_MAX_BTN_DISABLE = 1024;
    public static final int FLAG_WINDOW_FRAME_MAX_BTN_MASK = 8;
    public static final int FLAG_WINDOW_FRAME_MIN_BTN_DISABLE = 512;
    public static final int FLAG_WINDOW_FRAME_MIN_BTN_MASK = 4;
    public static final int FLAG_WINDOW_FRAME_TITLE_VIEW_MASK = 2;
    public static final int FLAG_WINDOW_FRAME_TOPMOST_WINDOW_MASK = 16777216;
    /**
     * System button ids 1 to 6 select which frame button setSystemButtonDrawable replaces.
     */
    public static final int SYSTEM_BUTTON_BACK = 5;
    public static final int SYSTEM_BUTTON_EXIT = 4;
    public static final int SYSTEM_BUTTON_MAX = 2;
    public static final int SYSTEM_BUTTON_MIN = 1;
    public static final int SYSTEM_BUTTON_RESTORE = 3;
    public static final int SYSTEM_BUTTON_STRETCH = 6;
    /**
     * Created lazily by getInstance and never reset; it stays null on devices that fail both
     * checks, so the checks run again on every call there.
     */
    private static PhoenixAPI sInstance = null;
    public static String PHOENIXOS_BRAND_NAME = "Phoenix";

    /**
     * Index 0 holds the portrait size and index 1 the landscape size; both are filled on the first
     * getScreenSizeFromPhoenix call and reused for the life of the process.
     */
    private static Point[] sScreenSize = null;

    /**
     * Application-side window callback that setPhoenixWindowCallback adapts to the platform's
     * hidden callback type; the boolean from onResize is handed back to the platform.
     */
    public interface PhoenixWindowCallback {
        boolean onResize(Rect rect);

        void onWindowMoved(int newX, int newY);
    }

    public static PhoenixAPI getInstance() {
        // The brand string is checked first, so the reflective probe runs only when the brand does
        // not match.
        if (sInstance == null && (PHOENIXOS_BRAND_NAME.equals(Build.BRAND) || isPhoenixOS())) {
            sInstance = new PhoenixAPI();
        }
        return sInstance;
    }

    /**
     * Calls the static no-argument isPhoenixOS on a platform utility class; a missing class or
     * method, or a failing call, yields false.
     */
    private static boolean isPhoenixOS() {
        try {
            Class<?> clz = Class.forName("android.util.MelsaVioUtils");
            if (clz != null) {
                Method method = clz.getMethod("isPhoenixOS");
                if (method != null) {
                    return ((Boolean) method.invoke(null)).booleanValue();
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e2) {
        } catch (IllegalArgumentException e3) {
        } catch (IllegalAccessException e4) {
        } catch (InvocationTargetException e5) {
        }
        return false;
    }

    /**
     * Unlike isPhoenixOS, this defaults to true: when the switch manager class or method is
     * missing, the switch counts as on, so features gated on it stay enabled.
     */
    public boolean isPhoenixMainSwitchOn() {
        try {
            Class<?> clz = Class.forName("com.melsavio.system.CZSwitchManager");
            if (clz != null) {
                Method method = clz.getMethod("isMainSwitchOnStatically");
                if (method != null) {
                    return ((Boolean) method.invoke(null)).booleanValue();
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e2) {
        } catch (IllegalArgumentException e3) {
        } catch (IllegalAccessException e4) {
        } catch (InvocationTargetException e5) {
        }
        return true;
    }

    public boolean isMultiWindowMode(Activity ctx) {
        boolean ret = false;
        try {
            Configuration config = ctx.getResources().getConfiguration();
            // system_mode is a hidden Configuration field; where it is absent, getDeclaredField
            // throws, the error is logged and the result stays false. Only the value 2 counts as
            // multi-window.
            Field field = config.getClass().getDeclaredField("system_mode");
            if (((Integer) field.get(config)).intValue() == 2) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean setWindowFrame(Activity activity, int flags) {
        boolean ret = false;
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Class[] argsClass = {Integer.TYPE};
            // Looked up on the runtime window class with Integer.TYPE so getMethod matches the
            // primitive int parameter; the boxed flags are unboxed by invoke.
            Method method = cls.getMethod("setWindowFrame", argsClass);
            Object value = method.invoke(window, new Object[]{Integer.valueOf(flags)});
            ret = ((Boolean) value).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns 0, meaning no flags, when the method is missing or fails.
     */
    public int getWindowFrameFlags(Activity activity) {
        int flags = 0;
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Method method = cls.getMethod("getWindowFrameFlags", new Class[0]);
            Object value = method.invoke(window, new Object[0]);
            flags = ((Integer) value).intValue();
        } catch (Exception e) {
        }
        return flags;
    }

    public void setPhoenixWindowCallback(Activity activity, PhoenixWindowCallback callback) {
        try {
            Window window = activity.getWindow();
            Class<?> callbackClass = Class.forName("android.view.Window$PhoenixCallback");
            Class cls = window.getClass();
            Class[] argsClass = {callbackClass};
            Method method = cls.getMethod("setPhoenixCallback", argsClass);
            // The platform expects an object of its hidden Window$PhoenixCallback interface, which
            // the app cannot implement at compile time. So a dynamic proxy for that interface is
            // built with the interface's own class loader, and every call on it is routed through
            // PhoenixWindowCallbackProxy to the supplied callback.
            method.invoke(window, new Object[]{Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[]{callbackClass}, new PhoenixWindowCallbackProxy(callback))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * buttonId is one of the SYSTEM_BUTTON constants; returns false when the window lacks the
     * method.
     */
    public boolean setSystemButtonDrawable(Activity activity, int buttonId, Drawable drawable) {
        boolean ret = false;
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Class[] argsClass = {Integer.TYPE, Drawable.class};
            Method method = cls.getMethod("setSystemButtonDrawable", argsClass);
            Object value = method.invoke(window, new Object[]{Integer.valueOf(buttonId), drawable});
            ret = ((Boolean) value).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks the window to take the bounds in rect; failures are silent and return false.
     */
    public boolean setActivityWindowPos(Activity activity, Rect rect) {
        boolean ret = false;
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Class[] argsClass = {Rect.class};
            Method method = cls.getMethod("setWindowPos", argsClass);
            Object value = method.invoke(window, new Object[]{rect});
            ret = ((Boolean) value).booleanValue();
        } catch (Exception e) {
        }
        return ret;
    }

    public Rect getActivityWindowPos(Activity activity) {
        return null;
    }

    /**
     * Same reflective call as the Activity overload, applied to a dialog's window.
     */
    public boolean setWindowFrame(Dialog dlg, int flags) {
        boolean ret = false;
        try {
            Window window = dlg.getWindow();
            Class cls = window.getClass();
            Class[] argsClass = {Integer.TYPE};
            Method method = cls.getMethod("setWindowFrame", argsClass);
            Object value = method.invoke(window, new Object[]{Integer.valueOf(flags)});
            ret = ((Boolean) value).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Hands v to the window frame's title area; silently ignored where unsupported.
     */
    public void addCustomFrameTitleView(Activity activity, View v) {
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Class[] argsClass = {View.class};
            Method method = cls.getMethod("addCustomFrameTitleView", argsClass);
            method.invoke(window, new Object[]{v});
        } catch (Exception e) {
        }
    }

    public void setFrameHeaderBgDrawable(Activity activity, Drawable drawable) {
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Class[] argsClass = {Drawable.class};
            Method method = cls.getMethod("setFrameHeaderBgDrawable", argsClass);
            method.invoke(window, new Object[]{drawable});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateCursor(Context ctx, int style) {
        try {
            Class<?> clz = Class.forName("android.hardware.input.InputManager");
            // getSystemService("input") returns the InputManager; the hidden
            // updatePointerIcon(Context, int) is found by its exact parameter types.
            Object objIm = ctx.getSystemService("input");
            Class[] argustype = {Context.class, Integer.TYPE};
            Method md = clz.getMethod("updatePointerIcon", argustype);
            md.invoke(objIm, new Object[]{ctx, Integer.valueOf(style)});
        } catch (Exception e) {
        }
    }

    /**
     * Bitmap overload: the floats are boxed for invoke, while Float.TYPE in the lookup matches the
     * primitive float parameters of updatePointerIcon(Bitmap, float, float).
     */
    public void updateCursor(Context ctx, Bitmap bitmap, float x, float y) {
        try {
            Class<?> clz = Class.forName("android.hardware.input.InputManager");
            Object objIm = ctx.getSystemService("input");
            Class[] argustype = {Bitmap.class, Float.TYPE, Float.TYPE};
            Method md = clz.getMethod("updatePointerIcon", argustype);
            md.invoke(objIm, new Object[]{bitmap, new Float(x), new Float(y)});
        } catch (Exception e) {
        }
    }

    public void resetCursor(Context ctx) {
        try {
            updateCursor(ctx, CURSOR_ARROW_NOMAL);
        } catch (Exception e) {
        }
    }

    public static Point getScreenSizeFromPhoenix(Activity ac) {
        DisplayMetrics dm;
        // Orientation is read on every call to pick the cached entry, even though the cache itself
        // is built only once.
        boolean isPortrait = ac.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (sScreenSize == null) {
            sScreenSize = new Point[2];
            sScreenSize[0] = null;
            sScreenSize[1] = null;
            dm = new DisplayMetrics();
            try {
                Resources r = ac.getResources();
                Class<?> rClass = r.getClass();
                // Prefers the platform's full-screen metrics; if that method is missing or fails,
                // the default display's metrics are used instead.
                Method method = rClass.getMethod("getFullScreenDisplayMetrics");
                dm = (DisplayMetrics) method.invoke(r);
            } catch (Exception e) {
                dm = new DisplayMetrics();
                ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            if (dm != null) {
                // The other orientation is derived by swapping width and height and moving the
                // navigation bar height from one axis to the other. A portrait 1080x1920 screen
                // with a 120 px bar gives a landscape entry of (1920 + 120, 1080 - 120) = (2040,
                // 960).
                int nh = getNavigationBarHeight(ac);
                if (isPortrait) {
                    sScreenSize[0] = new Point(dm.widthPixels, dm.heightPixels);
                    sScreenSize[1] = new Point(dm.heightPixels + nh, dm.widthPixels - nh);
                } else {
                    // In landscape the swap runs the other way: 1920x1080 with a 120 px bar gives
                    // a portrait entry of (1080 + 120, 1920 - 120) = (1200, 1800).
                    sScreenSize[1] = new Point(dm.widthPixels, dm.heightPixels);
                    sScreenSize[0] = new Point(dm.heightPixels + nh, dm.widthPixels - nh);
                }
            }
        }
        return isPortrait ? sScreenSize[0] : sScreenSize[1];
    }

    /**
     * Reads the resource id of the framework's internal navigation_bar_height dimension by
     * reflection on com.android.internal.R$dimen and resolves it to pixels through the context's
     * resources; any failure returns 0.
     */
    public static int getNavigationBarHeight(Context context) {
        int dimensionPixelSize = 0;
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("navigation_bar_height");
            // The field holds an int resource id, read through toString and parsed back to an int.
            x = Integer.parseInt(field.get(obj).toString());
            dimensionPixelSize = context.getResources().getDimensionPixelSize(x);
            return dimensionPixelSize;
        } catch (Exception e) {
            return dimensionPixelSize;
        }
    }

    public void setLayoutInScreenEnabled(PopupWindow pw, boolean enabled) {
        // Boolean.TYPE is passed explicitly because ObjectHelper's type-deriving overload would
        // look up Boolean.class and miss a method that takes a primitive boolean.
        ObjectHelper.invokeMethod(pw, "setLayoutInScreenEnabled", new Class[]{Boolean.TYPE}, new Object[]{Boolean.valueOf(enabled)});
    }

    /**
     * Returns false when the window has no such method.
     */
    public boolean isWindowMaximized(Activity activity) {
        boolean ret = false;
        try {
            Window window = activity.getWindow();
            Class cls = window.getClass();
            Method method = cls.getMethod("isWindowMaximized", new Class[0]);
            Object value = method.invoke(window, new Object[0]);
            ret = ((Boolean) value).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isPhoenixOSX86() {
        // Lowercasing with Locale.ENGLISH keeps the comparison independent of the device locale's
        // case rules.
        String product = Build.PRODUCT.toLowerCase(Locale.ENGLISH);
        return "android_x86".equals(product);
    }
}
