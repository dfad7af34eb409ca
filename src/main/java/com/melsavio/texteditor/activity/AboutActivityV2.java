/*
 * Screen that reuses AboutPageActivity unchanged, only printing a line to standard output on each
 * configuration change before passing the change to the superclass.
 */
package com.melsavio.texteditor.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.melsavio.aboutpage.activities.AboutPageActivity;

public class AboutActivityV2 extends AboutPageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("AboutActivity.onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }
}
