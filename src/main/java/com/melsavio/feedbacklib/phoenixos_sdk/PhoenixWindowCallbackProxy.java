/*
 * Receives calls made on the dynamic proxy that PhoenixAPI registers as the platform window
 * callback and forwards them to the application's PhoenixWindowCallback. onResize and
 * onWindowMoved are matched by name and argument types and passed through, and any other method is
 * invoked reflectively on the wrapped callback.
 */
package com.melsavio.feedbacklib.phoenixos_sdk;

import android.graphics.Rect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class PhoenixWindowCallbackProxy implements InvocationHandler {
    private final PhoenixAPI.PhoenixWindowCallback mCallback;

    public PhoenixWindowCallbackProxy(PhoenixAPI.PhoenixWindowCallback callback) {
        this.mCallback = callback;
    }

    /**
     * onResize's result is boxed because a proxy handler must return an object; onWindowMoved
     * returns null as a void call. If the reflective fallback throws, the error is logged and null
     * is returned.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("onResize") && args.length == 1 && (args[0] instanceof Rect)) {
            return Boolean.valueOf(onResize((Rect) args[0]));
        }
        if (method.getName().equals("onWindowMoved") && args.length == 2 && (args[0] instanceof Integer) && (args[1] instanceof Integer)) {
            onWindowMoved(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue());
            return null;
        }
        try {
            return method.invoke(this.mCallback, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean onResize(Rect size) {
        return this.mCallback.onResize(size);
    }

    public void onWindowMoved(int left, int top) {
        this.mCallback.onWindowMoved(left, top);
    }
}
