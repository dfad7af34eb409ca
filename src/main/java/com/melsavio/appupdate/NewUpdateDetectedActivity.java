/*
 * Shows a dialog-style screen describing an available update and reports the user's decision to
 * CZAppUpdateManager. onCreate inflates the layout and fills it from the Intent extras: the
 * version name, the download size, an HTML description and whether the file is already downloaded.
 * A button click sets mUserChoice and calls finish. finish hands mUserChoice, together with the
 * downloaded and delta flags copied from the launching Intent, to handleUserChoiceForThisUpdate.
 * Leaving through finish without a click reports the default choice, which is not to update.
 */
package com.melsavio.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.utils.basic.StringFormatter;

public class NewUpdateDetectedActivity extends Activity implements View.OnClickListener {
    public static final boolean DEBUG = true;

    // Intent Extras
    public static final String EXTRA_UPDATE_VERSION_NAME = "app_update_version_name";
    public static final String EXTRA_UPDATE_DOWNLOAD_SIZE = "app_update_download_size";
    public static final String EXTRA_UPDATE_UPDATE_DESCRIPTION = "app_update_update_description";
    public static final String EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD = "app_update_file_already_downloaded";
    public static final String EXTRA_UPDATE_IS_DELTA_UPDATE = "app_update_is_delta_update";

    private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";

    /**
     * Starts as do-not-update, so closing the screen without pressing a button is reported as a
     * refusal.
     */
    private int mUserChoice = CZAppUpdateManager.USER_CHOICE_DO_NOT_UPDATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_update_detected_activity);

        initUiConponents();
    }

    @Override
    public void finish() {
        // The choice is reported before super.finish; the manager receives the two flags through
        // this Bundle, so they are copied out of the launching Intent.
        Intent intent = getIntent();
        Bundle extra = new Bundle();
        extra.putBoolean(EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, intent.getBooleanExtra(EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, false));
        extra.putBoolean(EXTRA_UPDATE_IS_DELTA_UPDATE, intent.getBooleanExtra(EXTRA_UPDATE_IS_DELTA_UPDATE, false));
        CZAppUpdateManager.getInstance(this).handleUserChoiceForThisUpdate(mUserChoice, extra);
        super.finish();
    }

    private void initUiConponents() {
        // The icon comes from this package's launcher activity; if none resolves, the icon view
        // keeps its layout default.
        ResolveInfo ri = resolveMainIntentActivitie();
        if (ri != null) {
            ImageView appIcon = (ImageView) findViewById(R.id.app_update_dlg_app_icon);
            // When the bool resource turns the icon off, no image is set and the icon's right
            // margin is zeroed instead.
            if (getResources().getBoolean(R.bool.app_update_dlg_show_app_icon)) {
                appIcon.setImageResource(ri.activityInfo.getIconResource());
            } else {
                ((RelativeLayout.LayoutParams) appIcon.getLayoutParams()).rightMargin = 0;
            }
        }

        Intent intent = getIntent();

        String versionName = intent.getStringExtra(EXTRA_UPDATE_VERSION_NAME);

        // A missing size extra reads as 0 and is formatted like any other size; when the file is
        // already downloaded, a tip string is appended to the size text.
        long downloadSize = intent.getLongExtra(EXTRA_UPDATE_DOWNLOAD_SIZE, 0);
        String strSize = StringFormatter.getHumanReadableSize(downloadSize);
        if (intent.getBooleanExtra(EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, false)) {
            strSize += getString(R.string.app_update_dlg_tip_file_already_downloaded);
        }

        String description = intent.getStringExtra(EXTRA_UPDATE_UPDATE_DESCRIPTION);

        String versionAndSize = getString(R.string.app_update_dlg_version_and_size, versionName, strSize);
        ((TextView) findViewById(R.id.app_update_dlg_version_name_and_data_size)).setText(versionAndSize);

        // The description extra is converted from HTML and inserted into the formatted description
        // string; the message view scrolls so long change logs fit.
        String updateContents = getString(R.string.app_update_dlg_update_description, Html.fromHtml(description));
        ((TextView) findViewById(R.id.app_update_dlg_update_msg)).setText(updateContents);
        ((TextView) findViewById(R.id.app_update_dlg_update_msg)).setMovementMethod(ScrollingMovementMethod.getInstance());

        Button btnClose = (Button) findViewById(R.id.app_update_dlg_btn_do_not_update);
        Button btnRestart = (Button) findViewById(R.id.app_update_dlg_btn_update_now);
        btnClose.setOnClickListener(NewUpdateDetectedActivity.this);
        btnRestart.setOnClickListener(NewUpdateDetectedActivity.this);

        // Focus starts on the update button, so keyboard or D-pad selection begins there.
        btnRestart.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_update_dlg_btn_update_now:
                // When Utils.checkDownManagerEnabled returns false, the click returns without
                // setting a choice or finishing, so the screen stays open.
                if (!Utils.checkDownManagerEnabled(this)) {
                    return;
                }
                mUserChoice = CZAppUpdateManager.USER_CHOICE_UPDATE_NOW;
                break;

            case R.id.app_update_dlg_btn_do_not_update:
            default:
                // Any other view id is treated like the do-not-update button; the checkbox turns
                // that refusal into a permanent skip of this update.
                if (((CheckBox) findViewById(R.id.app_update_dlg_cb)).isChecked()) {
                    mUserChoice = CZAppUpdateManager.USER_CHOICE_SKIP_THIS_UPDATE_PERMANENTLY;
                } else {
                    mUserChoice = CZAppUpdateManager.USER_CHOICE_DO_NOT_UPDATE;
                }
                break;
        }

        finish();
    }

    private ResolveInfo resolveMainIntentActivitie() {
        // Asks PackageManager for this package's own launcher activity; resolveActivity returns
        // null when nothing matches.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());
        return getPackageManager().resolveActivity(intent, 0);
    }

}
