/*
 * Robolectric tests that drive the main editor activity through its keyboard shortcuts and through
 * the screen that lists them. The first test opens MyShotcutKeyMappingActivity from the Help menu
 * and checks one row, the row count and the back button. It then fakes an attached QWERTY keyboard
 * to check that the list starts by itself on the first launch only. The second test loads a
 * 100-line file and sends each key combination through TestSupport.key and send, checking the
 * cursor, selection, clipboard, text, saved file, search and replace bars, popup menu, print
 * adapter, file browser, tab count and finishing. Both tests store their activity in the shared
 * field that the shifted helper uses, so it must be set before shifted runs.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.key;
import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.TestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.helper.PrintTask;
import com.melsavio.texteditor.helper.PrintTest;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A wide landscape screen, with the CatchPrint shadow standing in for PrintManager.print so that
 * Ctrl+P leaves its adapter in a static field instead of reaching a real print service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land", shadows = PrintTest.CatchPrint.class)
public class ShortcutsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test right after start; shifted and the key helpers send events to whatever
     * activity it holds.
     */
    private TextEditorMainActivity activity;

    /**
     * The application shadow queues each started activity intent, and getNextStartedActivity pops
     * one per call, so every check below consumes exactly one start.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * False for a null intent, which is what getNextStartedActivity returns when nothing was
     * started; otherwise compares the component's class name with the list screen's.
     */
    private static boolean startsShortcuts(Intent i) {
        return i != null && MyShotcutKeyMappingActivity.class.getName()
                .equals(i.getComponent().getClassName());
    }

    @Test
    public void helpMenuAndFirstKeyboardOpenTheList() {
        // Help -> Keyboard Shortcuts.
        activity = TestSupport.startEditor(null).get();
        // Nothing starts at launch without a hardware keyboard, so the next intent popped can only
        // come from the menu.
        assertNull(app().getNextStartedActivity());
        menu(activity, R.id.help, R.string.shotcut);
        Intent started = app().getNextStartedActivity();
        assertTrue(startsShortcuts(started));

        // The screen lists each key with what it does.
        MyShotcutKeyMappingActivity screen = Robolectric.buildActivity(
                MyShotcutKeyMappingActivity.class, started).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.shotcut_list);
        // Builds the row at position 12 straight from the adapter, so it needs no layout pass;
        // that row pairs Ctrl+F with Search.
        View row = list.getAdapter().getView(12, null, list);
        assertEquals("Ctrl+F", ((TextView) row.findViewById(android.R.id.text1)).getText());
        assertEquals("Search", ((TextView) row.findViewById(android.R.id.text2)).getText());
        // The list holds 22 shortcut entries in total.
        assertEquals(22, list.getCount());
        screen.findViewById(R.id.shotcut_back).performClick();
        assertTrue(screen.isFinishing());
        activity.finish();

        // A hardware keyboard at start opens it by itself, once.
        Application a = RuntimeEnvironment.getApplication();
        Resources res = a.getResources();
        Configuration c = new Configuration(res.getConfiguration());
        c.keyboard = Configuration.KEYBOARD_QWERTY;
        c.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        res.updateConfiguration(c, res.getDisplayMetrics());
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(a, TextEditorMainActivity.class);
        // The first launch with the keyboard present starts the list by itself.
        Robolectric.buildActivity(TextEditorMainActivity.class, main).setup();
        assertTrue(startsShortcuts(app().getNextStartedActivity()));
        // A second launch, plus a configuration change carrying the same keyboard, starts nothing
        // more, so the list opens only the first time.
        Robolectric.buildActivity(TextEditorMainActivity.class, main).setup()
                .configurationChange(c);
        assertNull(app().getNextStartedActivity());
    }

    /** Shift held down over another key. */
    private void shifted(int code) {
        // Shift is pressed and released around the key, as a real keyboard does, while the key
        // event itself also carries the Shift meta flag.
        send(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, SHIFT);
        key(activity, code, SHIFT);
        send(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
    }

    /**
     * Meta flags that are OR-ed together for combinations such as CTRL | SHIFT.
     */
    private static final int CTRL = KeyEvent.META_CTRL_ON;
    private static final int SHIFT = KeyEvent.META_SHIFT_ON;

    @Test
    public void eachListedShortcutWorks() throws Exception {
        // The first line is "alpha beta", so End lands at offset 10, just before its newline. The
        // 99 further lines make the text taller than one screen, so Page Down has somewhere to
        // move.
        StringBuilder b = new StringBuilder("alpha beta\n");
        for (int i = 1; i < 100; i++) {
            b.append("line ").append(i).append('\n');
        }
        String text = b.toString();
        File f = tmp.newFile("k.txt");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        activity = TestSupport.startEditor(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(f), "text/plain")).get();
        // Gives the file time to open and for its cursor to be restored before keys are sent.
        TestSupport.idle(1000);
        MelsaVioEditText ed = ((MelsaVioTabHosts) activity.findViewById(R.id.mian_view))
                .getCurrentEditor();
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabWidgets);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        ed.requestFocus();
        ed.setSelection(0);

        key(activity, KeyEvent.KEYCODE_MOVE_END, 0);
        assertEquals(10, ed.getSelectionStart());
        key(activity, KeyEvent.KEYCODE_MOVE_HOME, 0);
        assertEquals(0, ed.getSelectionStart());
        // Shift+End keeps the anchor at 0 and moves only the selection end, to 10; Shift+Home then
        // brings it back to 0.
        shifted(KeyEvent.KEYCODE_MOVE_END);
        assertEquals(10, ed.getSelectionEnd());
        shifted(KeyEvent.KEYCODE_MOVE_HOME);
        assertEquals(0, ed.getSelectionEnd());
        key(activity, KeyEvent.KEYCODE_MOVE_END, CTRL);
        assertEquals(text.length(), ed.getSelectionStart());
        key(activity, KeyEvent.KEYCODE_MOVE_HOME, CTRL);
        assertEquals(0, ed.getSelectionStart());
        // Ctrl+Shift+End selects from the start to the very end of the text.
        key(activity, KeyEvent.KEYCODE_MOVE_END, CTRL | SHIFT);
        assertEquals(0, ed.getSelectionStart());
        assertEquals(text.length(), ed.getSelectionEnd());
        key(activity, KeyEvent.KEYCODE_MOVE_HOME, CTRL);
        // A plain Page Down leaves the cursor collapsed; its offset is kept to check that
        // Shift+Page Down extends to the same place.
        key(activity, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        int page = ed.getSelectionStart();
        assertTrue(page > 0 && ed.getSelectionEnd() == page);
        key(activity, KeyEvent.KEYCODE_PAGE_UP, 0);
        assertEquals(0, ed.getSelectionStart());
        shifted(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(0, ed.getSelectionStart());
        assertEquals(page, ed.getSelectionEnd());
        shifted(KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(0, ed.getSelectionEnd());

        key(activity, KeyEvent.KEYCODE_A, CTRL);
        assertEquals(text.length(), ed.getSelectionEnd() - ed.getSelectionStart());
        key(activity, KeyEvent.KEYCODE_C, CTRL);
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Selects "alpha " (offsets 0 to 6); the cut leaves "beta\nline 1..." and puts those six
        // characters on the clipboard.
        ed.setSelection(0, 6);
        key(activity, KeyEvent.KEYCODE_X, CTRL);
        assertEquals(text.substring(6), ed.getText().toString());
        assertEquals("alpha ", clip.getPrimaryClip().getItemAt(0).getText().toString());
        ed.setSelection(5);
        key(activity, KeyEvent.KEYCODE_V, CTRL);
        assertEquals("beta\nalpha line 1", ed.getText().toString().substring(0, 17));
        // The first undo removes the paste and the second removes the cut; the redo then applies
        // the cut again.
        key(activity, KeyEvent.KEYCODE_Z, CTRL);
        assertEquals(text.substring(6), ed.getText().toString());
        key(activity, KeyEvent.KEYCODE_Z, CTRL);
        assertEquals(text, ed.getText().toString());
        key(activity, KeyEvent.KEYCODE_Y, CTRL);
        assertEquals(text.substring(6), ed.getText().toString());
        ed.setSelection(0);
        // Tab at offset 0 inserts a tab character instead of moving focus away.
        key(activity, KeyEvent.KEYCODE_TAB, 0);
        assertEquals("\tbeta\n", ed.getText().toString().substring(0, 6));
        // Ctrl+S writes the open file in place, so the bytes on disk equal the tab plus the text
        // left after the cut.
        key(activity, KeyEvent.KEYCODE_S, CTRL);
        assertEquals("\t" + text.substring(6), new String(Files.readAllBytes(f.toPath()),
                StandardCharsets.UTF_8));

        View bar = activity.findViewById(R.id.search_edit_text);
        key(activity, KeyEvent.KEYCODE_F, CTRL);
        assertTrue(bar.isShown());
        // Escape hides the search bar; focus goes back to the editor so that later shortcuts reach
        // it.
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertTrue(!bar.isShown());
        ed.requestFocus();
        key(activity, KeyEvent.KEYCODE_H, CTRL);
        assertTrue(activity.findViewById(R.id.replace_edit_text).isShown());
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        ed.requestFocus();

        // The menu key opens a popup window, which is dismissed so it cannot catch the keys that
        // follow.
        key(activity, KeyEvent.KEYCODE_MENU, 0);
        assertTrue(app().getLatestPopupWindow().isShowing());
        app().getLatestPopupWindow().dismiss();
        ed.requestFocus();
        key(activity, KeyEvent.KEYCODE_P, CTRL);
        assertTrue(PrintTest.CatchPrint.sAdapter instanceof PrintTask);
        key(activity, KeyEvent.KEYCODE_O, CTRL);
        assertEquals(FileBrowser.class.getName(),
                app().getNextStartedActivity().getComponent().getClassName());
        // Counts the tab widgets; Ctrl+N adds a tab and Ctrl+W closes the current one, restoring
        // the count.
        int count = tabs.getChildCount();
        key(activity, KeyEvent.KEYCODE_N, CTRL);
        assertEquals(count + 1, tabs.getChildCount());
        key(activity, KeyEvent.KEYCODE_W, CTRL);
        assertEquals(count, tabs.getChildCount());
        // Alt+F4 finishes the activity.
        key(activity, KeyEvent.KEYCODE_F4, KeyEvent.META_ALT_ON);
        assertTrue(activity.isFinishing());
    }
}
