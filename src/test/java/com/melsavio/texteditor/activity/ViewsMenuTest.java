/*
 * Robolectric tests for the Views and More menu bar buttons of the main editor. start launches the
 * editor, on a file through a VIEW intent or on nothing, and waits for a file to load; restart
 * tears that activity down and starts a bare one, so only settings kept outside the activity carry
 * over. menu opens a button's popup and returns its list, row finds a row by its label text, and
 * toggle flips a row's switch and closes the popup. All helpers work on the controller and
 * activity fields, so start must run first. The large file used for jumping is loaded in blocks,
 * and the jump tests check both lines inside a block and the first line of a later block.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.clickRow;
import static com.melsavio.texteditor.TestSupport.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Views and More menus: jump to line, word wrap, line numbers, font, status bar, IME. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class ViewsMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so that restart can pause, stop and destroy the very activity that start created.
     */
    private ActivityController<TextEditorMainActivity> controller;
    private TextEditorMainActivity activity;

    /**
     * With a null file no intent is passed, and the editor starts without opening a file.
     */
    private void start(File file) {
        Intent intent = null;
        if (file != null) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        }
        controller = TestSupport.startEditor(intent);
        activity = controller.get();
        if (file != null) {
            // The file opens 500 ms after start; then its scroll and cursor are restored.
            TestSupport.idle(1000);
        }
    }

    /**
     * A full teardown comes before the fresh start, so any setting seen afterwards must have been
     * stored outside the old activity.
     */
    private void restart() {
        controller.pause().stop().destroy();
        start(null);
    }

    private MelsaVioEditText editor() {
        return ((MelsaVioTabHosts) activity.findViewById(R.id.mian_view)).getCurrentEditor();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a menu bar button and returns the list of the popup it opens. */
    private ListView menu(int button) {
        activity.findViewById(button).performClick();
        // Lets the popup show before its list is read.
        TestSupport.idle(100);
        return TestSupport.popupList();
    }

    /**
     * Scans only the rows built as list children and compares each textView1 label with the string
     * resource. It returns null when no row matches, which the tests use to check that a row is
     * absent.
     */
    private View row(ListView list, int label) {
        String s = activity.getString(label);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (s.contentEquals(((TextView) r.findViewById(R.id.textView1)).getText())) {
                return r;
            }
        }
        return null;
    }

    /** Flips the switch of a Views row, then closes the popup as an outside touch does. */
    private void toggle(int label) {
        // Opens the Views popup, finds the labelled row and clicks its SwitchCompat; this throws
        // if the row is missing.
        SwitchCompat s = row(menu(R.id.views), label).findViewById(R.id.switch_btn);
        s.performClick();
        TestSupport.idle(100);
        popup().dismiss();
    }

    private File file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** 1000 lines of 47 bytes: over 40 KB, so it loads block by block. */
    private File bigFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 1000; i++) {
            // The four-digit padding makes every "line NNNN" unique and exactly nine characters
            // long, which textAtCursor(9) relies on.
            sb.append(String.format("line %04d ", i)).append("x".repeat(36)).append('\n');
        }
        return file("big.txt", sb.toString());
    }

    /**
     * Reads length characters starting at the selection start; this throws if fewer characters
     * remain in the editor.
     */
    private String textAtCursor(int length) {
        int pos = editor().getSelectionStart();
        return editor().getText().subSequence(pos, pos + length).toString();
    }

    @Test
    public void jumpToLineInLargeFile() throws Exception {
        start(bigFile());
        assertFalse(editor().getText().toString().contains("line 0900"));
        // The jump row only appears once line numbers are shown.
        assertNull(row(menu(R.id.views), R.string.jump_menu));
        popup().dismiss();
        toggle(R.string.line_num);

        ListView list = menu(R.id.views);
        View jumpRow = row(list, R.string.jump_menu);
        // With line numbers on, the jump row is the third entry, and it shows no switch because it
        // is an action rather than a setting.
        assertEquals(2, list.getPositionForView(jumpRow));
        assertEquals(View.GONE, jumpRow.findViewById(R.id.switch_btn).getVisibility());
        clickRow(activity.getString(R.string.jump_menu));
        View bar = activity.findViewById(R.id.jump_edit_text);
        assertTrue(bar.isShown());

        ((EditText) bar).setText("900");
        activity.findViewById(R.id.jump_ok).performClick();
        TestSupport.idle(500);
        assertFalse(bar.isShown());
        assertEquals("line 0900", textAtCursor(9));

        // The first line of a block: the one after the first block's last.
        int first = editor().getList().get(0).mLinecount + 1;
        // Reopens the bar directly through the handler, without going back through the menu.
        activity.mJumpViewHandler.showView();
        ((EditText) bar).setText(String.valueOf(first));
        activity.findViewById(R.id.jump_ok).performClick();
        TestSupport.idle(500);
        assertEquals(String.format("line %04d", first), textAtCursor(9));
    }

    @Test
    public void jumpBarEdgeCases() throws Exception {
        start(bigFile());
        activity.mJumpViewHandler.showView();
        EditText input = activity.findViewById(R.id.jump_edit_text);

        // A line past the end goes to the end of the file, with its last block shown.
        input.setText("99999");
        // Submits the field through its editor action, as Enter does, instead of through the OK
        // button.
        input.onEditorAction(0);
        TestSupport.idle(500);
        assertEquals(editor().getText().length(), editor().getSelectionStart());
        assertTrue(editor().getText().toString().contains("line 1000"));

        activity.mJumpViewHandler.showView();
        input.setText("0");
        input.onEditorAction(0);
        TestSupport.idle(500);
        assertEquals(0, editor().getSelectionStart());
        assertEquals("line 0001", textAtCursor(9));

        // The close button hides the bar without moving the cursor.
        activity.mJumpViewHandler.showView();
        input.setText("30");
        activity.findViewById(R.id.title_jump_close).performClick();
        TestSupport.idle(500);
        assertFalse(input.isShown());
        assertEquals(0, editor().getSelectionStart());
    }

    @Test
    public void wordWrapToggles() {
        start(null);
        // Word wrap is on by default, so the editor does not scroll sideways.
        assertTrue(editor().getAutoResize());
        assertFalse(editor().isHorizontallyScrollable());

        toggle(R.string.auto_resize);
        assertTrue(editor().isHorizontallyScrollable());
        // Reopening the menu shows the switch unchecked, so the row reflects the current state.
        SwitchCompat s = row(menu(R.id.views), R.string.auto_resize).findViewById(R.id.switch_btn);
        assertFalse(s.isChecked());

        // Clicking the switch while the popup stays open applies the change at once.
        s.performClick();
        TestSupport.idle(100);
        assertFalse(editor().isHorizontallyScrollable());
    }

    @Test
    public void lineNumbersToggle() {
        start(null);
        // The starting left padding; showing line numbers widens it to make room for them.
        int padding = editor().getPaddingLeft();

        toggle(R.string.line_num);
        assertTrue(editor().getShownLineNumber());
        assertTrue(editor().getPaddingLeft() > padding);

        // Turned off while the menu is open, the jump row leaves the list at once.
        ListView list = menu(R.id.views);
        ((SwitchCompat) row(list, R.string.line_num).findViewById(R.id.switch_btn)).performClick();
        TestSupport.idle(100);
        // The same list object is checked again, so the row is removed in place without reopening
        // the menu.
        assertNull(row(list, R.string.jump_menu));
        assertEquals(padding, editor().getPaddingLeft());
    }

    @Test
    public void fontSizeKeptAfterRestart() {
        start(null);
        float size = editor().getTextSize();
        menu(R.id.views);
        // Two increases and one decrease leave a net gain of one step, so each step is 4: size +
        // 2·4 − 4 = size + 4. The popup stays open between clicks.
        clickRow(activity.getString(R.string.inc_font));
        clickRow(activity.getString(R.string.inc_font));
        assertTrue(popup().isShowing());
        clickRow(activity.getString(R.string.di_font));
        assertEquals(size + 4, editor().getTextSize(), 0.01);

        // The size survives a full teardown, so it is stored outside the activity.
        restart();
        assertEquals(size + 4, editor().getTextSize(), 0.01);
    }

    @Test
    public void fontLimitsShowToasts() {
        start(null);
        menu(R.id.views);
        // Five decreases reach the lower bound of 14, and hitting it shows the smallest-font
        // toast.
        for (int i = 0; i < 5; i++) {
            clickRow(activity.getString(R.string.di_font));
        }
        assertEquals(14, editor().getTextSize(), 0.01);
        assertEquals(activity.getString(R.string.toust_smallest_font), ShadowToast.getTextOfLatestToast());

        // Forty steps of 4 from 14 would pass 174, so the size stops at the upper bound of 150 and
        // shows the largest-font toast.
        for (int i = 0; i < 40; i++) {
            clickRow(activity.getString(R.string.inc_font));
        }
        assertEquals(150, editor().getTextSize(), 0.01);
        assertEquals(activity.getString(R.string.toust_largest_font), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusBarShowsFileInfo() throws Exception {
        // The content is 19 bytes: one\n (4), two\n (4), three\n (6), four\n (5). The break after
        // "four" leaves an empty fifth line, hence "Lines: 5".
        start(file("readme.txt", "one\ntwo\nthree\nfour\n"));
        assertEquals("Ln 1", text(R.id.bottom_now_line));
        assertEquals("Lines: 5", text(R.id.bottom_all_line));
        assertEquals("Encoding: UTF-8", text(R.id.bottom_coding));
        assertTrue(text(R.id.bottom_size_k), text(R.id.bottom_size_k).contains("19"));

        editor().setSelection(9);
        TestSupport.idle(100);
        assertEquals("Ln 3", text(R.id.bottom_now_line));
    }

    @Test
    public void statusBarToggleKeptAfterRestart() {
        start(null);
        View bar = activity.findViewById(R.id.bottom_layout);
        assertTrue(bar.isShown());
        toggle(R.string.status_bar);
        assertEquals(View.GONE, bar.getVisibility());

        restart();
        // The status bar stays hidden after the restart, so its visibility is stored outside the
        // activity.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
        toggle(R.string.status_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
    }

    /**
     * Records the call to showInputMethodPicker instead of showing system UI. The flag is static
     * and outlives a single test, so the test resets it first.
     */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    @Test
    @Config(shadows = PickerShadow.class)
    public void moreMenuShowsInputMethodPicker() {
        start(null);
        PickerShadow.shown = false;
        TestSupport.menu(activity, R.id.more, R.string.change_IME);
        assertTrue(PickerShadow.shown);
        // Picking the item also closes the More popup.
        assertFalse(popup().isShowing());
    }
}
