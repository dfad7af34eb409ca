package com.melsavio.utils.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the maker's shared utils library, which no registry serves: a short toast.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
