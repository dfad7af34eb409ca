/*
 * Drives the editor under Robolectric to check how a file's character set is picked on open, how
 * the encoding bar reloads a file in another charset, and how the line-break bar's choice reaches
 * the bytes written on save. Files are made with FileBrowserTest.newFile and opened with an
 * ACTION_VIEW intent through TestSupport.startEditor. Each step that loads or saves in the
 * background is followed by settle() before the current editor from FileBrowserTest.current() is
 * read.
 */
package com.melsavio.texteditor.activity;

import static com.melsavio.texteditor.TestSupport.clickRow;
import static com.melsavio.texteditor.TestSupport.ctrlKey;
import static com.melsavio.texteditor.TestSupport.key;
import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.activity.FileBrowserTest.current;
import static com.melsavio.texteditor.activity.FileBrowserTest.newFile;
import static com.melsavio.texteditor.activity.FileBrowserTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.widget.FileBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Encoding detection on open, the encoding bar's reload and the line-break bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class EncodingTest {

    /**
     * One line of Chinese text with its newline; its UTF-8 bytes decoded as GBK give a different
     * string, which the reload test relies on.
     */
    private static final String ZH = "中文编码测试，这是一段简体中文文本。\n";

    /**
     * Builds the intent another app would send to view a file: a file URI with the text/plain
     * type.
     */
    static Intent view(File f) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
    }

    /**
     * Starts the editor on that intent and waits, through settle, for the file's background load
     * before returning the activity.
     */
    static TextEditorMainActivity open(File f) throws InterruptedException {
        TextEditorMainActivity main = TestSupport.startEditor(view(f)).get();
        settle();
        return main;
    }

    /**
     * Reads the text of the view with that id under root; the cast fails if that view is not a
     * TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of every block of the current file, joined. */
    static String blocks() {
        // Each FileBlock reads its own part from the file, so the joined string is the whole
        // decoded file, not just what the editor holds.
        StringBuilder all = new StringBuilder();
        for (FileBlock b : current().getList()) {
            all.append(b.getTextFromFile());
        }
        return all.toString();
    }

    @Test
    public void encodingDetectedOnOpen() throws Exception {
        // 3000 numbered lines make the file large enough to be split into more than four blocks.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            sb.append("第 ").append(i).append(" 行，简体中文文本。\n");
        }
        String zh = sb.toString();
        ActivityController<TextEditorMainActivity> c =
                TestSupport.startEditor(view(newFile("gbk.txt", zh.getBytes("GBK"))));
        settle();
        // GBK-encoded bytes are reported under the name GB2312, which the bar then shows too.
        assertEquals("GB2312", current().getCharset());
        assertTrue(current().getList().size() > 4);
        assertEquals(zh, blocks());
        // The editor holds only the leading part of the file, so its text must be a prefix of the
        // whole.
        assertTrue(zh.startsWith(current().getText().toString()));
        assertEquals("Encoding: GB2312", text(c.get().getWindow().getDecorView(), R.id.bottom_coding));

        // UTF-16 with a byte order mark, which stays in front of the text
        c.newIntent(view(newFile("utf16.txt", zh.getBytes("UTF-16"))));
        // A second file reaches the same activity through newIntent; Java's "UTF-16" encoder
        // writes big-endian with a leading mark, hence UTF-16BE is expected.
        settle();
        assertEquals("UTF-16BE", current().getCharset());
        assertEquals("\uFEFF" + zh, blocks());
    }

    @Test
    public void encodingBarReloadsInChosenCharset() throws Exception {
        byte[] bytes = ZH.getBytes("UTF-8");
        // Typing x marks the file changed, so switching the charset has to ask before dropping the
        // edit.
        TextEditorMainActivity main = open(newFile("reload.txt", bytes));
        key(main, KeyEvent.KEYCODE_X, 0);

        // with unsaved changes it asks first; No keeps the text
        for (int id : new int[] {R.id.btn_m, R.id.btn_right}) {
            // The loop runs twice, once answering with btn_m and once with btn_right; each pass
            // opens the bar from the More menu and picks GBK.
            menu(main, R.id.more, R.string.change_charset);
            // UTF-8 shows in both passes, since the first answer leaves the charset as it was.
            assertEquals("UTF-8", text(main.getWindow().getDecorView(), R.id.current_encode));
            main.findViewById(R.id.encode_spinner).performClick();
            clickRow("GBK");
            main.findViewById(R.id.encode_ok).performClick();
            Dialog dlg = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.charset_dlg_msg), text(dlg.getWindow().getDecorView(),
                    R.id.common_txt_content));
            dlg.findViewById(id).performClick();
            settle();
            if (id == R.id.btn_m) {
                // After that first answer the edit stays, with the typed x still in front.
                assertEquals("x" + ZH, current().getText().toString());
            }
        }

        // After the second pass the file was reloaded from disk: its UTF-8 bytes decoded as GBK,
        // the x gone and the changed flag cleared.
        assertEquals("GBK", current().getCharset());
        assertEquals(new String(bytes, "GBK"), current().getText().toString());
        assertFalse(current().isChanged());
        // The OK button's parent is the bar itself, hidden once the reload is done.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.encode_ok).getParent()).getVisibility());
    }

    @Test
    public void lineBreakAppliedOnSave() throws Exception {
        // Written with LF-only line ends, so the bar starts on UNIX.
        File f = newFile("lb.txt", "a\nb\n".getBytes("UTF-8"));
        TextEditorMainActivity main = open(f);

        menu(main, R.id.more, R.string.change_linebreak);
        assertEquals("UNIX", text(main.getWindow().getDecorView(), R.id.current_linebreak));
        main.findViewById(R.id.linebreak_spinner).performClick();
        clickRow("WINDOWS");
        main.findViewById(R.id.linebreak_ok).performClick();
        // Picking a line break marks the file changed though the text is untouched; the conversion
        // happens when Ctrl+S saves.
        assertTrue(current().isChanged());
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();

        // Every \n was written to disk as \r\n.
        assertArrayEquals("a\r\nb\r\n".getBytes("UTF-8"), Files.readAllBytes(f.toPath()));
    }
}
