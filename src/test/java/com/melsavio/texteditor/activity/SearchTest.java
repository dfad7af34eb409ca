/*
 * Tests the editor's find and replace bar under Robolectric: opening it by menu, Ctrl+F or Ctrl+H,
 * closing it by Esc or Back, stepping through matches, replacing one or all with undo from the
 * Snackbar, and reaching matches in parts of a large file the editor does not hold. Each test
 * writes its text to a temp file, opens it with an ACTION_VIEW intent and waits until the selected
 * tab's editor has text before keeping that editor in a field. The helpers read the bar's fields
 * and count highlight spans in that editor.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.key;
import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open and used by every helper.
     */
    private TextEditorMainActivity activity;
    private MelsaVioEditText editor;

    private void open(String text) throws Exception {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        activity = TestSupport.startEditor(i).get();
        // The file loads in the background, so right after start the editor may be absent or still
        // empty.
        waitFor(() -> editor() != null && editor().length() > 0);
        editor = editor();
    }

    private MelsaVioEditText editor() {
        // Asks the tab host each time, so a tab created after start is seen.
        return ((MelsaVioTabHosts) activity.findViewById(R.id.mian_view)).getCurrentEditor();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private boolean barShown() {
        // The field's grandparent is the bar; isShown is false when it or any view above it is
        // hidden.
        return ((View) field(R.id.search_edit_text).getParent().getParent()).isShown();
    }

    private String text() {
        return editor.getText().toString();
    }

    private int highlights() {
        Editable e = editor.getEditableText();
        // Counts every BackgroundColorSpan in the text: one per marked match plus one for the
        // focused match.
        return e.getSpans(0, e.length(), BackgroundColorSpan.class).length;
    }

    private void undoBySnackbar() throws InterruptedException {
        // The Snackbar's action button is found by the design support library's id.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Lets the Snackbar slide out and leave the window.
        TestSupport.idle(1000);
    }

    @Test
    public void searchAndReplaceFromMenuAndKeys() throws Exception {
        open("one cat two cat three cat\n");
        String original = text();

        // Edit -> Find, type a word, Enter.
        menu(activity, R.id.edit, R.string.search);
        assertTrue(barShown());
        assertEquals(View.GONE, activity.findViewById(R.id.replace_layout).getVisibility());
        // An empty word does nothing.
        field(R.id.search_edit_text).setText("");
        field(R.id.search_edit_text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(R.id.search_next);
        click(R.id.search_pre);
        click(R.id.replace_one);
        click(R.id.replace_all);
        TestSupport.idle(500);
        assertEquals(original, text());
        assertEquals(0, highlights());

        field(R.id.search_edit_text).setText("cat");
        field(R.id.search_edit_text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Three matches marked, and the focused one has its own mark.
        waitFor(() -> highlights() == 4);
        // Matches in "one cat two cat three cat\n" start at 4, 12 and 22; the first is selected.
        assertEquals(4, editor.getSelectionStart());
        click(R.id.search_next);
        assertEquals(12, editor.getSelectionStart());
        click(R.id.search_next);
        click(R.id.search_next);
        // Next from 22 wraps round to 4; previous from 4 wraps back to 22.
        assertEquals(4, editor.getSelectionStart());
        click(R.id.search_pre);
        assertEquals(22, editor.getSelectionStart());

        // Esc hides the bar and its marks.
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertTrue(!barShown());
        assertEquals(0, highlights());

        // Ctrl+H from the editor opens the replace bar with the word kept.
        editor.requestFocus();
        key(activity, KeyEvent.KEYCODE_H, KeyEvent.META_CTRL_ON);
        assertTrue(barShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replace_layout).getVisibility());
        assertEquals("cat", field(R.id.search_edit_text).getText().toString());
        field(R.id.replace_edit_text).setText("dog");

        click(R.id.replace_one);
        waitFor(() -> !text().equals(original));
        // Replace one changes only the focused first match.
        assertEquals("one dog two cat three cat\n", text());
        undoBySnackbar();
        assertEquals(original, text());

        click(R.id.replace_all);
        waitFor(() -> !text().equals(original));
        assertEquals("one dog two dog three dog\n", text());
        undoBySnackbar();
        assertEquals(original, text());

        // Back hides the bar; Ctrl+F brings back the search bar alone.
        editor.requestFocus();
        key(activity, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        assertTrue(barShown());
        assertEquals(View.GONE, activity.findViewById(R.id.replace_layout).getVisibility());
        // Back is taken by the bar, so the activity does not finish.
        key(activity, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(!barShown());
        assertTrue(!activity.isFinishing());
    }

    /** Returns the line at the caret: next and previous must load a block not yet shown. */
    private String lineAtCaret() {
        // Returns the text from the caret to the next newline; every generated line ends with one.
        String t = text();
        int p = editor.getSelectionStart();
        return t.substring(p, t.indexOf('\n', p));
    }

    @Test
    public void nextAndPreviousReachBlocksNotShown() throws Exception {
        // About 110 KB: read in blocks, of which the first is shown.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            b.append(i == 0 || i == 1500 || i == 2990 ? "needle " : "line ").append(i)
                    .append(" abcdefghijklmnopqrstuvwxyz\n");
        }
        open(b.toString());
        assertTrue(editor.getList().size() > 3);
        assertTrue(!text().contains("needle 1500"));

        key(activity, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        // a word searched while the search before it still runs is the one found
        field(R.id.search_edit_text).setText("line");
        field(R.id.search_edit_text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field(R.id.search_edit_text).setText("needle");
        field(R.id.search_edit_text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two spans: needle 0, the one match in the shown text, plus the focused mark, as three
        // matches gave four in the first test.
        waitFor(() -> highlights() == 2);
        assertEquals("needle 0 abcdefghijklmnopqrstuvwxyz", lineAtCaret());
        click(R.id.search_next);
        assertEquals("needle 1500 abcdefghijklmnopqrstuvwxyz", lineAtCaret());
        click(R.id.search_next);
        assertEquals("needle 2990 abcdefghijklmnopqrstuvwxyz", lineAtCaret());
        click(R.id.search_next);
        assertEquals("needle 0 abcdefghijklmnopqrstuvwxyz", lineAtCaret());
        click(R.id.search_pre);
        assertEquals("needle 2990 abcdefghijklmnopqrstuvwxyz", lineAtCaret());
    }
}
