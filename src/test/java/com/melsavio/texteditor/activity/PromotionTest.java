/*
 * Checks that starting the editor fetches the promotion config from a local HTTP server, keeps it
 * in files/promote_info_#_2.config with its banner image in banner_img, and shows the main layout
 * with the splash hidden. A second start, with the same version still on the server, must leave
 * both files untouched. The singletons holding the online config manager and the banner download
 * task are reset first, so state left by earlier tests cannot hold back the fetch.
 */
package com.melsavio.texteditor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.updateconfig.BackgroundThread;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class PromotionTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * A newer promote_info is stored with its banner image at start; the next start, with the
     * same version on the server, fetches neither again.
     */
    @Test
    public void newerPromoteInfoIsStoredWithItsBanner() throws Exception {
        TestSupport.resetSingleton("com.melsavio.onlineconfiguration.CZOnlineConfigManager", "sInstance");
        TestSupport.resetSingleton(BannerInfo.class.getName(), "mDownloadImageTask");
        File data = mTmp.newFolder();
        HttpServer server = TestSupport.startServer(data);
        try {
            TextEditorMainActivity editor = TestSupport.startEditor(null).get();
            File dir = RuntimeEnvironment.getApplication().getFilesDir();
            File config = new File(dir, "promote_info_#_2.config");
            File image = new File(dir, "banner_img");
            // Waits until the banner exists; the config's img URL names the server's
            // files/banner.png, whose bytes the download must match.
            TestSupport.waitFor(image::isFile);
            assertTrue(new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"))
                    .getString("img").endsWith("/files/banner.png"));
            assertArrayEquals(Files.readAllBytes(new File(data, "files/banner.png").toPath()),
                    Files.readAllBytes(image.toPath()));
            assertEquals(View.GONE, editor.findViewById(R.id.splish_layout).getVisibility());
            assertEquals(View.VISIBLE, editor.findViewById(R.id.mainLayout).getVisibility());

            // Runs the first start's pending main-looper work before the files are changed.
            shadowOf(Looper.getMainLooper()).idle();
            image.delete();
            // Deleting the image and backdating the config to 1000 ms lets the checks below notice
            // any rewrite of either file.
            config.setLastModified(1000);
            TestSupport.startEditor(null);
            // The worker thread runs the fetch first, then this.
            CountDownLatch fetched = new CountDownLatch(1);
            BackgroundThread.getHandler().post(fetched::countDown);
            // A task posted to the same handler runs after the fetch, so once it runs the fetch is
            // done; the wait is capped at 30 seconds.
            assertTrue(fetched.await(30, TimeUnit.SECONDS));
            TestSupport.idle(1000);
            // Same version on the server: the config keeps its backdated time and the image is not
            // fetched again.
            assertEquals(1000, config.lastModified());
            assertFalse(image.exists());
        } finally {
            server.stop(0);
        }
    }
}
