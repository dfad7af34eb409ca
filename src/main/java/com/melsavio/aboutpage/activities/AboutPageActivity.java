/*
 * Builds an about screen for whichever host app package it runs in. The header shows an icon,
 * label, version and slogan taken from the package manager and resources. Below it sits a grid of
 * other apps read from parallel string arrays, with this app's own entry removed before the
 * adapter gets them. A license page shares the screen with the about page, and clicks or Back
 * switch which of the two scrollers is visible. Link clicks load a page into the current tab when
 * the host is one of the phone browser builds and send a VIEW intent otherwise, while layout
 * changes adapt the grid's columns and padding to the width.
 */
package com.melsavio.aboutpage.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.aboutpage.R;
import com.melsavio.aboutpage.adapters.OtherAppGridItemAdapter;
import com.melsavio.aboutpage.utils.BrowserUtils;
import com.melsavio.aboutpage.views.GridViewForScroll;
import com.melsavio.statisticsconfig.IStatsLogger;
import com.melsavio.statisticsconfig.StatisticsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the click listener for every button and as the layout-change listener of the
 * root view, so all events go through onClick and onLayoutChange.
 */
public class AboutPageActivity extends Activity implements View.OnClickListener, View.OnLayoutChangeListener {
    protected OtherAppGridItemAdapter mAdapter;
    public static final String FILEMANAGER_PKG_NAME_PHONEIXOS = "com.melsavio.filemanager.phoenixos";
    public static final String FILEMANAGER_PKG_NAME_NORMAL = "com.melsavio.filemanager";
    public static final String BROWSER_LITE = "com.melsavio.browser_lite";
    public static final String BROWSER_PAD_PKG_NAME = "com.melsavio.browser";
    public static final String BROWSER_PHONE_PKG_NAME = "com.melsavio.browser_phone";
    public static final String BROWSER_X86_PKG_NAME = "com.melsavio.browser.x86";

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass; the four entries are
     * the same strings as the browser constants above and are only tested with contains.
     */
    public static final List<String> BROWSER_PKG_NAMES = new ArrayList<String>(){{
        add("com.melsavio.browser");
        add("com.melsavio.browser_phone");
        add("com.melsavio.browser.x86");
        add("com.melsavio.browser_lite");
    }};
    /**
     * Both file manager packages; the icon and left-button code instead match them by prefix on
     * the normal name.
     */
    public static final List<String> FILEMANAGER_PKG_NAMES = new ArrayList<String>(){{
        add(FILEMANAGER_PKG_NAME_PHONEIXOS);
        add(FILEMANAGER_PKG_NAME_NORMAL);
    }};

    /**
     * Parallel lists filled in initArrays: index i of each describes the same app, and initArrays
     * removes the same index from all five so they stay aligned.
     */
    private List<String> mStringsAppTitles;
    private List<String> mStringsAppIntroductions;
    private List<String> mStringsAppPackageNames;
    private List<String> mStringsAppURLs;
    private String[] mStringsAppImageResources;
    private List<Integer> mIntsAppImageResources;
    // Position of this app's own entry in the arrays, removed from the lists; the adapter removes
    // it from the events too. -1 when the arrays do not list this app.
    public int mPositionNotShow;

