/*
 * Robolectric tests drive the about page through real clicks and then read what happened. Started
 * activities are taken from the application shadow's queue with getNextStartedActivity, so each
 * test consumes its intents in the order the clicks made them. Statistics events are read from
 * ShadowLog under the StatsLogger tag. The class defaults to a wide landscape screen, and one test
 * overrides this with a narrow portrait one to check the grid's column count.
 */
package com.melsavio.aboutpage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.aboutpage.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.activity.AboutActivityV2;
import com.melsavio.texteditor.activity.TextEditorMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * These qualifiers apply to every test unless a method sets its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class AboutPageTest {
    /**
     * Installed as a launchable app by otherAppsGridOpensAppsAndPages, and expected as the target
     * of the first grid item's Open button.
     */
    private static final String FILE_MANAGER = "com.melsavio.filemanager.phoenixos";

    /**
     * Its shadow records the activities the page and the editor start.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Help -> About opens the page; its links open in a browser and back closes it. */
    @Test
    public void aboutOpensFromHelpMenu() {
        TextEditorMainActivity editor = TestSupport.startEditor(null).get();
        editor.findViewById(com.melsavio.texteditor.R.id.help).performClick();
        TestSupport.idle(100);
        // The Help click opens a popup list, and its first row is expected to be About.
        ListView list = TestSupport.popupList();
        assertEquals(editor.getString(com.melsavio.texteditor.R.string.about), list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        // Only the class of the started activity is checked here. The same intent is then used to
        // build the page.
        assertEquals(AboutActivityV2.class.getName(), started.getComponent().getClassName());

        // setup carries the activity through create, start and resume, so its views are laid out
        // and clickable.
        AboutPageActivity about = Robolectric.buildActivity(AboutActivityV2.class, started).setup().get();
        TestSupport.idle(100);
        ImageView icon = (ImageView) about.findViewById(R.id.about_application_icon);
        // Checks which drawable resource the icon was set from, not the bitmap.
        assertEquals(R.drawable.phoenixos, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Text Editor", text(about, R.id.about_application_name));
        assertEquals("Version 1.4.0", text(about, R.id.about_text_version));
        assertEquals(about.getString(R.string.app_slogen), text(about, R.id.about_application_about_sub));

        String site = about.getString(R.string.about_btn_url);
        // The left button and the site link both open the address held in one string resource,
        // while the right button opens a fixed address.
        assertEquals(site, viewed(about, R.id.about_btn_left));
        assertEquals("http://forum.example/", viewed(about, R.id.about_btn_right));
        assertEquals(site, viewed(about, R.id.melsavio_url));

        about.onBackPressed();
        // Back finishes the page rather than only hiding it.
        assertTrue(about.isFinishing());
    }

    /**
     * The grid shows the other apps in two columns on a wide screen. Open starts an installed
     * app; Download and Learn more open the app's page and log the event of that same app.
     */
    @Test
    public void otherAppsGridOpensAppsAndPages() throws Exception {
        // Only the first app is installed, and its button reads Open while the other two offer
        // Download and Learn more.
        installLauncher(mApp, FILE_MANAGER);
        AboutPageActivity about = Robolectric.buildActivity(AboutActivityV2.class).setup().get();
        TestSupport.idle(100);
        GridView grid = (GridView) about.findViewById(R.id.gridview_other_melsavio_app);
        assertEquals(2, grid.getNumColumns());
        List<String> titles = new ArrayList<>();
        // Each item must have a title and a non-null image.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title_in_gridview_item))
                    .getText().toString());
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.image_in_gridview_item))
                    .getDrawable());
        }
        assertEquals(List.of("File Manager", "Browser", "PhoenixOS"), titles);

        Button open = button(grid, 0);
        assertEquals(about.getString(R.string.open_other_app), open.getText().toString());
        open.performClick();
        // Only the target package is checked, not the activity inside it.
        assertEquals(FILE_MANAGER, shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());

        Button download = button(grid, 1);
        assertEquals(about.getString(R.string.download_other_app), download.getText().toString());
        // Clearing the log first lets loggedEvent's exactly-one check see only this click's entry.
        ShadowLog.clear();
        download.performClick();
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The download address is matched by prefix, so more may follow the path. The Learn more
        // address below must match exactly.
        assertTrue(page.getDataString().startsWith("http://127.0.0.1:8765/apps/browser"));
        assertEquals("ABOUT:DOWNLOAD:BROWSER", loggedEvent());

        Button info = button(grid, 2);
        assertEquals(about.getString(R.string.to_understand), info.getText().toString());
        ShadowLog.clear();
        info.performClick();
        assertEquals("http://127.0.0.1:8765/apps/phoenixos",
                shadowOf(mApp).getNextStartedActivity().getDataString());
        assertEquals("ABOUT:RECOM:VIEW:PHOENIXOS", loggedEvent());

        // The page's own back button also finishes it.
        about.findViewById(R.id.about_back_right).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void narrowScreenGridHasOneColumn() {
        AboutPageActivity about = Robolectric.buildActivity(AboutActivityV2.class).setup().get();
        TestSupport.idle(100);
        assertEquals(1, ((GridView) about.findViewById(R.id.gridview_other_melsavio_app)).getNumColumns());
    }

    private static String text(AboutPageActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the address of the ACTION_VIEW intent it started. */
    private String viewed(AboutPageActivity a, int id) {
        // Each call consumes the next started activity, so calls must follow the order of the
        // clicks.
        a.findViewById(id).performClick();
        Intent i = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    private static Button button(GridView grid, int i) {
        return (Button) grid.getChildAt(i).findViewById(R.id.button_in_gridview_item);
    }

    private static String loggedEvent() {
        // Fails unless exactly one entry exists. It returns the message up to the first space:
        // "ABOUT:DOWNLOAD:BROWSER x" gives "ABOUT:DOWNLOAD:BROWSER".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatsLogger");
        assertEquals(1, logs.size());
        return logs.get(0).msg.split(" ")[0];
    }

    /** Installs a package with a launcher activity, so getLaunchIntentForPackage finds it. */
    private static void installLauncher(Application app, String pkg) throws Exception {
        // The activity is named after the package, e.g. FILE_MANAGER + ".MainActivity".
        // addActivityIfNotPresent leaves an entry that already exists.
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
