/*
 * Tests of the manual and start-up update checks run the editor against a local HTTP server that
 * serves a temporary data folder. Before each test, the update manager's static instance is
 * cleared, the public Download folder is pointed at external storage, and the server is started.
 * Tests click Help then Update and observe the outcome through started intents, toasts, dialogs
 * and the shadow DownloadManager's requests. The complete helper stands in for the download
 * manager by fetching the file itself, writing it, and broadcasting completion. A timestamp in the
 * default preferences gates the start-up check, and tests write it to make that check skip or run.
 */
package com.melsavio.appupdate;

import static com.melsavio.texteditor.TestSupport.await;
import static com.melsavio.texteditor.TestSupport.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melsavio.feedbacklib.util.ConstantUtil;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.utils.basic.StringFormatter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Help->Update and the start-up check, against the stub server's release.json and files/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class AppUpdateTest {

    /**
     * Key in the default preferences holding the time of the last check in milliseconds.
     */
    private static final String LAST_CHECK = "app_update_last_update_time";
    /**
     * 86,400,000 ms. Tests set the last check DAY + 60000 ago, a day and a minute, just outside
     * the one-day window.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance by field name keeps a manager, and the handler set on it,
        // from carrying over between tests.
        TestSupport.resetSingleton("com.melsavio.appupdate.CZAppUpdateManager", "sInstance");
        app = RuntimeEnvironment.getApplication();
        // As on a device: the public Download folder lies in external storage (FileProvider's root).
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
        // release.json and files/ are served from here, and release rewrites the JSON in place.
        data = tmp.newFolder("data");
        server = TestSupport.startServer(data);
    }

    @After
    public void tearDown() {
        // checkWithoutNewReleaseOrServerSaysSo stops the server itself and sets it to null.
        if (server != null) {
            server.stop(0);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Marks the last check as made at the given time (the start-up check skips within a day). */
    private void lastCheck(long time) {
        // commit writes synchronously, so the value is stored before the editor starts and reads
        // it.
        prefs().edit().putLong(LAST_CHECK, time).commit();
    }

    /** Started activities with the given class name or action, others dropped. */
    private List<Intent> started(String what) {
        List<Intent> out = new ArrayList<>();
        Intent i;
        // Drains the whole queue, so intents that don't match are lost to any later call. Since &&
        // binds tighter than ||, a match is either the action, or a component whose class name
        // matches.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (what.equals(i.getAction()) || i.getComponent() != null
                    && what.equals(i.getComponent().getClassName())) {
                out.add(i);
            }
        }
        return out;
    }

    private Intent updateScreen() throws InterruptedException {
        // The supplier returns null until an update screen intent has been started.
        return await(() -> {
            List<Intent> l = started(NewUpdateDetectedActivity.class.getName());
            return l.isEmpty() ? null : l.get(0);
        });
    }

    private String toast() throws InterruptedException {
        // Null until a toast has been shown.
        return await(ShadowToast::getTextOfLatestToast);
    }

    /** Help, then its Update row, as a user clicks them. */
    private static void helpUpdate(TextEditorMainActivity a) {
        menu(a, com.melsavio.texteditor.R.id.help, com.melsavio.texteditor.R.string.update);
    }

    /** Starts the editor as on a day that had its update check already. */
    private TextEditorMainActivity checkedEditor() {
        // Dating the last check now makes the start-up check skip, so only the manual check opens
        // an update screen.
        lastCheck(System.currentTimeMillis());
        return TestSupport.startEditor(null).get();
    }

    private NewUpdateDetectedActivity show(Intent i) {
        return Robolectric.buildActivity(NewUpdateDetectedActivity.class, i).setup().get();
    }

    private static String text(NewUpdateDetectedActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private void release(int versionCode) throws Exception {
        File f = new File(data, "release.json");
        String json = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // Replaces every "14100" in the file: release(14000) gives a release the check reports as
        // already up to date.
        Files.write(f.toPath(), json.replace("14100", String.valueOf(versionCode)).getBytes("UTF-8"));
    }

    /** Help->Update, then "Update now": the latest download request. */
    private DownloadManager.Request updateNow(TextEditorMainActivity a) throws Exception {
        helpUpdate(a);
        show(updateScreen()).findViewById(R.id.app_update_dlg_btn_update_now).performClick();
        TestSupport.idle(100);
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The newest request sits at index count - 1.
        return dm.getRequest(dm.getRequestCount() - 1);
    }

    @Test
    public void manualCheckShowsNewRelease() throws Exception {
        helpUpdate(checkedEditor());
        // The progress dialog is visible while the check runs, and the test expects it closed once
        // the update screen appears.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());

        NewUpdateDetectedActivity s = show(updateScreen());
        assertFalse(pd.isShowing());
        // The expected size is derived from the served file and formatted with the same helper.
        long size = new File(data, "files/texteditor-1.4.1.apk").length();
        assertEquals("Version 1.4.1, size " + StringFormatter.getHumanReadableSize(size),
                text(s, R.id.app_update_dlg_version_name_and_data_size));
        assertTrue(text(s, R.id.app_update_dlg_update_msg).contains("Faster opening of large files.\nFixes to search and replace."));
    }

    @Test
    public void updateNowEnqueuesDownload() throws Exception {
        DownloadManager.Request r = updateNow(checkedEditor());
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
        // The address joins the feedback library's API base with the served path. The destination
        // name carries both the version name and the version code.
        assertEquals(ConstantUtil.getmApiURL() + "/files/texteditor-1.4.1.apk", sr.getUri().toString());
        assertTrue(sr.getDestination().getPath().endsWith(
                "Download/.chaozhuoappupdate/Text Editor/Text Editor_update_vn_1.4.1_vc_14100.apk"));
    }

    /** The download manager's part: fetch (and maybe spoil) the file, then say it completed. */
    private Intent complete(DownloadManager.Request r, boolean spoil) throws Exception {
        ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
        byte[] bytes;
        // Reads the file through the stub server, as the download manager would.
        try (InputStream in = new URL(sr.getUri().toString()).openStream()) {
            bytes = in.readAllBytes();
        }
        if (spoil) {
            // Changing one byte makes the file's MD5 differ from the expected one.
            bytes[0]++;
        }
        Files.write(new File(sr.getDestination().getPath()).toPath(), bytes);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, sr.getId()));
        // The worker is done when it has moved the download's record aside.
        File record = new File(app.getFilesDir(), "app_update_update_record.dat");
        // The supplier returns null while the record file exists and true once it is gone.
        await(() -> record.exists() ? null : true);
        TestSupport.idle(100);
        // An install shows up as an ACTION_VIEW intent. Null means no install was started.
        List<Intent> l = started(Intent.ACTION_VIEW);
        return l.isEmpty() ? null : l.get(0);
    }

    @Test
    public void completedDownloadInstallsOnlyWithMatchingMd5() throws Exception {
        TextEditorMainActivity a = checkedEditor();
        // The spoiled file must not start an install.
        assertNull(complete(updateNow(a), true));

        // A second Update now enqueues a fresh request. The intact file is offered through a
        // content URI with the APK MIME type rather than as a file path.
        Intent install = complete(updateNow(a), false);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.melsavio.texteditor.phoenixos.FileProvider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(uri.getPath().endsWith("_vc_14100.apk"));
    }

    @Test
    public void skippedVersionIsReportedIgnoredByNextAutomaticCheck() throws Exception {
        helpUpdate(checkedEditor());
        NewUpdateDetectedActivity s = show(updateScreen());
        // Ticking the checkbox and then choosing not to update marks this version as skipped, and
        // the screen closes.
        s.findViewById(R.id.app_update_dlg_cb).performClick();
        s.findViewById(R.id.app_update_dlg_btn_do_not_update).performClick();
        assertTrue(s.isFinishing());

        // A day later the editor starts again and checks by itself.
        final int[] error = {0};
        // Only onError records anything, and the await below waits for a non-zero code.
        CZAppUpdateManager.getInstance(app).setResultHandler(new CZAppUpdateManager.CheckForUpdateResultHandler() {
            public void onUpdateFound(CheckForUpdateResult result) {
            }

            public void onAlreadyUpToDate(String msg) {
            }

            public void onUpdateHandleByClient(CheckForUpdateResult result) {
            }

            public boolean isHandleByClient() {
                return false;
            }

            public void onError(int errorCode, String msg) {
                error[0] = errorCode;
            }
        });
        // A last check a day and a minute ago lets the start-up check run.
        lastCheck(System.currentTimeMillis() - DAY - 60000);
        TestSupport.startEditor(null);
        await(() -> error[0] != 0 ? true : null);
        assertEquals(CZAppUpdateManager.ERROR_CODE_UPDATE_VERSION_IGNORED_BY_USER, error[0]);
        // The skipped version produces an error code and no update screen.
        assertTrue(started(NewUpdateDetectedActivity.class.getName()).isEmpty());
    }

    @Test
    public void checkWithoutNewReleaseOrServerSaysSo() throws Exception {
        release(14000);
        TextEditorMainActivity a = checkedEditor();
        helpUpdate(a);
        assertEquals(app.getString(R.string.app_update_tip_already_up_to_date), toast());
        // The progress dialog is closed after the up-to-date reply.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Server down: no reply is taken as nothing to update.
        server.stop(0);
        server = null;
        // Both toasts have the same text, so the old one is cleared first, letting toast() wait
        // for a new one.
        ShadowToast.reset();
        helpUpdate(a);
        assertEquals(app.getString(R.string.app_update_tip_already_up_to_date), toast());

        ShadowToast.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        helpUpdate(a);
        assertEquals(app.getString(R.string.app_update_tip_error_no_network), toast());
        assertTrue(started(NewUpdateDetectedActivity.class.getName()).isEmpty());
    }

    @Test
    public void startUpCheckRunsOncePerDay() throws Exception {
        // A fresh application has no last-check time, so this first start checks and opens the
        // update screen, which updateScreen consumes.
        TestSupport.startEditor(null);
        updateScreen();

        TestSupport.startEditor(null);
        // Looper time and real wall time both pass, so a check would have had time to start a
        // screen before the assertion that none did.
        TestSupport.idle(2000);
        Thread.sleep(500);
        TestSupport.idle(100);
        assertTrue(started(NewUpdateDetectedActivity.class.getName()).isEmpty());

        // Moving the last check back past a day makes the next start check again.
        lastCheck(System.currentTimeMillis() - DAY - 60000);
        TestSupport.startEditor(null);
        updateScreen();
    }
}
