/*
 * Exercises editing through the paths a user takes: text committed through the input connection,
 * rows of the Edit menu popup, key events sent through the window, and activity recreation.
 * Helpers from EditorTabsTest find the editor in the content area and type into it. TestSupport
 * starts a fresh editor for each test and idles the main looper after each step, so posted work
 * finishes before the checks.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.key;
import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.activity.EditorTabsTest.editor;
import static com.melsavio.texteditor.activity.EditorTabsTest.strip;
import static com.melsavio.texteditor.activity.EditorTabsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Typing, undo/redo, the clipboard rows, recreation, and the Back/Esc keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class EditorEditingTest {

    /**
     * Reads whichever editor is in the content area now, so after a tab switch it reads that tab's
     * text.
     */
    private static String text(TextEditorMainActivity a) {
        return editor(a).getText().toString();
    }

    @Test
    public void typeThenUndoRedoByMenuAndKeys() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        // Typed in two commits, so a single undo takes back only " world".
        type(a, "hello");
        type(a, " world");
        assertEquals("hello world", text(a));

        menu(a, R.id.edit, R.string.undo);
        assertEquals("hello", text(a));
        menu(a, R.id.edit, R.string.redo);
        assertEquals("hello world", text(a));

        // Sends only META_CTRL_ON, without the left-Ctrl flag that ctrlKey adds, and the editor
        // still undoes.
        key(a, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("hello", text(a));
        key(a, KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
        assertEquals("hello world", text(a));
    }

    @Test
    public void selectAllCopyCutPasteFromEditMenu() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        type(a, "abc");

        menu(a, R.id.edit, R.string.select_all);
        // Select all covers offsets 0 to 3, the whole of "abc".
        assertEquals(0, editor(a).getSelectionStart());
        assertEquals(3, editor(a).getSelectionEnd());
        menu(a, R.id.edit, R.string.copy);
        assertEquals("abc", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_toast), ShadowToast.getTextOfLatestToast());
        // Copy fills the clipboard and shows a toast but leaves the text as it was.
        assertEquals("abc", text(a));

        menu(a, R.id.edit, R.string.cut);
        assertEquals("", text(a));
        menu(a, R.id.edit, R.string.paste);
        // Cut left "abc" on the clipboard, so two pastes give it twice.
        menu(a, R.id.edit, R.string.paste);
        assertEquals("abcabc", text(a));
    }

    @Test
    public void tabsAndUnsavedEditsComeBackAfterRecreate() {
        // The controller is kept so this same activity can be recreated later.
        ActivityController<TextEditorMainActivity> c = TestSupport.startEditor(null);
        type(c.get(), "one");
        c.get().findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        type(c.get(), "two");

        // Rebuilds the activity as a configuration change would; the unsaved text of both tabs
        // must come back.
        c.recreate();
        TestSupport.idle(3000);
        TextEditorMainActivity a = c.get();
        // Both tabs return, and "two", the tab that was current, is shown again; index 1 holds
        // "one" because new tabs go in at the front.
        assertEquals(2, strip(a).getChildCount());
        assertEquals("two", text(a));
        strip(a).getChildAt(1).performClick();
        TestSupport.idle(1000);
        assertEquals("one", text(a));
    }

    @Test
    public void escAndBackCloseOpenBarThenBackTwiceExits() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        key(a, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        assertTrue(a.findViewById(R.id.search_edit_text).isShown());
        key(a, KeyEvent.KEYCODE_ESCAPE, 0);
        assertFalse(a.findViewById(R.id.search_edit_text).isShown());

        key(a, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        // With the search bar open, Back only closes the bar: no exit toast and no finishing.
        key(a, KeyEvent.KEYCODE_BACK, 0);
        assertFalse(a.findViewById(R.id.search_edit_text).isShown());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(a.isFinishing());

        key(a, KeyEvent.KEYCODE_BACK, 0);
        // With nothing open, the first Back only warns, and the next one finishes the activity.
        assertEquals(a.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(a.isFinishing());
    }
}
