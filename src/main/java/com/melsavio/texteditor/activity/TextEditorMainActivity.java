/*
 * Runs the editor's main screen. Startup waits on runtime permissions, then builds the tab host,
 * the status bar and the helper panels, reopens the files listed in preferences, and queues any
 * file passed in by a view or edit intent. Tab creation and file opening go through mHandler, so
 * they can be delayed, or retried while the host is still restoring tabs. A second handler,
 * handler, updates the status bar with lines, size, cursor line and encoding. Open, save, save-as
 * and SD-card tree grants come back through onActivityResult under request codes 2001, 2002, 10001
 * and 10002, and tab state is saved on stop, on instance-state save and on finish.
 */
package com.melsavio.texteditor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.onlineconfiguration.CZOnlineConfigManager;
import com.melsavio.texteditor.R;
import com.melsavio.texteditor.helper.PrintTask;
import com.melsavio.texteditor.helper.SPHelper;
import com.melsavio.texteditor.helper.Search;
import com.melsavio.texteditor.helper.UpdateHelper;
import com.melsavio.texteditor.util.ProxySdcardFile;
import com.melsavio.texteditor.util.SPUtils;
import com.melsavio.texteditor.util.UMengConstants;
import com.melsavio.texteditor.view.CommonDlg;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;
import com.melsavio.texteditor.widget.MelsaVioTabManager;
import com.melsavio.texteditor.widget.FileBlock;
import com.melsavio.texteditor.widget.SmartFileReader;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TextEditorMainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = false;

    /**
     * What codes for mHandler. Tab creation and file opening are posted as messages rather than
     * run inline, so they can be delayed, debounced by newTab, or re-posted while saved tabs are
     * still loading.
     */
    private static final int MSG_NEW_TAB = 1;
    private static final int MSG_OPEN_FILE = 2;
    private static final int MSG_EAT_BACK_TIME_OUT = 3;
    /**
     * Length in milliseconds of the window after Escape during which Back is swallowed; mEateBack
     * is cleared when MSG_EAT_BACK_TIME_OUT fires.
     */
    private static final int EAT_BACK_TIME_OUT = 300;

    /**
     * Package name that getText puts in place of this app's package name when it builds an
     * attachment path.
     */
    private static final String E_MAIL_PATH = "com.android.email";

    /**
     * Back must be pressed twice within this many milliseconds to exit. mLastBackTime starts at 0,
     * so the first press after launch always shows the toast, because now - 0 is far above 2000.
     */
    private static final int BACK_INTERVAL = 2000;
    private long mLastBackTime = 0;

    /**
     * Absolute path of the app-specific external files folder; it is set by initTempFoler during
     * realOnCreate and stays null before that.
     */
    public static String TMP_FOLDER;

    /**
     * Key prefix for remembering a banner click; the config version is appended, so version 3 is
     * stored as "CLICK:BANNER:VERSION3" and a newer banner version is not treated as clicked.
     */
    private static final String CLICK_BANNER_VERSION = "CLICK:BANNER:VERSION";

    /**
     * Passing null to getExternalFilesDir selects the root of the app's own external folder
     * instead of a typed subfolder.
     */
    private void initTempFoler(Context context) {
        File f = context.getExternalFilesDir(null);
        TMP_FOLDER = f.getAbsolutePath();
    }

    /**
     * Number of splash ticks handled so far; MSG_UPDATE_SPLIAH reads it before incrementing.
     */
    private int mTimeoutCount = 0;
    private static final int MSG_UPDATE_SPLIAH = 1001;
    /**
     * Created without a looper argument, so it binds to the thread that builds the activity and
     * every case below runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // A blank tab has an empty path and an empty title.
                    case MSG_NEW_TAB:
                        mHosts.addTab(R.layout.edit_text, "", "");
                        break;
                    case MSG_OPEN_FILE:
                        Object file = msg.obj;
                        // While the host is still restoring saved tabs, the open request is
                        // re-posted every 400 ms. removeMessages drops only other pending
                        // requests for the same file, so each queued file still opens.
                        if (mHosts.isAddingInitTabs()) {
                            this.removeMessages(MSG_OPEN_FILE, file);
                            Message ms = new Message();
                            ms.what = MSG_OPEN_FILE;
                            ms.obj = file;
                            this.sendMessageDelayed(ms, 400);
                            return;
                        }
                        // Only String payloads open a tab, and the tab title is the last path
                        // segment: "/sdcard/notes/a.txt" is titled "a.txt".
                        if (file != null && file instanceof String) {
                            String fileName = (String) file;
                            File f = new File(fileName);
                            mHosts.addTab(R.layout.edit_text, fileName, f.getName());
                        }
                        break;
                    case MSG_EAT_BACK_TIME_OUT:
                        // Ends the Escape window, so Back closes panels or counts toward exit
                        // again.
                        mEateBack = false;
                        break;
                    case MSG_UPDATE_SPLIAH:
                        // Countdown: the label shows 5 - mTimeoutCount before the increment. Ticks
                        // with counts 0 to 4 show 5, 4, 3, 2 and 1 and re-post one second later.
                        // The tick with count 5 shows 0, hides the splash, shows the main layout
                        // and unlocks orientation.
                        if (mBannerText != null) {
                            mBannerText.setText("" + (5 - mTimeoutCount));
                        }
                        if (mTimeoutCount >= 5) {
                            mSplish.setVisibility(View.GONE);
                            mMainLayout.setVisibility(View.VISIBLE);
                            this.removeMessages(MSG_UPDATE_SPLIAH);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            // Stores the banner's config version as closed, both on timeout and on
                            // the manual close paths.
                            setBannerClosed();
                        } else {
                            this.sendEmptyMessageDelayed(MSG_UPDATE_SPLIAH, 1000);
                        }
                        mTimeoutCount++;
                        break;
                }

            }

        }
    };

    /**
     * Static, so the reference outlives this instance and is replaced each time realOnCreate looks
     * the view up; the handlers and click paths below all reach the tabs through it.
     */
    private static MelsaVioTabHosts mHosts;

    private Context mContext;
    private LinearLayout mWorkingArea;

    /**
     * Panel controllers created in realOnCreate. Each gets the working area and the tab host, and
     * hideTitleView asks all four to hide.
     */
    MenuHandler mMenuHandler;
    JumpViewHandler mJumpViewHandler;
    EncodingViewHandler mEncodeViewHandler;
    LineBreakHandler mLinebreakHandler;
    SearchViewHandler mSearchViewHandler;

    /**
     * Splash and banner views; realOnCreate hides the splash at once, and the click listeners
     * below hide it again if it is shown.
     */
    private View mMainLayout;
    private View mSplish;
    private ImageView mBanner;
    private TextView mBannerText;
    private View mIgnore;
    private BannerInfo mBannerInfo;

    /**
     * Status-bar views and their format strings. Each format takes one argument, and the strings
     * are loaded from resources in realOnCreate.
     */
    private LinearLayout mBottomLine;
    private TextView bottomNowLine;
    private TextView bottomAllLine;
    private TextView bottomCoding;
    private TextView bottomSize;
    private TextView bottomSizeK;
    private String bottomNowLineStr;
    private String bottomAllLineStr;
    private String bottomCodingStr;
    private String bottomSizeStr;
    private String bottomSizeStrK;
    /**
     * Character count of the current editor, set by initBottomView.
     */
    private int length;
    /**
     * Values of the third path segment that getText compares to choose between a thumbnail name
     * and an attachment copy.
     */
    private static final String FORMAT_RAW = "RAW";
    private static final String FORMAT_THUMBNAIL = "THUMBNAIL";
    /**
     * What codes understood by the public handler below. MSG_INIT_BOTTOM_VIEW is sent from
     * realOnCreate; the others carry status values in arg1, arg2 or obj.
     */
    public final static int MSG_STATUS_WORDS = 0;
    public final static int MSG_STATUS_LINES = 1;
    public final static int MSG_STATUS_SIZE = 2;
    public final static int MSG_STATUS_LINE = 3;
    public final static int MSG_STATUS_ENCODING = 4;
    public final static int MSG_INIT_BOTTOM_VIEW = 5;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // The tab manager is cleared before anything else, so a new activity starts with no tabs
        // from a previous instance.
        MelsaVioTabManager.clean();
        super.onCreate(savedInstanceState);
        // When permissions still have to be requested, setup is deferred and the bundle is kept
        // for onRequestPermissionsResult to pass to realOnCreate. Until then, most lifecycle
        // methods return early on mHasRealCreated, because the views and handlers are not yet
        // built.
        boolean needRequestPermission = checkPermission();
        if (needRequestPermission) {
            mHasRealCreated = false;
            mCreatedInstanceState = savedInstanceState;
        } else {
            mHasRealCreated = true;
            realOnCreate(savedInstanceState);
        }
    }

    @SuppressLint("NewApi")
    private void realOnCreate(Bundle savedInstanceState) {
        mContext = this;
        mBannerInfo = new BannerInfo(this);
        ProxySdcardFile.initPersistedUriPermissions();
        SmartFileReader.checkAppTempFolder();
        initTempFoler(getApplicationContext());
        FileBrowser.checkTopFileFolder(FileBrowser.MY_DOC);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The status-bar colour needs Lollipop or later, and any failure is ignored, so theming
        // cannot stop startup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setStatusBarColor(getResources().getColor(
                        R.color.cz_status_bar));
            } catch (Exception e) {

            }
        }

        setContentView(R.layout.text_editor_main_activity);

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                data.getScheme();
            }
        }

        mMainLayout = findViewById(R.id.mainLayout);
        mSplish = findViewById(R.id.splish_layout);
        mSplish.setVisibility(View.GONE);
        // Tapping the splash hides it, opens the banner's URL in a viewer and remembers the click
        // under the versioned key, so isBannerEnabled reports false for that version afterwards.
        // This path locks the screen to portrait, while the timeout and close paths unlock it.
        mSplish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSplish.setVisibility(View.GONE);
                mMainLayout.setVisibility(View.VISIBLE);
                mHandler.removeMessages(MSG_UPDATE_SPLIAH);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setBannerClosed();
                String url = mBannerInfo.getUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
                SPHelper.getInstance(mContext).putBoolean(
                        CLICK_BANNER_VERSION + mBannerInfo.getConfigVersion(), true);
            }
        });

        mIgnore = findViewById(R.id.banner_close);
        // The close button ends the splash the same way as the countdown, without opening the URL
        // or recording a click.
        mIgnore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSplish.setVisibility(View.GONE);
                mMainLayout.setVisibility(View.VISIBLE);
                mHandler.removeMessages(MSG_UPDATE_SPLIAH);
                setBannerClosed();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        mBanner = (ImageView) findViewById(R.id.banner_bg);
        mBannerText = (TextView) findViewById(R.id.banner_close_count);

        // Cancels any pending countdown tick, hides the splash and restores user orientation, so
        // this startup path goes straight to the editor.
        mHandler.removeMessages(MSG_UPDATE_SPLIAH);
        mSplish.setVisibility(View.GONE);
        mMainLayout.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        LinearLayout mTextViewContainer = (LinearLayout) findViewById(R.id.text_view_container);
        mWorkingArea = (LinearLayout) findViewById(R.id.working_area);
        mHosts = (MelsaVioTabHosts) findViewById(R.id.mian_view);
        mBottomLine = (LinearLayout) findViewById(R.id.bottom_layout);
        bottomNowLineStr = getResources().getString(R.string.bottom_now_line);
        bottomAllLineStr = getResources().getString(R.string.bottom_all_line);
        bottomCodingStr = getResources().getString(R.string.bottom_coding);
        bottomSizeStr = getResources().getString(R.string.bottom_size);
        bottomSizeStrK = getResources().getString(R.string.bottom_size_k);
        bottomNowLine = (TextView) findViewById(R.id.bottom_now_line);
        bottomAllLine = (TextView) findViewById(R.id.bottom_all_line);
        bottomCoding = (TextView) findViewById(R.id.bottom_coding);
        bottomSize = (TextView) findViewById(R.id.bottom_size);
        bottomSizeK = (TextView) findViewById(R.id.bottom_size_k);
        mBottomLine.setVisibility(View.VISIBLE);
        // The host needs its text container and an activity reference before the panels and the
        // tab restore below use it.
        mHosts.setTextViewContainer(mTextViewContainer);
        mHosts.setActivity(this);

        mMenuHandler = new MenuHandler(this, mHosts);
        mJumpViewHandler = new JumpViewHandler(this, mWorkingArea, mHosts);
        mEncodeViewHandler = new EncodingViewHandler(this, mWorkingArea, mHosts);
        mLinebreakHandler = new LineBreakHandler(this, mWorkingArea, mHosts);
        mSearchViewHandler = new SearchViewHandler(this, mWorkingArea, mHosts);
        loadLastOpenFiles();
        MobclickAgent.setCatchUncaughtExceptions(false);

        checkUpdateBackground();
        // The launching intent is handled only on a fresh start. A recreated activity has its tabs
        // restored from saved state, so queuing the same file again is not needed.
        if (savedInstanceState == null) {
            Intent it = this.getIntent();
            doNewIntent(it);
        }
        // Checked at startup and again on every configuration change, so attaching a keyboard
        // later can still show the shortcut screen.
        checkHardKeyboard();
        // Status-bar visibility comes from the preference under mMenuHandler.STATUSBAR and
        // defaults to visible.
        if ((Boolean)SPUtils.get(mContext, mMenuHandler.STATUSBAR, true)) {
            mBottomLine.setVisibility(View.VISIBLE);
        } else {
            mBottomLine.setVisibility(View.GONE);
        }

        initOnlineUpdateConfig();
        // Runs 800 ms later, after the queued tab messages (the immediate blank tab and the 500 ms
        // file open) have been handled, so the bar describes the tab that ends up current.
        handler.sendEmptyMessageDelayed(MSG_INIT_BOTTOM_VIEW, 800);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mHasRealCreated) {
            return;
        }
    }

    private void initBottomView() {
        bottomNowLine.setText(String.format(bottomNowLineStr, 1));
        if (mHosts.getCurrentEditor() != null) {
            MelsaVioEditText mEditor = mHosts.getCurrentEditor();
            bottomAllLine.setText(String.format(bottomAllLineStr, mEditor.getAllLines()));
            bottomCoding.setText(String.format(bottomCodingStr, mEditor.getCharset()));
            length = mHosts.getCurrentEditor().getText().toString()
                    .length();
            int end = 0;
            ArrayList<FileBlock> shownList = mHosts.getCurrentEditor().getShownList();
            for (FileBlock b : shownList) {
                end += b.end;
            }
            bottomSize
                    .setText(String.format(bottomSizeStr, end));
            String mFilePath = mEditor.mWriter.mFilePath;
        }
    }

    /**
     * Shows the shortcut-key screen at most once: only when no time is stored (the value is 0 or
     * less) and a hardware keyboard is attached. Storing the current time keeps it from opening
     * again.
     */
    private void checkHardKeyboard() {
        SPHelper sp = SPHelper.getInstance(this);
        long time = sp.getLong("Shot_cut_last_show_time", 0);
        if (time <= 0) {
            Configuration config = getResources().getConfiguration();
            if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                Intent i = new Intent(this, MyShotcutKeyMappingActivity.class);
                startActivity(i);
                long current = System.currentTimeMillis();
                sp.putLong("Shot_cut_last_show_time", current);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!mHasRealCreated) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        mJumpViewHandler.onConfigChanged();
        mEncodeViewHandler.onConfigChanged();
        mSearchViewHandler.onConfigChanged();
        mLinebreakHandler.onConfigChanged();
        checkHardKeyboard();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mHasRealCreated) {
            return;
        }

        if (UMengConstants.ENABLED) {
            MobclickAgent.onResume(this);
        }
        if (mHosts.getCurrentEditor() != null) {
            mHosts.getCurrentEditor().onShow();
        }
    }

    @Override
    protected void onPause() {
        // The analytics pause is recorded before the creation check, so it runs even while
        // permissions are pending.
        if (UMengConstants.ENABLED) {
            MobclickAgent.onPause(this);
        }
        super.onPause();
        if (!mHasRealCreated) {
            return;
        }

        if (mHosts.getCurrentEditor() != null) {
            mHosts.getCurrentEditor().onHide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!mHasRealCreated) {
            return;
        }
        // Tab state is written through the host to storage on every stop, so the open files
        // survive the process being killed.
        if (mHosts != null) {
            mHosts.saveInstanceState(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        // Removes pending tab, file, countdown and status messages and drops both handlers, so no
        // delayed message runs against a destroyed activity.
        super.onDestroy();
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(mHandler!=null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler=null;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!mHasRealCreated) {
            return;
        }
        // Tab state is persisted by the host using the application context, not written into
        // outState.
        if (mHosts != null) {
            mHosts.saveInstanceState(getApplicationContext());
        }
    }

    public void saveLastFile() {
        if (mHosts != null) {
            mHosts.saveLastFile(getApplicationContext(), false);
        }
    }

    @Override
    public void finish() {
        if (mHosts != null) {
            mHosts.saveInstanceState(getApplicationContext());
        }
        super.finish();
    }

    public void newTab() {
        // Debounce: while one MSG_NEW_TAB is pending, further calls do nothing, so pressing Ctrl+N
        // several times within 300 ms creates one tab.
        if (!mHandler.hasMessages(MSG_NEW_TAB)) {
            mHandler.removeMessages(MSG_NEW_TAB);
            mHandler.sendEmptyMessageDelayed(MSG_NEW_TAB, 300);
        }
    }

    private void loadLastOpenFiles() {
        // Previously open files are stored as a JSON array of paths. A missing or empty string, or
        // an array with no entries, opens one blank tab instead.
        String last = SPHelper.getInstance(getApplicationContext()).getString("last_file_list", "");
        if (!TextUtils.isEmpty(last)) {
            try {
                JSONArray array = new JSONArray(last);
                int len = array.length();
                if (len <= 0) {
                    mHandler.sendEmptyMessage(MSG_NEW_TAB);
                } else {
                    List<String> tmpList = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                        String fileName = array.getString(i);
                        if (!TextUtils.isEmpty(fileName)) {
                            // Inserting at index 0 reverses the stored order: ["a","b","c"] is
                            // passed to addTabs as [c, b, a]. Empty entries are skipped.
                            tmpList.add(0, fileName);
                        }
                    }
                    mHosts.addTabs(tmpList);
                }
            } catch (JSONException e) {

            }
        } else {
            mHandler.sendEmptyMessage(MSG_NEW_TAB);
        }
    }

    /**
     * Retries permission requests one at a time, 300 ms after a partly granted result. The handler
     * first drops any duplicate retry still queued.
     */
    private static final int MSG_ASK_PERMISSION = 11;
    private List<String> mRequestList = new ArrayList<String>();
    private Handler mPermissionHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ASK_PERMISSION:
                    removeMessages(MSG_ASK_PERMISSION);
                    askPermission();
                    break;

                default:
                    break;
            }
        }

    };

    public void onOpenClick() {
        // The picked file comes back in onActivityResult under request code 2001.
        Intent i = new Intent(this, FileBrowser.class);
        i.putExtra("request_mode", FileBrowser.FILE_BROWSER_OPEN_CODE);
        startActivityForResult(i, 2001);
    }

    private void checkUpdateBackground() {
        // Only when analytics is enabled: messages are sent encrypted, the update check runs one
        // second later on mHandler, and the feedback sync runs only on Wi-Fi.
        if (UMengConstants.ENABLED) {
            AnalyticsConfig.enableEncrypt(true);
            // 根据UMengConstants设置
            MobclickAgent.setDebugMode(UMengConstants.DEBUG_MODE);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    UpdateHelper.checkForUpdateBackground(TextEditorMainActivity.this);

                }
            }, 1000);
            if (isWifiConnected(getApplicationContext())) {
                checkForFeedbackReplay();
            }
        }
    }

    /**
     * Reads the Wi-Fi network's connection state. Any exception, or a device with no Wi-Fi network
     * info, gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mNetworkInfo != null) {
                isWifiConnected = mNetworkInfo.isConnected();
            }
        } catch (Exception e) {

        }

        return isWifiConnected;
    }

    private void checkForFeedbackReplay() {
        FeedbackAgent agent = new FeedbackAgent(this);
        // Syncs the default feedback conversation. When developer replies arrive, it posts a
        // notification that opens FeedbackAvtivity and clears itself when tapped. Reusing
        // notification id 1 replaces an earlier reply notice instead of stacking another.
        agent.getDefaultConversation().sync(new SyncListener() {

            @Override
            public void onSendUserReply(List<Reply> replyList) {
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                if (replyList != null && replyList.size() > 0) {
                    Intent intent = new Intent(TextEditorMainActivity.this,
                            FeedbackAvtivity.class);
                    PendingIntent pi = PendingIntent.getActivity(TextEditorMainActivity.this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    String content = getString(R.string.new_feedback_reply_notify_content);
                    Notification.Builder builder = new Notification.Builder(TextEditorMainActivity.this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(content)
                            .setTicker(content)
                            .setContentIntent(pi)
                            .setSmallIcon(R.mipmap.ic_launcher);
                    Notification notify = builder.getNotification();
                    notify.flags |= Notification.FLAG_AUTO_CANCEL;
                    NotificationManager nm = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    nm.notify(1, notify);
                }
            }
        });
    }

    public void onSaveClick(int index, boolean closeTab) {
        // A negative index means the current tab. Read-only and existing files are saved in place,
        // and that index, possibly -1, is passed on to the host. A new file goes to FileBrowser in
        // save-as mode with its tab index and close flag, and the result returns under code 2002.
        MelsaVioEditText e;
        if (index < 0) {
            e = mHosts.getCurrentEditor();
        } else {
            e = mHosts.getEnditor(index);
        }
        if (e != null) {
            boolean isReadOnly = e.getReadOnly();
            if (isReadOnly) {
                mHosts.saveToFile(index, closeTab);
            } else if (!e.isNewFile()) {
                mHosts.saveToFile(index, closeTab);
            } else {

                Intent i = new Intent(this, FileBrowser.class);
                i.putExtra("tab_index", index);
                i.putExtra("close_tab", closeTab);
                i.putExtra("request_mode", FileBrowser.FILE_BROWSER_SAVEAS_CODE);
                String fileName = e.getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    // A new file whose name contains "$$" is offered the text before the first
                    // "$$" plus ".txt": "notes$$3" becomes "notes.txt", and "$$3" becomes an empty
                    // name with no extension added.
                    if (fileName.contains("$$") && e.isNewFile()) {
                        int spindex = fileName.indexOf("$$");
                        fileName = fileName.substring(0, spindex);
                        if (!TextUtils.isEmpty(fileName)) {
                            fileName += ".txt";
                        }
                    }
                }
                i.putExtra("file_name", fileName);
                i.putExtra("file_encode", e.getCharset());
                startActivityForResult(i, 2002);

            }
        }
    }

    public void onSaveAsClick() {
        // Same name derivation as onSaveClick, but no tab index or close flag is sent.
        // askToSaveAsFile then falls back to -1 and false, which targets the current tab without
        // closing it.
        if (mHosts.getCurrentEditor() != null) {
            String fileName = mHosts.getCurrentEditor().getFileName();
            MelsaVioEditText e = mHosts.getCurrentEditor();
            if (!TextUtils.isEmpty(fileName)) {
                if (fileName.contains("$$") && e.isNewFile()) {
                    int spindex = fileName.indexOf("$$");
                    fileName = fileName.substring(0, spindex);
                    if (!TextUtils.isEmpty(fileName)) {
                        fileName += ".txt";
                    }
                }
            }
            Intent i = new Intent(this, FileBrowser.class);
            i.putExtra("request_mode", FileBrowser.FILE_BROWSER_SAVEAS_CODE);
            i.putExtra("file_name", fileName);
            i.putExtra("file_encode", mHosts.getCurrentEditor().getCharset());
            startActivityForResult(i, 2002);
        }

    }

    @SuppressLint({"InlinedApi", "NewApi"})
    void printDocument(MelsaVioEditText mText) {
        // The print framework exists from KitKat on. PrintTask adapts the editor's content, and
        // the job is named after the app with " Document" appended. Older devices only get a
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + " Document";
            printManager.print(jobName, new PrintTask(this, mText), null);
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.could_not_print), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void hideIME(Context context, View tokenView) {
        // Focus is cleared before the keyboard is hidden through the view's window token; a null
        // context or view is ignored.
        if (context == null || tokenView == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        tokenView.clearFocus();
        imm.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
    }

    public boolean hideTitleView() {
        // The non-short-circuit |= makes every panel get hideSelf, even after an earlier one
        // reports it was showing. The result is true when at least one panel was hidden.
        boolean res = false;
        res |= mSearchViewHandler.hideSelf();
        res |= mJumpViewHandler.hideSelf();
        res |= mEncodeViewHandler.hideSelf();
        res |= mLinebreakHandler.hideSelf();
        return res;
    }

    /**
     * While true, Back neither exits nor shows the exit toast; Escape sets it and
     * MSG_EAT_BACK_TIME_OUT clears it after 300 ms.
     */
    boolean mEateBack = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shortcuts are checked before Escape and Back. Back exits only when no panel was open and
        // the Escape window has passed. Example: a press at t=10000 shows the toast and stores
        // 10000; a second press at 11500 is 1500 ms later, at most 2000, so it finishes; a press
        // at 12500 instead shows the toast again.
        boolean res = handleShotcutKey(keyCode, event);
        if (res) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            hideTitleView();
            mEateBack = true;
            mHandler.sendEmptyMessageDelayed(MSG_EAT_BACK_TIME_OUT, EAT_BACK_TIME_OUT);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hideTitleView() && !mEateBack) {
                long now = System.currentTimeMillis();
                if (now - mLastBackTime > BACK_INTERVAL) {
                    mLastBackTime = now;
                    Toast.makeText(mContext, getResources().getString(R.string.confirm_exit),
                            Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    finish();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the up events keeps the default Back handling from also running, so exiting
        // goes only through the double-press rule in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            hideTitleView();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean handleShotcutKey(int keyCode, KeyEvent event) {
        // hasModifiers needs Ctrl and no other modifier, so Ctrl+Shift+S is not treated as save.
        // The Menu key opens the menu on key-down but still falls through to the checks below.
        final boolean isCtrl = event.hasModifiers(KeyEvent.META_CTRL_ON);

        if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                mMenuHandler.showedit();
            }
        }
        if (isCtrl) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_F:
                    hideTitleView();
                    mSearchViewHandler.showSearch();
                    return true;
                case KeyEvent.KEYCODE_H:
                    hideTitleView();
                    mSearchViewHandler.showReplace();
                    return true;
                case KeyEvent.KEYCODE_S:
                    // -1 selects the current tab, and false leaves it open after saving.
                    onSaveClick(-1, false);
                    return true;
                case KeyEvent.KEYCODE_N:
                    newTab();
                    return true;
                case KeyEvent.KEYCODE_O:
                    onOpenClick();
                    return true;
                case KeyEvent.KEYCODE_P:
                    if (mHosts.getCurrentEditor() != null) {
                        printDocument(mHosts.getCurrentEditor());
                    }
                    return true;
                case KeyEvent.KEYCODE_W:
                    if (mHosts.getCurrentEditor() != null) {
                        mHosts.closeCurentTab();
                    }
                    return true;
                case KeyEvent.KEYCODE_Z:
                    if (mHosts.getCurrentEditor() != null) {
                        mHosts.getCurrentEditor().unDo();
                    }
                    return true;
                case KeyEvent.KEYCODE_Y:
                    if (mHosts.getCurrentEditor() != null) {
                        mHosts.getCurrentEditor().reDo();
                    }
                    return true;
                default:
                    break;
            }
        }

        final boolean isAlt = event.hasModifiers(KeyEvent.META_ALT_ON);
        // Alt+F4 closes every tab through the host; Alt with any other key returns false to the
        // caller.
        if (isAlt) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_F4:
                    mHosts.closeAll();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Same guard as the Back key-down path: an open panel or an active Escape window blocks
        // the default close.
        if (!hideTitleView() && !mEateBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Exceptions from handling a new intent are dropped, so a bad incoming URI cannot crash a
        // running editor.
        try {
            doNewIntent(intent);
        } catch (Exception e) {
        }

    }

    protected void doNewIntent(Intent intent) {
        String filename = "";
        // Only ACTION_VIEW or ACTION_EDIT intents with data are handled. A file URI gives its
        // decoded path. A content URI is looked up for its "_data" column, and the URI string is
        // kept when that column is null or the lookup fails.
        if (intent == null
                || !(Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_EDIT.equals(intent
                .getAction()))) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String scheme = data.getScheme();
        if (("file").equals(scheme)) {
            filename = Uri.decode(data.getEncodedPath());
        } else if (("content").equals(scheme)) {
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(data, null, null, null, null);
            filename = data.toString();

            if (cur != null) {
                // On an empty cursor the read below throws, the exception is caught, and filename
                // keeps the URI string.
                cur.moveToFirst();
                try {
                    filename = cur.getString(cur.getColumnIndex("_data"));
                    if (filename == null) {
                        filename = data.toString();
                    }
                } catch (Exception e) {

                } finally {
                    try {
                        cur.close();
                    } catch (Exception e) {
                    }
                }

            }
        }
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        File f = new File(filename);
        if (f.exists()) {
            String name = f.getName();
            Message message = new Message();
            message.what = MSG_OPEN_FILE;
            message.obj = filename;
            mHandler.sendMessageDelayed(message, 500);
        }
    }

    private String getText(Intent intent) {
        // For ACTION_VIEW data shaped as dbName/id/format[/width/height], it returns a path, or
        // null for other actions or on a copy failure. It expects at least three path segments,
        // and five for thumbnails.
        String action = intent.getAction();
        String ret = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            String str = intent.getDataString();
            if (str != null) {
                Uri uri = Uri.parse(str);
                List<String> segments = uri.getPathSegments();
                String dbName = segments.get(0);
                String id = segments.get(1);
                String format = segments.get(2);
                String filename;
                // Thumbnail requests only produce the cache file name "thmb_<dbName>_<id>". No
                // bytes are written here.
                if (FORMAT_THUMBNAIL.equals(format)) {
                    int width = Integer.parseInt(segments.get(3));
                    int height = Integer.parseInt(segments.get(4));
                    filename = "thmb_" + dbName + "_" + id;
                    File dir = this.getBaseContext().getCacheDir();
                    File file = new File(dir, filename);
                    if (!file.exists()) {
                    }
                    ret = filename;
                } else {
                    // Attachments are copied into a folder named after the database path plus
                    // ".db_att", as a file named by id.
                    String db = this.getBaseContext().getDatabasePath(dbName).toString() + ".db_att";
                    String path = db + File.separator + id;
                    filename = path;
                    String filename1 = filename.replace(getPackageName(), E_MAIL_PATH);
                    try {
                        InputStream openInputStream = this.getContentResolver().openInputStream(uri);
                        File dbFile = new File(db);
                        File file = new File(db, id);
                        boolean exists = dbFile.exists();
                        // The folder is created only when missing. FileOutputStream creates or
                        // truncates the target file either way before the 1024-byte copy loop.
                        if (!exists) {
                            dbFile.mkdirs();
                            file.createNewFile();
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int count;
                        while ((count = openInputStream.read(b)) != -1) {
                            fileOutputStream.write(b, 0, count);
                        }
                        openInputStream.close();
                        fileOutputStream.close();
                        ret = filename;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    public void showOption() {
        mMenuHandler.showedit();
    }

    private void checkSavePermission(Intent data) {
        // A file on an external SD card can only be written through a granted document tree. If no
        // tree covers the parent folder, the user is asked for one first; otherwise the save goes
        // ahead at once.
        if (data == null) {
            return;
        }
        String filename = data.getStringExtra("result_file_full_name");
        boolean isSdCard = ProxySdcardFile.isExternalSDCardFile(filename);
        File fi = new File(filename);
        DocumentFile parent = null;

        if (isSdCard) {
            String path = fi.getParent();
            parent = ProxySdcardFile.getAccordingDF(path);
        }

        if (isSdCard && parent == null) {
            showAskPermissionDlg(
                    this, data);
        } else {
            askToSaveAsFile(data);
        }
    }

    private void askToSaveAsFile(Intent data) {
        // The tab index defaults to -1 (the current tab) and the close flag to false when the
        // result does not carry them.
        if (data == null) {
            return;
        }
        int index = data.getIntExtra("tab_index", -1);
        boolean closetab = data.getBooleanExtra("close_tab", false);
        String fpath = data.getStringExtra("result_file_full_name");
        String encode = data.getStringExtra("result_file_encode");
        mHosts.saveAsFile(fpath, index, closetab, encode);
    }

    /**
     * One permission dialog is reused. mSaveASData keeps the pending save result across the tree
     * picker, so request 10002 can complete it.
     */
    private CommonDlg mAskPermissionDlg;
    private Intent mSaveASData;

    private void showAskPermissionDlg(Context context, final Intent data) {
        // A dialog still showing is dismissed and rebuilt. Because it cannot be cancelled, one
        // button must be chosen. "No" saves anyway. "Yes" opens the tree picker under code 10002,
        // and if that activity cannot start it shows a toast and saves anyway.
        if (mAskPermissionDlg == null) {
            mAskPermissionDlg = new CommonDlg(context);
        } else {
            mAskPermissionDlg.dismiss();
        }
        mAskPermissionDlg.setTitle(R.string.ask_permission_dlg_title);
        mAskPermissionDlg.setCancelable(false);
        mAskPermissionDlg.setContent(context.getResources().getString(
                R.string.ask_permission_dlg_msg2));
        mAskPermissionDlg.setLeftButton(context.getResources().getString(R.string.no)
        );
        mAskPermissionDlg.setRightButton(context.getResources().getString(
                R.string.yes));

        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.btn_left:
                        mAskPermissionDlg.dismiss();
                        askToSaveAsFile(data);
                        break;
                    case R.id.btn_right:
                        mAskPermissionDlg.dismiss();
                        mSaveASData = data;
                        try {
                            Intent intent = new Intent(
                                    "android.intent.action.OPEN_DOCUMENT_TREE");
                            startActivityForResult(intent, 10002);
                        } catch (Exception e) {
                            Toast.makeText(
                                    TextEditorMainActivity.this,
                                    getResources().getString(
                                            R.string.ask_permission_failed),
                                    Toast.LENGTH_SHORT).show();
                            askToSaveAsFile(data);
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        mAskPermissionDlg.setLeftBtnClickListener(l);
        mAskPermissionDlg.setRightBtnClickListener(l);
        mAskPermissionDlg.setRightSelect();
        mAskPermissionDlg.show();
    }

    public boolean askSDCardPermission() {
        // Returns true when the tree picker was launched, not when access was granted; the grant
        // is handled under code 10001. If launching fails, the current editor is made read-only
        // and false is returned.
        boolean succeeded = true;
        try {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            startActivityForResult(intent, 10001);
        } catch (Exception e) {
            MelsaVioEditText edit = mHosts.getCurrentEditor();
            edit.setReadOnly(true);
            Toast.makeText(this, getResources().getString(R.string.ask_permission_failed),
                    Toast.LENGTH_SHORT).show();
            succeeded = false;
        }
        return succeeded;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatches on the request codes used when the activity results were started.
        switch (requestCode) {
            case 2001:
                if (data != null) {
                    String path = data.getStringExtra("result_file_full_name");
                    String name = data.getStringExtra("result_file_name");
                    // Only a non-empty path that is a regular file is opened in a new tab.
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.isFile()) {
                            mHosts.addTab(R.layout.edit_text, path, name);
                        }
                    }
                }
                break;
            case 2002:
                // A save-as screen closed without data cancels the host's pending save, for
                // example the save that would have closed a tab.
                if (data == null) {
                    mHosts.cancelSave();
                } else {
                    checkSavePermission(data);
                }

                break;
            case 10001:
                // handle permission
                if (resultCode == RESULT_OK) {
                    // The granted tree is persisted first. Both outcomes then re-check the current
                    // editor: while it still needs SD access it stays read-only and a snackbar
                    // offers a retry; otherwise it becomes editable.
                    Uri treeUri = data.getData();
                    ProxySdcardFile.addUriPermisstion(treeUri);
                    if (mHosts.getCurrentEditor() != null) {
                        MelsaVioEditText e = mHosts.getCurrentEditor();
                        boolean res = e.shouldAskSdPeimission();
                        if (res) {
                            e.setReadOnly(true);
                            showSnakeBar(e);
                        } else {
                            e.setReadOnly(false);
                        }
                    }
                } else {
                    if (mHosts.getCurrentEditor() != null) {
                        MelsaVioEditText e = mHosts.getCurrentEditor();
                        boolean res = e.shouldAskSdPeimission();
                        if (res) {
                            e.setReadOnly(true);
                            showSnakeBar(e);
                        } else {
                            e.setReadOnly(false);
                        }
                    }
                }
                break;
            case 10002:
                // The tree is persisted only on success. The pending save is attempted either way,
                // so declining the picker still tries to save.
                if (resultCode == RESULT_OK) {
                    Uri treeUri = data.getData();
                    ProxySdcardFile.addUriPermisstion(treeUri);
                }
                askToSaveAsFile(mSaveASData);
                break;
            default:
                break;
        }

    }

    private void showSnakeBar(final MelsaVioEditText e) {
        // The snackbar action reruns the editor's external-SD check with false as its argument.
        Snackbar s = Snackbar.make(e, getResources().getString(R.string.ask_permission_failed),
                Snackbar.LENGTH_SHORT);
        s.setAction(R.string.ask_permission_dlg_right_btn, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                e.checkWhetheExternalSD(false);
            }
        });
        s.show();
    }

    private boolean isBannerEnabled() {
        // True only when the banner config loads and no click has been recorded for its version.
        boolean enabled = false;
        File configFile = mBannerInfo.getConfigFile();
        boolean result = mBannerInfo.loadConfig(configFile, false);
        if (result) {
            SPHelper sp = SPHelper.getInstance(this);
            int configVer = mBannerInfo.getConfigVersion();
            boolean haveClicked = sp.getBoolean(
                    CLICK_BANNER_VERSION + configVer, false);
            if (!haveClicked) {
                enabled = true;
            }
        }

        return enabled;
    }

    private void setBannerClosed() {
        // Records the version of the closed banner under its own key, separate from the
        // per-version click keys.
        SPHelper sp = SPHelper.getInstance(this);
        sp.putInt("banner_info_clicked_version",
                mBannerInfo.getConfigVersion());
    }

    /**
     * Online config names: CONFIG_FILE_IGNORE is set as the version file path and
     * CONFIG_FILE_PROMOTE is added as a tracked config. The listener reacts only to the promote
     * config and hands its new file path to BannerInfo.handleUpdate.
     */
    private static final String CONFIG_FILE_IGNORE = "ignore_config";
    private static final String CONFIG_FILE_PROMOTE = "promote_info";
    private CZOnlineConfigManager.ConfigUpdateListener mConfigUpdateListener = new CZOnlineConfigManager.ConfigUpdateListener() {

        @Override
        public void onConfigUpdated(String name, int version, String filePath) {
            Log.d(TAG, "onConfigUpdated name = " + name + " version = " + version
                    + " filePath = " + filePath);
            if (TextUtils.equals(name, CONFIG_FILE_PROMOTE)) {
                BannerInfo.handleUpdate(TextEditorMainActivity.this, filePath);
            }
        }
    };

    private void initOnlineUpdateConfig() {

        try {
            // Registers the tracked configs, then the listener. Any failure is ignored, so the
            // editor starts without online config.
            CZOnlineConfigManager.init()
                    .setConfigVersionFilePath(CONFIG_FILE_IGNORE).append(CONFIG_FILE_PROMOTE).build();
            CZOnlineConfigManager.getInstance().addConfigUpdateListener(
                    CONFIG_FILE_PROMOTE, mConfigUpdateListener);
        } catch (Exception e) {

        }
    }

    /**
     * boolean值: true: 已发起权限申请，需等待用户处理 false: 无需申请权限
     *
     * @return
     */
    private boolean checkPermission() {

        // Before Android 6.0 permissions are granted at install, so false. Otherwise every one of
        // the two permissions not yet granted goes into mRequestList, and they are all requested
        // together under code 104.
        boolean result = false;
        mRequestList.clear();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = false;
        } else {
            List<String> tempList = new ArrayList<String>();
            tempList.add(Manifest.permission.READ_PHONE_STATE);
            tempList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            for (String s : tempList) {
                if (!TextUtils.isEmpty(s)) {
                    int res = ContextCompat.checkSelfPermission(this, s);
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        mRequestList.add(s);
                    }
                }
            }
            if (needAskPermission()) {
                result = true;
                int size = mRequestList.size();
                String[] array = new String[size];
                for (int i = 0; i < size; i++) {
                    array[i] = mRequestList.get(i);
                }
                ActivityCompat.requestPermissions(this, array, 104);
            }
        }
        return result;
    }

    private boolean needAskPermission() {
        // True while any requested permission has not been granted.
        return mRequestList != null && mRequestList.size() > 0;
    }

    private void askPermission() {
        // Asks only for the first permission still missing; later ones are asked in turn by
        // further results.
        if (needAskPermission()) {
            String[] array = new String[1];
            array[0] = mRequestList.get(0);
            ActivityCompat.requestPermissions(this, array, 104);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any denial shows the dialog that ends the activity. Granted permissions are removed from
        // the list. If some remain, the next is asked after 300 ms; once none remain, the deferred
        // setup runs with the saved bundle. An empty result counts as no denial but leaves the
        // list unchanged, so the request is repeated. The request code is not checked.
        boolean couldDoCreate = true;
        if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    couldDoCreate = false;

                } else {
                    if (mRequestList.contains(permissions[i])) {
                        mRequestList.remove(permissions[i]);
                    }
                }
            }
        }
        if (!couldDoCreate) {
            showRequestDialog();
        } else {
            if (needAskPermission()) {
                mPermissionHander.sendEmptyMessageDelayed(MSG_ASK_PERMISSION, 300);
            } else {
                if (!mHasRealCreated) {
                    realOnCreate(mCreatedInstanceState);
                    mHasRealCreated = true;
                }
            }
        }
    }

    private CommonDlg mRequestPermissionDlg = null;

    private void showRequestDialog() {
        // Non-cancellable and reused. Both buttons finish the activity, and the right one first
        // opens this app's settings page so permissions can be granted there.
        if (mRequestPermissionDlg == null) {
            mRequestPermissionDlg = new CommonDlg(this);
        } else {
            mRequestPermissionDlg.dismiss();
        }

        mRequestPermissionDlg.setTitle(R.string.request_permission_title);
        mRequestPermissionDlg.setCancelable(false);
        mRequestPermissionDlg.setContent(getResources().getString(
                R.string.request_permission_content));
        mRequestPermissionDlg.setLeftButton(getResources().getString(R.string.cancel)
        );
        mRequestPermissionDlg.setRightButton(getResources().getString(
                R.string.goto_settings));

        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.btn_left:
                        finish();
                        break;
                    case R.id.btn_right:
                        openAppDetailsInfo(TextEditorMainActivity.this, getPackageName());
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        mRequestPermissionDlg.setLeftBtnClickListener(l);
        mRequestPermissionDlg.setRightBtnClickListener(l);
        mRequestPermissionDlg.setRightSelect();
        mRequestPermissionDlg.show();
    }

    public void openAppDetailsInfo(Context context, String packageName) {
        // Opens the system app-details screen for the package given by a "package:" URI; a failure
        // to start it is ignored.
        Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", packageName, null);
        i.setData(uri);
        try {
            context.startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * False while setup waits for permissions; onRequestPermissionsResult sets it after running
     * realOnCreate with mCreatedInstanceState.
     */
    private boolean mHasRealCreated = false;
    private Bundle mCreatedInstanceState = null;

    public static int getCurrentCursorLine(MelsaVioEditText editText, int selectionStart) {
        // Returns -1 for a null editor, 0 for an offset past the end of the text, and 1 for an
        // offset of zero or less. Otherwise the result is one more than the value
        // Search.SyncSearch returns for "\n" over the text before the offset.
        if (editText == null) {
            return -1;
        }

        // 返回相应坐标(position)所在的行的数值
        if (selectionStart > editText.getEditableText().length()) {
            return 0;
        } else if (selectionStart <= 0) {
            return 1;
        } else {
            CharSequence subSequence = editText.getEditableText().subSequence(0, selectionStart);
            int syncSearch = Search.SyncSearch("\n", subSequence);
            return syncSearch + 1;
        }
    }

    /**
     * Public, so other code can post status updates. Like mHandler, it is bound to the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_STATUS_WORDS:
                        // Shows the larger of arg1 and arg2: 120 and 300 display 300.
                        if (msg.arg1 >= msg.arg2) {
                            bottomSize.setText(String.format(
                                    bottomSizeStr, msg.arg1));
                        } else {
                            bottomSize.setText(String.format(
                                    bottomSizeStr, msg.arg2));
                        }
                        break;
                    case MSG_STATUS_LINES:
                        // FileBlock's static mLine counter is reset to 0 whenever a new total line
                        // count is displayed.
                        FileBlock.mLine = 0;
                        bottomAllLine.setText(String.format(
                                bottomAllLineStr, msg.arg1));
                        break;
                    case MSG_STATUS_SIZE:
                        // obj is expected to be the formatted size string; "0.00B" is shortened to
                        // "0B" before display.
                        if (msg.obj.equals("0.00B")) {
                            msg.obj = "0B";
                        }
                        bottomSizeK.setText(String.format(
                                bottomSizeStrK, msg.obj));
                        break;
                    case MSG_STATUS_LINE:
                        // arg1 is a character offset, which getCurrentCursorLine turns into a line
                        // number for the current editor.
                        int currentCursorLine = getCurrentCursorLine(
                                mHosts.getCurrentEditor(), msg.arg1);
                        bottomNowLine.setText(String.format(
                                bottomNowLineStr, currentCursorLine));

                        break;
                    case MSG_STATUS_ENCODING:
                        bottomCoding.setText(String.format(
                                bottomCodingStr, msg.obj));
                        break;
                    case MSG_INIT_BOTTOM_VIEW:
                        // Any exception here is swallowed, so a half-built editor cannot crash the
                        // activity while the status bar starts up.
                        try {
                            initBottomView();
                        } catch (Exception e) {

                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };
}