    /**
     * Obtained with the application context so the logger does not hold on to this activity.
     */
    IStatsLogger mLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page_main);
        mLogger = StatisticsManager.getStatsLogger(this.getApplicationContext(), 1);
        initAboutPage();

        initLicensePage();
    }

    protected ScrollView mAboutScroller;
    protected GridViewForScroll mGridViewForScroll;

    private void initAboutPage() {
        mAboutScroller = (ScrollView) findViewById(R.id.about_scroller);
        mGridViewForScroll = (GridViewForScroll) findViewById(R.id.gridview_other_melsavio_app);

        View back = findViewById(R.id.about_back);
        View back_right = findViewById(R.id.about_back_right);

        Button left = (Button) findViewById(R.id.about_btn_left);
        Button right = (Button) findViewById(R.id.about_btn_right);
        TextView version = (TextView) findViewById(R.id.about_text_version);
        TextView textView = (TextView) findViewById(R.id.melsavio_url);
        TextView appName = (TextView) findViewById(R.id.about_application_name);
        // The version name is inserted into the about_version format string; it is an empty string
        // when the package lookup fails.
        String name = getAPPName();
        String versionText = getResources().getString(R.string.about_version, getVersion());

        back.setOnClickListener(this);
        back_right.setOnClickListener(this);

        left.setOnClickListener(this);
        right.setOnClickListener(this);
        textView.setOnClickListener(this);

        // Listening on the root means onLayoutChange runs on every relayout, such as a rotation or
        // a window resize, and recomputes the grid columns each time.
        findViewById(R.id.about_main).addOnLayoutChangeListener(this);
        findViewById(R.id.about_license_agreement).setOnClickListener(this);

        setAboutPageIcon();

        appName.setText(name);

        setAPPSub();

        version.setText(versionText);

        // initArrays must run before initAdapter, because the adapter is built from the lists it
        // fills.
        initArrays();
        initAdapter();

        // 从右到左的语言交换左右按钮背景
        String language = Locale.getDefault().getLanguage();
        // Arabic and Persian are right-to-left, so the left and right button backgrounds swap to
        // keep their rounded ends on the outer edges.
        if (language.equals("ar") || language.equals("fa")) {
            left.setBackgroundResource(R.drawable.right_btn_bg);
            right.setBackgroundResource(R.drawable.left_btn_bg);
        } else {
            left.setBackgroundResource(R.drawable.left_btn_bg);
            right.setBackgroundResource(R.drawable.right_btn_bg);
        }
    }

    /**
     * Runs after initAboutPage and stores mLicenseScroller, which onBackPressed reads.
     */
    private void initLicensePage() {
        mLicenseScroller = (ScrollView) findViewById(R.id.license_agreement_scroller);
        findViewById(R.id.license_back_right).setOnClickListener(this);
        findViewById(R.id.license_back).setOnClickListener(this);
        initLicenseAgreementVisiable();
        initLicenseInfo();
    }

    /**
     * For packages outside these lists the license text keeps whatever the layout defines.
     */
    private void initLicenseInfo() {
        String pkgName = getPackageName();
        if (BROWSER_PKG_NAMES.contains(pkgName)) {
            ((TextView) findViewById(R.id.license_agreement_info)).setText(R.string.browser_license_info);
        } else if (FILEMANAGER_PKG_NAMES.contains(pkgName)
                || pkgName.equals("com.melsavio.aboutpagedemo")) {
            ((TextView) findViewById(R.id.license_agreement_info)).setText(R.string.filemanager_license_info);
        }
    }

    /**
     * The license entry is only made visible for browser, file manager or demo packages; otherwise
     * it keeps its layout visibility.
     */
    private void initLicenseAgreementVisiable() {
        String pkgName = getPackageName();
        if (BROWSER_PKG_NAMES.contains(pkgName) ||
                FILEMANAGER_PKG_NAMES.contains(pkgName) ||
                pkgName.equals("com.melsavio.aboutpagedemo")) {
            findViewById(R.id.about_license_agreement).setVisibility(View.VISIBLE);
        }
    }

    public void setAboutPageIcon() {
        String packName = getPackageName();
        // The second file manager package starts with the normal name, so both collapse to it here
        // and share one icon.
        if (packName.startsWith(getString(R.string.filemanager_package_name_normal))) {
            packName = getString(R.string.filemanager_package_name_normal);
        }
        // The drawable name is the last dotted segment, for example "com.melsavio.texteditor"
        // gives "texteditor". File manager variants first collapse to the normal name, and every
        // browser package maps to "browser".
        String app = packName.substring(packName.lastIndexOf(".") + 1, packName.length());
        if (BROWSER_PKG_NAMES.contains(packName)) {
            app = "browser";
        }
        ImageView appIcon = (ImageView) findViewById(R.id.about_application_icon);
        appIcon.setImageResource(getDrawableIdByVar(app));

    }

    /**
     * getIdentifier returns 0 when no drawable has that name, so a name such as "texteditor" with
     * no matching resource falls back to file_large, as does any lookup that throws.
     */
    public int getDrawableIdByVar(String name) {
        int id = R.drawable.file_large;
        try {
            id = getResources().getIdentifier(name, "drawable", getPackageName());
            if (0 == id) {
                id = R.drawable.file_large;
            }
        } catch (Exception e) {
            id = R.drawable.file_large;
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Copies each resource array into a mutable ArrayList, because Arrays.asList alone is
     * fixed-size and the remove calls below would throw.
     */
    private void initArrays() {
        // intialize the arrays
        mStringsAppTitles = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(R.array.titles)));
        mStringsAppIntroductions = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(R.array.infos)));
        // On x86 builds the package names and download URLs come from the x86 arrays, while
        // titles, introductions and icons are shared.
        if (isPhoenixOSX86()) {
            mStringsAppPackageNames = new ArrayList<>(Arrays.asList(getResources()
                    .getStringArray(R.array.package_names_x86)));
            mStringsAppURLs = new ArrayList<>(Arrays.asList(getResources()
                    .getStringArray(R.array.app_urls_x86)));
        } else {
            mStringsAppPackageNames = new ArrayList<>(Arrays.asList(getResources()
                    .getStringArray(R.array.package_names)));
            mStringsAppURLs = new ArrayList<>(Arrays.asList(getResources()
                    .getStringArray(R.array.app_urls)));
        }

        mStringsAppImageResources = getResources().getStringArray(R.array.icons);
        mIntsAppImageResources = new ArrayList<>();
        for (int i = 0; i < mStringsAppImageResources.length; i++) {
            // Icon names are resolved to drawable ids here; a name with no matching drawable
            // yields id 0 in the list.
            mIntsAppImageResources.add(getResources().getIdentifier(mStringsAppImageResources[i],
                    "drawable", getPackageName()));
        }

        // 不显示自己的推送
        int positionNotShow = mStringsAppPackageNames.indexOf(getPackageName());
        mPositionNotShow = positionNotShow;
        // positionNotShow is a primitive int, so on mIntsAppImageResources remove picks the index
        // overload rather than removing an Integer value equal to it.
        if (positionNotShow != -1) {
            mStringsAppTitles.remove(positionNotShow);
            mStringsAppIntroductions.remove(positionNotShow);
            mStringsAppPackageNames.remove(positionNotShow);
            mStringsAppURLs.remove(positionNotShow);
            mIntsAppImageResources.remove(positionNotShow);
        }
    }

    /**
     * The adapter gets the already filtered lists and this activity.
     */
    private void initAdapter() {
        mAdapter = new OtherAppGridItemAdapter(
                mStringsAppTitles, mStringsAppIntroductions, mStringsAppPackageNames,
                mStringsAppURLs, mIntsAppImageResources, this);
        mGridViewForScroll.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binds the grid items each time the activity returns to the foreground.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes, such as returning from a dialog or another window, also refresh the grid.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches by view id. Any exception in a branch, for example startActivity finding no app
     * to handle the VIEW intent, is caught and shown as the combined error toast.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.about_back || id == R.id.about_back_right) {
                finish();
            } else if (id == R.id.about_btn_left) {
                Intent i = new Intent();
                i.setAction("android.intent.action.VIEW");
                String packageName = getPackageName();
                // Inside the phone browser the page opens in its current tab and the about page
                // finishes so that tab is visible; the lite build uses its own loader.
                if (packageName.equals(BROWSER_PHONE_PKG_NAME)) {
                    BrowserUtils.loadCurrentTab(getStringByVar("browser_phone_url"));
                    finish();
                } else if (BROWSER_LITE.equals(packageName)) {
                    BrowserUtils.loadCurrentTab2BrowserLite(getStringByVar("browser_phone_url"));
                    finish();
                } else {
                    Uri content_url;
                    if (packageName.equals(BROWSER_PAD_PKG_NAME)) {
                        content_url = Uri.parse(getStringByVar("browser_pad_url"));
                    } else if (packageName.startsWith(getString(R.string.filemanager_package_name_normal))) {
                        content_url = Uri.parse(getStringByVar("file_manager_url"));
                    } else if (packageName.equals("com.melsavio.texteditor")) {
                        content_url = Uri.parse(getStringByVar("text_editer_url"));
                    } else {
                        content_url = Uri.parse(getStringByVar("about_btn_url"));
                    }
                    i.setData(content_url);
                    startActivity(i);
                }

            } else if (id == R.id.about_btn_right) {
                // The right button opens the forum page by the same route choice as the left one,
                // except that the host is checked through BrowserUtils instead of by comparing
                // package names.
                if (BrowserUtils.isFromBrowserPhone(this)) {
                    BrowserUtils.loadCurrentTab("http://forum.example/");
                    finish();
                } else if (BrowserUtils.isFromBrowserPhoneLite(this)) {
                    BrowserUtils.loadCurrentTab2BrowserLite("http://forum.example/");
                    finish();
                } else {
                    Intent i = new Intent();
                    i.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("http://forum.example/");
                    i.setData(content_url);
                    startActivity(i);
                }
            } else if (id == R.id.melsavio_url) {
                if (BrowserUtils.isFromBrowserPhone(this)) {
                    BrowserUtils.loadCurrentTab(getStringByVar("about_btn_url"));
                    finish();
                } else if (BrowserUtils.isFromBrowserPhoneLite(this)) {
                    BrowserUtils.loadCurrentTab2BrowserLite(getStringByVar("about_btn_url"));
                    finish();
                } else {
                    Intent i = new Intent();
                    i.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(getStringByVar("about_btn_url"));
                    i.setData(content_url);
                    startActivity(i);
                }
            } else if (id == R.id.about_license_agreement) {
                // Opening the license hides the about scroller entirely; the two scrollers are
                // never visible together.
                findViewById(R.id.about_scroller).setVisibility(View.GONE);
                findViewById(R.id.license_agreement_scroller).setVisibility(View.VISIBLE);
            } else if (id == R.id.license_back || id == R.id.license_back_right) {
                findViewById(R.id.license_agreement_scroller).setVisibility(View.GONE);
                findViewById(R.id.about_scroller).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // The toast text joins two string resources on separate lines.
            Toast.makeText(this, getString(R.string.error_need_browser) + "\n" +
                    getString(R.string.error_access_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the versionName from the package manager, or an empty string if the lookup throws.
     */
    public String getVersion() {
        String version = "";

        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;

        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Returns the application label as plain text, or an empty string on any failure.
     */
    public String getAPPName() {
        String name = "";

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // The label is a CharSequence, styled or not; its text is the name.
            name = pm.getApplicationLabel(pi.applicationInfo).toString();
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Looks up a string by its resource name. When no string has that name, getIdentifier gives 0,
     * getString(0) throws and the method returns "unknown", so a missing URL name becomes
     * Uri.parse("unknown").
     */
    public String getStringByVar(String name) {
        String value = "unknown";
        try {
            value = getResources().getString(getResources().getIdentifier(name, "string", getPackageName()));
        } catch (Exception e) {
            value = "unknown";
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Sets the slogan shown under the app name.
     */
    public void setAPPSub() {
        ((TextView) this.findViewById(R.id.about_application_about_sub)).setText(R.string.app_slogen);
    }

    /**
     * The right edge of the root view stands in for its width here. For example, when right is at
     * most the change threshold the grid uses 1 column, and above it 2. Side padding is added only
     * when right reaches the padding threshold, and is reset to 0 otherwise.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_content_gridview);
        // 根据宽度适配 gridview 列数和边距
        mGridViewForScroll.setNumColumns(right <= getResources().getDimensionPixelSize(R.dimen.default_land_width_to_change_gridview) ? 1 : 2);
        if (right >= getResources().getDimensionPixelSize(R.dimen.default_land_width_to_add_padding_gridview)) {
            int padding = getResources().getDimensionPixelSize(R.dimen.default_land_width_padding);
            layout.setPadding(padding, 0, padding, 0);
        } else {
            layout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Assigned in initLicensePage; onBackPressed relies on it being set during onCreate.
     */
    protected ScrollView mLicenseScroller;

    @Override
    public void onBackPressed() {
        // Back first closes the license page and returns to the about page, and only leaves the
        // activity when the license is not showing.
        if (mLicenseScroller.getVisibility() == View.VISIBLE) {
            mAboutScroller.setVisibility(View.VISIBLE);
            mLicenseScroller.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Treats the device as x86 when the product name begins with android_x86, compared in lower
     * case, or when the primary CPU ABI mentions x86.
     */
    private boolean isPhoenixOSX86() {
        return Build.PRODUCT.toLowerCase(Locale.ENGLISH).startsWith("android_x86") ||
                Build.CPU_ABI.contains("x86");
    }
}
