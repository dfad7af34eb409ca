/*
 * Checks tab handling in the editor: the tab strip, the popup list of all tabs, the save prompt
 * when a changed tab is closed, the first-run permission request, and Quit. The static helpers
 * find the strip, the shown editor and the dialog on screen, and type text as an input method
 * commits it; EditorEditingTest reuses them. Each step that changes tabs is followed by
 * main-looper idling so posted work finishes before the checks. Every test builds its own
 * activity, and most use TestSupport.startEditor with permissions already granted.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.key;
import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.TestSupport.popup;
import static com.melsavio.texteditor.TestSupport.popupList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.widget.MelsaVioEditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Start, tabs (new, switch, list, close with its prompt), close all and Quit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class EditorTabsTest {

    // Helpers shared with EditorEditingTest.

    static ViewGroup strip(TextEditorMainActivity a) {
        // The strip holds one child view per tab it shows; on a narrow screen some tabs are left
        // out of it.
        return (ViewGroup) a.findViewById(R.id.tabWidgets);
    }

    static String title(View tab) {
        // Works for both a strip tab and a tab-list row, since each has this title view.
        return ((TextView) tab.findViewById(R.id.tabbar_item_title)).getText().toString();
    }

    /** The editor shown in the content area. */
    static MelsaVioEditText editor(TextEditorMainActivity a) {
        // The content area holds the current editor as its first child, and a tab switch swaps
        // that child, which lets assertSame tell tabs apart.
        ViewGroup box = (ViewGroup) a.findViewById(R.id.text_view_container);
        return (MelsaVioEditText) box.getChildAt(0);
    }

    /** Types as an input method does. */
    static void type(TextEditorMainActivity a, String text) {
        // A cursor position of 1 puts the cursor just after the committed text, so successive
        // calls append.
        editor(a).onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        TestSupport.idle(500);
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null once the latest dialog has been dismissed, so assertNull(dialog()) means nothing is
        // on screen; dialogTitle, answer and back need a dialog showing.
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.common_txt_title)).getText().toString();
    }

    static void answer(int button) {
        dialog().findViewById(button).performClick();
        TestSupport.idle(1000);
    }

    /** Back on the dialog on screen, as its window gets the key. */
    static void back() {
        Dialog d = dialog();
        // Both down and up are sent, because a dialog acts on Back when the key comes up.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle(1000);
    }

    @Test
    public void startShowsOneBlankTab() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        assertEquals(1, strip(a).getChildCount());
        assertEquals(a.getString(R.string.tmp_file_name_pre_fix) + "1", title(strip(a).getChildAt(0)));
        assertEquals("", editor(a).getText().toString());
        // The blank start tab is not backed by any file.
        assertTrue(editor(a).isNewFile());
    }

    /** Started without permissions, as on first run: the user answers the system request. */
    private static TextEditorMainActivity answerPermissionRequest(int result) {
        // Cleared as startEditor does, so an instance from an earlier test's Application is not
        // reused.
        TestSupport.resetSingleton("com.melsavio.texteditor.helper.SPHelper", "sInstance");
        // Denied before setup() so the activity finds the permissions missing and asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TextEditorMainActivity.class);
        TextEditorMainActivity started = Robolectric.buildActivity(TextEditorMainActivity.class, launch).setup().get();
        // Reads what the activity actually asked for, so the reply covers each requested
        // permission.
        String[] asked = shadowOf(started).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // On a grant the permissions are really granted, so the activity's own later checks
            // find them held; on a denial they stay denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // Delivers the user's answer directly, with the request code 104 and the same result for
        // every permission asked.
        started.onRequestPermissionsResult(104, asked, results);
        TestSupport.idle(1000);
        return started;
    }

    @Test
    public void grantedPermissionStartsEditorDeniedShowsDialog() {
        TextEditorMainActivity granted = answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, strip(granted).getChildCount());
        assertNull(dialog());

        TextEditorMainActivity a = answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(a.getString(R.string.request_permission_title), dialogTitle());
        // It can't be cancelled: Back leaves it showing.
        back();
        assertEquals(a.getString(R.string.request_permission_title), dialogTitle());
        // btn_right opens the app's details screen in system settings and finishes the editor.
        answer(R.id.btn_right);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void newTabFromMenuPlusButtonAndCtrlN() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        menu(a, R.id.files, R.string.new_tab);
        TestSupport.idle(1000);
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        key(a, KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON);
        // The start tab plus one each from the menu, the plus button and Ctrl+N.
        assertEquals(4, strip(a).getChildCount());
        // New tabs go in at the front and are numbered on.
        assertEquals(a.getString(R.string.tmp_file_name_pre_fix) + "4", title(strip(a).getChildAt(0)));
    }

    @Test
    public void switchTabsByStripAndTabList() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        type(a, "first");
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        type(a, "second");
        MelsaVioEditText second = editor(a);

        // Index 1 is the older tab holding "first", since the newer tab went in at the front.
        strip(a).getChildAt(1).performClick();
        TestSupport.idle(1000);
        assertEquals("first", editor(a).getText().toString());

        a.findViewById(R.id.tab_list_btn).performClick();
        TestSupport.idle(100);
        ListView list = popupList();
        assertEquals(2, list.getCount());
        // List row 0 is the front tab, the one holding "second".
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.idle(1000);
        assertFalse(popup().isShowing());
        // The very same editor object comes back when its tab is picked.
        assertSame(second, editor(a));
        assertEquals("second", editor(a).getText().toString());
    }

    /** On a narrow screen the strip holds three tabs; a hidden one picked from the list comes to the front. */
    @Test
    @Config(qualifiers = "w380dp-h600dp")
    public void tabListBringsHiddenTabToFront() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        MelsaVioEditText first = editor(a);
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.add_btn).performClick();
            TestSupport.idle(1000);
        }
        // Four tabs exist, but the strip shows only three.
        assertEquals(3, strip(a).getChildCount());

        a.findViewById(R.id.tab_list_btn).performClick();
        TestSupport.idle(100);
        ListView list = popupList();
        // The list shows all four tabs, including the one missing from the strip.
        assertEquals(4, list.getCount());
        // Row 3 is the oldest tab, the one not on the strip.
        list.performItemClick(list.getChildAt(3), 3, 3);
        TestSupport.idle(1000);
        assertSame(first, editor(a));
        assertEquals(3, strip(a).getChildCount());
        // The picked tab now sits at index 0, and the strip still shows three.
        assertEquals(a.getString(R.string.tmp_file_name_pre_fix) + "1", title(strip(a).getChildAt(0)));
    }

    /** Closing a tab left of the current one keeps the current one; closing the current one moves left. */
    @Test
    public void closeFromTabListAndCtrlWKeepTheRightSelection() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        MelsaVioEditText first = editor(a);
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        MelsaVioEditText third = editor(a);
        // With the strip ordered third, second, first, index 2 is the oldest tab, which becomes
        // current here.
        strip(a).getChildAt(2).performClick();
        TestSupport.idle(1000);
        assertSame(first, editor(a));

        a.findViewById(R.id.tab_list_btn).performClick();
        TestSupport.idle(100);
        ListView list = popupList();
        // Row 1 is the middle tab, left of the current one, so closing it must not change which
        // editor is shown.
        list.getChildAt(1).findViewById(R.id.tabbar_item_close).performClick();
        TestSupport.idle(1000);
        assertEquals(2, strip(a).getChildCount());
        assertSame(first, editor(a));

        // Closes the current, rightmost tab; the selection moves left to the third tab.
        key(a, KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON);
        assertEquals(1, strip(a).getChildCount());
        assertSame(third, editor(a));
    }

    @Test
    public void closingChangedTabAsksFirst() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        type(a, "draft");
        // The reference is kept because this tab is still there to click again after the cancelled
        // close.
        View front = strip(a).getChildAt(0);

        front.findViewById(R.id.tabbar_item_close).performClick();
        TestSupport.idle(100);
        assertEquals(a.getString(R.string.save_dlg_title), dialogTitle());
        // btn_left cancels the close, so the tab keeps its text.
        answer(R.id.btn_left);
        assertEquals(2, strip(a).getChildCount());
        assertEquals("draft", editor(a).getText().toString());

        front.findViewById(R.id.tabbar_item_close).performClick();
        TestSupport.idle(100);
        // btn_m closes without saving, leaving the blank start tab and the activity open.
        answer(R.id.btn_m);
        assertEquals(1, strip(a).getChildCount());
        assertEquals("", editor(a).getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void quitFromMenuAndAltF4CloseEveryTab() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        menu(a, R.id.files, R.string.quit);
        TestSupport.idle(1000);
        // Quit closes the unchanged tabs without a prompt, empties the strip and finishes.
        assertEquals(0, strip(a).getChildCount());
        assertTrue(a.isFinishing());

        TextEditorMainActivity b = TestSupport.startEditor(null).get();
        b.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        // Alt+F4 ends the same way as Quit from the menu.
        key(b, KeyEvent.KEYCODE_F4, KeyEvent.META_ALT_ON);
        assertTrue(b.isFinishing());
    }

    /** A Quit cancelled at the save prompt, by Cancel or by Back, leaves the next single close alone. */
    @Test
    public void afterCancelledQuitClosingOneTabClosesOnlyIt() {
        TextEditorMainActivity a = TestSupport.startEditor(null).get();
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        type(a, "keep me");
        menu(a, R.id.files, R.string.quit);
        assertEquals(a.getString(R.string.save_dlg_title), dialogTitle());
        // Cancelling at the prompt stops the Quit with both tabs still there.
        answer(R.id.btn_left);
        assertEquals(2, strip(a).getChildCount());

        // Closes the blank start tab at index 1; it goes alone, without a prompt, and the
        // cancelled Quit does not resume.
        strip(a).getChildAt(1).findViewById(R.id.tabbar_item_close).performClick();
        TestSupport.idle(1000);
        assertEquals(1, strip(a).getChildCount());
        assertNull(dialog());
        assertEquals("keep me", editor(a).getText().toString());
        assertFalse(a.isFinishing());

        // Quit again: the new blank tab closes, then Back on the prompt for "keep me".
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        menu(a, R.id.files, R.string.quit);
        TestSupport.idle(1000);
        assertEquals(a.getString(R.string.save_dlg_title), dialogTitle());
        // Unlike the permission dialog, this prompt is dismissed by Back, which also cancels the
        // Quit.
        back();
        assertNull(dialog());
        a.findViewById(R.id.add_btn).performClick();
        TestSupport.idle(1000);
        // Closing the new front tab after the Back-cancelled Quit likewise removes only that tab.
        strip(a).getChildAt(0).findViewById(R.id.tabbar_item_close).performClick();
        TestSupport.idle(1000);
        assertEquals(1, strip(a).getChildCount());
        assertNull(dialog());
        assertFalse(a.isFinishing());
    }
}
