/*
 * Tests the FileBrowser activity the editor starts for a result, and holds helpers the other tests
 * in this package import, such as newFile, settle, current and tabTitles. A test opens the browser
 * from the editor by menu or Ctrl+O, builds it with browser(), clicks list rows and breadcrumb
 * buttons, and returnResult() hands the browser's result back to the editor and waits with
 * settle() for the file to load. Tab titles and the current editor's file name and text are then
 * checked. The recent list is read from the recent_file_list preference kept through SPHelper.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.ctrlKey;
import static com.melsavio.texteditor.TestSupport.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.helper.SPHelper;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import org.json.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Opening files through FileBrowser, started from the editor, and the result coming back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FileBrowserTest {

    /** A fresh folder under Documents holding one file, so listings don't see other tests' files. */
    public static File newFile(String name, byte[] content) throws Exception {
        // System.nanoTime gives each call its own folder under FileBrowser.MY_DOC, so listing that
        // folder shows only what the test put there.
        File dir = new File(FileBrowser.MY_DOC, "t" + System.nanoTime());
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** Lets the background loads and saves finish, and runs what they post to the main looper. */
    public static void settle() throws InterruptedException {
        // Four rounds: each waits until everything queued before it on AsyncTask's serial executor
        // has run, then idles the main looper 400 ms so posted results run; later rounds catch
        // tasks those results start.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The wait is capped at 10 seconds and its outcome not checked, so a stuck task only
            // delays the test.
            done.await(10, TimeUnit.SECONDS);
            TestSupport.idle(400);
        }
    }

    /** Starts the FileBrowser the editor asked for. */
    public static FileBrowser browser(Activity main) {
        // peek leaves the request recorded, so returnResult can still take it with get later.
        Intent it = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(FileBrowser.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(FileBrowser.class, it).setup().get();
    }

    /** Hands the browser's result back to the editor, as Android does when it finishes. */
    public static void returnResult(Activity main, FileBrowser fb) throws InterruptedException {
        // The browser must have called finish before its result is read.
        assertTrue(fb.isFinishing());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers the browser's result code and data to the editor for the matching request, as a
        // finished activity would.
        shadowOf(main).receiveResult(request, shadowOf(fb).getResultCode(),
                shadowOf(fb).getResultIntent());
        settle();
    }

    /** The titles the browser's list shows. */
    static List<String> rows(FileBrowser fb) {
        List<String> res = new ArrayList<>();
        ListView lv = fb.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // No convert view is passed, so each call inflates a fresh row.
            View row = lv.getAdapter().getView(i, null, lv);
            res.add(((TextView) row.findViewById(R.id.f_title)).getText().toString());
        }
        return res;
    }

    static void clickFileRow(FileBrowser fb, String title) {
        // Fails with the listed titles in the message when the title is absent; the click passes i
        // as both position and id.
        int i = rows(fb).indexOf(title);
        assertTrue(title + " in " + rows(fb), i >= 0);
        ListView lv = fb.getListView();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** The breadcrumb's buttons, arrows left out. */
    static List<String> crumbs(FileBrowser fb) {
        List<String> res = new ArrayList<>();
        ViewGroup path = fb.findViewById(R.id.pathButtons);
        for (int i = 0; i < path.getChildCount(); i++) {
            // Only FilePathBtn children are counted; the arrows between them are other views.
            if (path.getChildAt(i) instanceof FileBrowser.FilePathBtn) {
                res.add(((TextView) path.getChildAt(i)).getText().toString());
            }
        }
        return res;
    }

    static void clickCrumb(FileBrowser fb, String text) {
        ViewGroup path = fb.findViewById(R.id.pathButtons);
        for (int i = 0; i < path.getChildCount(); i++) {
            View v = path.getChildAt(i);
            if (v instanceof FileBrowser.FilePathBtn && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        // Reached only when no breadcrumb button has that text.
        fail("no crumb " + text);
    }

    /** Titles of the editor's tabs, left to right. */
    public static List<String> tabTitles(Activity main) {
        List<String> res = new ArrayList<>();
        ViewGroup strip = main.findViewById(R.id.tabWidgets);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Each child of the strip is a tab view with its title under tabbar_item_title.
            TextView t = strip.getChildAt(i).findViewById(R.id.tabbar_item_title);
            res.add(t.getText().toString());
        }
        return res;
    }

    public static MelsaVioEditText current() {
        // Reads the selected tab's editor from the tab manager singleton, which all tests in the
        // package share.
        return MelsaVioTabManager.getInstance().getCurrentEditor();
    }

    static TextEditorMainActivity editor() throws InterruptedException {
        // Started with no intent, so the editor opens with only its default tab.
        TextEditorMainActivity main = TestSupport.startEditor(null).get();
        settle();
        return main;
    }

    @Test
    public void openFromFilesMenuThroughFolders() throws Exception {
        File f = newFile("a.txt", "hello\nworld\n".getBytes("UTF-8"));
        File dir = f.getParentFile();
        new File(dir, "b").mkdir();
        new File(dir, "A").mkdir();
        // 1536 zero bytes are listed as 1.50 KB: 1536 / 1024 = 1.5, shown with two decimals.
        Files.write(new File(dir, "c.txt").toPath(), new byte[1536]);
        new File(dir, "B.log").createNewFile();
        TextEditorMainActivity main = editor();

        menu(main, R.id.files, R.string.open);
        FileBrowser fb = browser(main);
        // The browser opens in Documents, under the Internal Storage crumb.
        assertEquals(List.of("Internal Storage", "Documents"), crumbs(fb));
        clickFileRow(fb, dir.getName());
        assertEquals(List.of("Internal Storage", "Documents", dir.getName()), crumbs(fb));
        // folders first, each part by name whatever the case; files show their size
        assertEquals(List.of("A", "b", "a.txt", "B.log", "c.txt"), rows(fb));
        ListView lv = fb.getListView();
        // Row 4 is c.txt, the 1536-byte file.
        assertEquals("1.50 KB", ((TextView) lv.getAdapter().getView(4, null, lv)
                .findViewById(R.id.f_text)).getText().toString());
        clickFileRow(fb, "a.txt");
        returnResult(main, fb);

        // The chosen file becomes the first tab and the current editor, with its whole text
        // loaded.
        assertEquals("a.txt", tabTitles(main).get(0));
        assertEquals(f.getPath(), current().getFileName());
        assertEquals("hello\nworld\n", current().getText().toString());
    }

    @Test
    public void breadcrumbAndShortcuts() throws Exception {
        TextEditorMainActivity main = editor();

        // Ctrl+O starts the same browser as Files->Open.
        ctrlKey(main, KeyEvent.KEYCODE_O);
        FileBrowser fb = browser(main);
        clickCrumb(fb, "Internal Storage");
        // Going back to the root leaves a single crumb.
        assertEquals(List.of("Internal Storage"), crumbs(fb));
        // Download and Documents come first at the root, under their labels
        assertEquals(List.of("Download", "Documents"), rows(fb).subList(0, 2));
        clickFileRow(fb, "Download");
        assertEquals(List.of("Internal Storage", "Download"), crumbs(fb));
        clickCrumb(fb, "Internal Storage");
        clickFileRow(fb, "Documents");
        assertEquals(List.of("Internal Storage", "Documents"), crumbs(fb));

        // Cancel comes back without data: no tab is opened
        fb.findViewById(R.id.btncancel).performClick();
        returnResult(main, fb);
        // Still only the tab the editor started with.
        assertEquals(1, tabTitles(main).size());
    }

    @Test
    public void recentListAndClear() throws Exception {
        File f = newFile("recent.txt", "r\n".getBytes("UTF-8"));
        // Stores nine files in the order r9 to r1, plus r2.txt.missing right after r2, a path with
        // no file behind it: ten entries.
        JSONArray old = new JSONArray();
        List<String> want = new ArrayList<>(List.of("recent.txt"));
        for (int i = 9; i >= 1; i--) {
            File r = new File(f.getParentFile(), "r" + i + ".txt");
            r.createNewFile();
            old.put(r.getPath());
            // Opening recent.txt puts it in front, making eleven; ten are kept, so r1, the last,
            // falls off, and the path with no file is not listed, leaving recent.txt then r9 to
            // r2.
            if (i >= 2) {
                want.add(r.getName());
            }
            if (i == 2) {
                old.put(r.getPath() + ".missing");
            }
        }
        TextEditorMainActivity main = editor();
        // Written after the editor starts and before the browser reads it, replacing whatever list
        // was there.
        SPHelper.getInstance(main).putString("recent_file_list", old.toString());
        ctrlKey(main, KeyEvent.KEYCODE_O);
        FileBrowser fb = browser(main);
        clickFileRow(fb, f.getParentFile().getName());
        clickFileRow(fb, "recent.txt");
        returnResult(main, fb);

        ctrlKey(main, KeyEvent.KEYCODE_O);
        fb = browser(main);
        fb.findViewById(R.id.title_open_recent).performClick();
        // newest first, ten kept at most (the oldest dropped), files no longer there left out
        assertEquals(want, rows(fb));
        // The recent view shows no breadcrumb.
        assertEquals(List.of(), crumbs(fb));
        View clear = fb.findViewById(R.id.btnclean);
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        assertEquals(List.of(), rows(fb));
        assertEquals(View.VISIBLE, fb.findViewById(R.id.empty).getVisibility());
        // The default "x" would come back only if the key were absent, so clearing must keep the
        // key with an empty value.
        assertEquals("", SPHelper.getInstance(fb).getString("recent_file_list", "x"));
    }
}
