/*
 * Robolectric tests for opening files into the editor and saving them back. The helpers open a
 * file through a VIEW intent and settle, and read a file back as UTF-8; the static FileBrowserTest
 * helpers supply test files, the browser, the current editor and tab titles. The tests cover
 * loading a large file block by block and paging through it, edits and undo across block
 * boundaries, Ctrl+S including a failing write, Save As with a new name or encoding and its
 * overwrite prompt, the first save of a new tab, a file deleted while the editor was away, and a
 * tab restored while its load was still running. The last test serves a removable card through
 * CardDocuments and writes into it through a granted document tree.
 */
package com.melsavio.texteditor.widget;

import static com.melsavio.texteditor.TestSupport.clickRow;
import static com.melsavio.texteditor.TestSupport.ctrlKey;
import static com.melsavio.texteditor.TestSupport.key;
import static com.melsavio.texteditor.TestSupport.menu;
import static com.melsavio.texteditor.activity.FileBrowserTest.browser;
import static com.melsavio.texteditor.activity.FileBrowserTest.current;
import static com.melsavio.texteditor.activity.FileBrowserTest.newFile;
import static com.melsavio.texteditor.activity.FileBrowserTest.returnResult;
import static com.melsavio.texteditor.activity.FileBrowserTest.settle;
import static com.melsavio.texteditor.activity.FileBrowserTest.tabTitles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.activity.FileBrowser;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.db.TextEditorProvider;
import com.melsavio.texteditor.util.ProxySdcardFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Opening files into the editor and saving them back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FileOpenSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the controller as well as starting the editor, so tests can pause, resume or
     * recreate the activity afterwards.
     */
    static ActivityController<TextEditorMainActivity> open(File f) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        ActivityController<TextEditorMainActivity> c = TestSupport.startEditor(view);
        settle();
        return c;
    }

    /**
     * Decodes as UTF-8 only; tests that save in other encodings compare raw bytes instead.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openFromViewIntent() throws Exception {
        File f = newFile("view.txt", "from a VIEW intent\n".getBytes("UTF-8"));
        TextEditorMainActivity main = open(f).get();

        assertEquals("view.txt", tabTitles(main).get(0));
        // The editor keeps the full path, while the tab shows only the file name.
        assertEquals(f.getPath(), current().getFileName());
        assertEquals("from a VIEW intent\n", current().getText().toString());
    }

    @Test
    public void largeFileLoadsBlockByBlock() throws Exception {
        // Each line of lines() is 20 UTF-8 bytes (第 and 行 take 3 each, í takes 2), so 2200 lines
        // come to 44000 bytes, over 40 KB.
        File f = newFile("big.txt", lines(2200).getBytes("UTF-8"));
        assertTrue(f.length() > 40 * 1024);
        TextEditorMainActivity main = open(f).get();
        MelsaVioEditText e = current();

        assertEquals("UTF-8", e.getCharset());
        // The file is split into more than four blocks, but only one is shown when it opens.
        assertTrue(e.getList().size() > 4);
        assertEquals(1, e.getShownList().size());
        assertTrue(e.getText().toString().startsWith("第 0000 行 línea\n"));
        assertFalse(e.getText().toString().contains("第 2199 行"));

        // Pages down until the last line appears; the bound of 400 keeps a failure from looping
        // forever.
        for (int i = 0; i < 400 && !e.getText().toString().contains("第 2199 行"); i++) {
            key(main, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        }
        // the last blocks, whole; those left behind were dropped from the editor
        String shown = e.getText().toString();
        // A suffix of the file means the shown text is exactly the last blocks, with nothing cut
        // out of the middle.
        assertTrue(lines(2200).endsWith(shown));
        assertFalse(shown.contains("第 0000 行"));

        // and come back on the way up, in order
        for (int i = 0; i < 400 && !e.getText().toString().startsWith("第 0000 行"); i++) {
            key(main, KeyEvent.KEYCODE_PAGE_UP, 0);
        }
        shown = e.getText().toString();
        assertTrue(lines(2200).startsWith(shown));
        assertFalse(shown.contains("第 2199 行"));
    }

    @Test
    public void longLineIsCutBetweenCharacters() throws Exception {
        // CRLF breaks, and a line of two-byte characters with no break in a block's second half
        StringBuilder b = new StringBuilder("a\r\n");
        // 8000 two-byte characters make a 16000-byte line with no break, so the block split must
        // fall inside it.
        for (int i = 0; i < 8000; i++) {
            b.append('é');
        }
        String text = b.append("\r\n").append(lines(2200).replace("\n", "\r\n")).toString();
        File f = newFile("long.txt", text.getBytes("UTF-8"));
        TextEditorMainActivity main = open(f).get();

        // Types one character and saves. If every byte comes back as before, no split cut a
        // two-byte character or a CRLF pair.
        key(main, KeyEvent.KEYCODE_X, 0);
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();
        assertEquals("x" + text, read(f));
    }

    @Test
    public void editsUndoAndRedoAcrossBlocks() throws Exception {
        String text = lines(2200);
        File f = newFile("blocks.txt", text.getBytes("UTF-8"));
        TextEditorMainActivity main = open(f).get();
        MelsaVioEditText e = current();
        // Pages down until at least two blocks are shown and the first of them is past the first
        // two blocks of the file.
        for (int i = 0; i < 400 && !(e.getShownList().size() > 1
                && e.getShownList().get(0).mIndex > 1); i++) {
            key(main, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        }
        // a letter typed over the boundary of two shown blocks, past the first two, and undone
        String shown = e.getText().toString();
        // The editor offset where the second shown block begins; the selection spans three
        // characters on each side of it.
        FileBlock second = e.getShownList().get(1);
        int boundary = second.start;
        e.setSelection(boundary - 3, boundary + 3);
        // Q replaces a selection that crosses the boundary. The undo must restore both the text
        // and the block's start offset.
        key(main, KeyEvent.KEYCODE_Q, 0);
        ctrlKey(main, KeyEvent.KEYCODE_Z);
        assertEquals(shown, e.getText().toString());
        assertEquals(boundary, second.start);

        // a letter typed, then all cut, undone, redone and undone again: one more undo takes
        // the letter
        e.setSelection(0);
        // After typing w the steps are: cut all (empty), undo (text back), redo (empty), undo
        // (text back), undo (w removed). Saving then must write the original text.
        key(main, KeyEvent.KEYCODE_W, 0);
        ctrlKey(main, KeyEvent.KEYCODE_A);
        ctrlKey(main, KeyEvent.KEYCODE_X);
        assertEquals("", e.getText().toString());
        ctrlKey(main, KeyEvent.KEYCODE_Z);
        ctrlKey(main, KeyEvent.KEYCODE_Y);
        ctrlKey(main, KeyEvent.KEYCODE_Z);
        ctrlKey(main, KeyEvent.KEYCODE_Z);
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();
        assertEquals(text, read(f));
    }

    /** A file of several blocks. */
    static String lines(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("第 %04d 行 línea\n", i));
        }
        return sb.toString();
    }

    @Test
    public void ctrlSSavesTheFile() throws Exception {
        String text = lines(2200);
        File f = newFile("save.txt", text.getBytes("UTF-8"));
        TextEditorMainActivity main = open(f).get();

        key(main, KeyEvent.KEYCODE_X, 0);
        // Typing marks the tab as changed; a successful save clears the mark.
        assertTrue(current().isChanged());
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();
        assertEquals("x" + text, read(f));
        assertFalse(current().isChanged());
        assertEquals(main.getString(R.string.save_toast_ok), ShadowToast.getTextOfLatestToast());

        // saved again: the blocks not shown still hold their own text
        key(main, KeyEvent.KEYCODE_Y, 0);
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();
        assertEquals("xy" + text, read(f));

        // a write that fails leaves the file and the changed mark, and says so
        assertTrue(new File(f.getPath() + "~").mkdir());
        // Clears earlier toasts so that showedToast below looks only at this save.
        ShadowToast.reset();
        key(main, KeyEvent.KEYCODE_Z, 0);
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();
        assertEquals("xy" + text, read(f));
        assertTrue(current().isChanged());
        assertEquals(main.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(main.getString(R.string.save_toast_ok)));
    }

    @Test
    public void saveAsWithNameAndEncoding() throws Exception {
        File f = newFile("orig.txt", "héllo\n".getBytes("UTF-8"));
        TextEditorMainActivity main = open(f).get();

        menu(main, R.id.files, R.string.save_as);
        FileBrowser fb = browser(main);
        TextView name = fb.findViewById(R.id.editTextFilename);
        // The encoding field is a TextView that opens a list when clicked; clickRow picks an entry
        // from that list.
        TextView encode = fb.findViewById(R.id.encode_spinner_saveas);
        assertEquals("orig.txt", name.getText().toString());
        assertEquals("UTF-8", encode.getText().toString());
        name.setText("copy.txt");
        encode.performClick();
        clickRow("UTF-16LE");
        assertEquals("UTF-16LE", encode.getText().toString());
        fb.findViewById(R.id.btnOK).performClick();
        // Hands the browser's result back to the editor, which then does the write.
        returnResult(main, fb);

        File copy = new File(f.getParentFile(), "copy.txt");
        // Raw bytes are compared because read decodes only UTF-8.
        assertArrayEquals("héllo\n".getBytes("UTF-16LE"), Files.readAllBytes(copy.toPath()));
        // Save As leaves the original file as it was.
        assertEquals("héllo\n", read(f));
        assertEquals("copy.txt", tabTitles(main).get(0));
        assertEquals(copy.getPath(), current().getFileName());
        // the next save keeps the encoding chosen
        key(main, KeyEvent.KEYCODE_X, 0);
        ctrlKey(main, KeyEvent.KEYCODE_S);
        settle();
        // A later Ctrl+S keeps the encoding chosen in Save As.
        assertArrayEquals("xhéllo\n".getBytes("UTF-16LE"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void saveAsOntoExistingFileAsksFirst() throws Exception {
        // 3000 lines of Chinese text encoded as GBK, so the editor must detect a non-UTF-8
        // encoding when it opens the file.
        String zh = lines(3000).replace("línea", "简体中文文本");
        File f = newFile("gbk.txt", zh.getBytes("GBK"));
        TextEditorMainActivity main = open(f).get();
        key(main, KeyEvent.KEYCODE_X, 0);

        // the name offered is the file's own; No leaves it, Yes writes it
        for (int id : new int[] {R.id.btn_m, R.id.btn_right}) {
            menu(main, R.id.files, R.string.save_as);
            FileBrowser fb = browser(main);
            EditText name = fb.findViewById(R.id.editTextFilename);
            assertEquals("gbk.txt", name.getText().toString());
            // Enter on the name field
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            returnResult(main, fb);
            Dialog dlg = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.replace_dlg_msg),
                    ((TextView) dlg.findViewById(R.id.common_txt_content)).getText().toString());
            dlg.findViewById(id).performClick();
            settle();
            if (id == R.id.btn_m) {
                assertArrayEquals(zh.getBytes("GBK"), Files.readAllBytes(f.toPath()));
            }
        }
        // written whole, in the encoding the field showed
        assertArrayEquals(("x" + zh).getBytes("GBK"), Files.readAllBytes(f.toPath()));
        // The bytes are GBK, but the status bar names the detected encoding GB2312.
        assertEquals("Encoding: GB2312",
                ((TextView) main.findViewById(R.id.bottom_coding)).getText().toString());
    }

    @Test
    public void firstSaveOfNewTabAsksForName() throws Exception {
        // No intent is passed, so the editor opens on an empty new tab.
        TextEditorMainActivity main = TestSupport.startEditor(null).get();
        settle();
        key(main, KeyEvent.KEYCODE_A, 0);
        key(main, KeyEvent.KEYCODE_B, 0);
        ctrlKey(main, KeyEvent.KEYCODE_S);

        FileBrowser fb = browser(main);
        TextView name = fb.findViewById(R.id.editTextFilename);
        // The name offered for a new tab is "New 1.txt".
        assertEquals("New 1.txt", name.getText().toString());
        // The file lands in FileBrowser.MY_DOC rather than the temporary folder, so a unique name
        // keeps runs from colliding.
        String fileName = "first" + System.nanoTime() + ".txt";
        name.setText(fileName);
        fb.findViewById(R.id.btnOK).performClick();
        returnResult(main, fb);

        File saved = new File(FileBrowser.MY_DOC, fileName);
        assertEquals("ab", read(saved));
        assertEquals("ab", current().getText().toString());
        assertEquals(List.of(fileName), tabTitles(main));
        assertFalse(current().isNewFile());
    }

    @Test
    public void fileDeletedOnDiskAsksToSaveAgain() throws Exception {
        File f = newFile("gone.txt", "keep me\n".getBytes("UTF-8"));
        ActivityController<TextEditorMainActivity> c = open(f);
        // The file is removed behind the editor's back; the pause and resume below make it check
        // the file again.
        assertTrue(f.delete());

        // coming back to the editor checks the file
        c.pause().resume();
        TestSupport.idle(100);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals(c.get().getString(R.string.save_dlg_msg2),
                ((TextView) dlg.findViewById(R.id.common_txt_content)).getText().toString());
        // The right button saves again, writing the editor's text to a new file at the same path.
        dlg.findViewById(R.id.btn_right).performClick();
        settle();

        assertEquals("keep me\n", read(f));
    }

    @Test
    public void restoredTabWhoseLoadHadNotFinishedReloadsItsFile() throws Exception {
        File f = newFile("restore.txt", lines(5000).getBytes("UTF-8"));
        // Collects the AsyncTask runnables instead of running them, so the file load stays
        // unfinished.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            ActivityController<TextEditorMainActivity> c = TestSupport.startEditor(
                    new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain"));
            assertTrue(current().getFileReader().isLoading());
            // recreated while the file is still loading; the tab's state is saved meanwhile
            c.recreate();
            // The recreated activity has no current editor yet.
            assertNull(current()); // the new editor's tabs come back later, from its looper
            // Runs a copy of the list, because running a task can add new ones to held.
            for (Runnable r : new ArrayList<>(held)) {
                r.run();
            }
        } finally {
            // Restores the default executor even if the test fails, because the override is
            // static.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The database row for the path records, under tempdes, that the tab was saved while still
        // loading.
        assertEquals("mIsLoading", TextEditorProvider.getValuesFromDB(
                RuntimeEnvironment.getApplication(), f.getPath()).getAsString("tempdes"));
        settle();

        // Once settled, the restored tab has read its file again from the start.
        MelsaVioEditText e = current();
        assertEquals(f.getPath(), e.getFileName());
        assertTrue(e.getText().toString().startsWith(lines(2)));
        // every line of the file once, and the empty one after the last break
        assertEquals(5001, e.getAllLines());
    }

    /**
     * The device's external-storage documents provider (the host's part), over a folder of the
     * test's own: document "CARD:p" is the file p under it. Its new documents take their writes
     * through ShadowContentResolver, as ParcelFileDescriptor can't open files here.
     */
    public static class CardDocuments extends ContentProvider {
        /**
         * The same authority as the platform's external-storage documents provider, so URIs the
         * app builds for the card reach this class.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Set by the test before any call; every document id is relative to it.
         */
        static File root;
        /**
         * Display names passed to createDocument, in call order.
         */
        static final List<String> created = new ArrayList<>();

        /**
         * For example, root/Docs/a/f.txt gives "CARD:Docs/a/f.txt".
         */
        static String id(File f) {
            return "CARD:" + root.toPath().relativize(f.toPath());
        }

        /**
         * substring(5) drops the five-character "CARD:" prefix and resolves the rest under root.
         */
        static File file(Uri uri) {
            return new File(root, DocumentsContract.getDocumentId(uri).substring(5));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * A URI ending in /children lists the folder's entries; any other URI gives the document
         * itself, or no rows if it is missing. Every row claims write, delete, rename and create
         * support.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            File f = file(uri);
            File[] rows = uri.getPath().endsWith("/children") ? f.listFiles()
                    : f.exists() ? new File[] {f} : new File[0];
            for (File r : rows) {
                MatrixCursor.RowBuilder row = c.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, id(r));
                row.add(Document.COLUMN_DISPLAY_NAME, r.getName());
                row.add(Document.COLUMN_MIME_TYPE, r.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
                row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File f = file(uri);
            Bundle out = new Bundle();
            try {
                if ("android:createDocument".equals(method)) {
                    f = new File(f, name);
                    f.createNewFile();
                    created.add(name);
                    final File doc = f;
                    // Registers an output stream for the new document's URI, so that opening it
                    // for writing through the resolver writes the real file.
                    shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(
                            DocumentsContract.buildDocumentUriUsingTree(uri, id(f)), () -> {
                                try {
                                    return new FileOutputStream(doc);
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            });
                } else if ("android:renameDocument".equals(method)) {
                    File to = new File(f.getParentFile(), name);
                    // After a rename, f points to the new name, so the reply carries the renamed
                    // document's URI.
                    f.renameTo(to);
                    f = to;
                } else if ("android:deleteDocument".equals(method)) {
                    f.delete();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // For a delete, the reply still names the removed file's URI.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(f)));
            return out;
        }

        /**
         * The remaining provider operations are stubs that return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A removable card (getExternalFilesDirs lists none here) with the folder Docs granted. */
    @Test
    public void cardFileIsWrittenThroughTheGrantedTree() throws Exception {
        File card = tmp.newFolder("card");
        File sub = new File(card, "Docs/a");
        assertTrue(sub.mkdirs());
        CardDocuments.root = card;
        Robolectric.setupContentProvider(CardDocuments.class, CardDocuments.AUTHORITY);
        // Both static card paths point at the test folder; the finally block resets them to null
        // for later tests.
        ProxySdcardFile.EXTERNAL_SDCARD = FileBrowser.mExternalSDCard = card.getPath();
        try {
            String text = lines(3).replace("línea", "简体中文文本");
            File f = new File(sub, "f.txt");
            Files.write(f.toPath(), text.getBytes("UTF-8"));
            TextEditorMainActivity main = open(f).get();
            // A file on the card opens read-only and asks for permission.
            assertTrue(current().getReadOnly());
            Dialog dlg = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.ask_permission_dlg_msg),
                    ((TextView) dlg.findViewById(R.id.common_txt_content)).getText().toString());
            dlg.findViewById(R.id.btn_right).performClick();
            // Agreeing asks for a folder tree; the result grants CARD:Docs, which contains Docs/a.
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                    DocumentsContract.buildTreeDocumentUri(CardDocuments.AUTHORITY, "CARD:Docs")));
            assertFalse(current().getReadOnly());

            key(main, KeyEvent.KEYCODE_X, 0);
            ctrlKey(main, KeyEvent.KEYCODE_S);
            settle();
            assertEquals("x" + text, read(f));
            // The save created only the ~ file through the provider, so f.txt itself was
            // overwritten from it.
            assertEquals(List.of("f.txt~"), CardDocuments.created);

            menu(main, R.id.files, R.string.save_as);
            FileBrowser fb = browser(main);
            ((TextView) fb.findViewById(R.id.editTextFilename)).setText("gbk.txt");
            fb.findViewById(R.id.encode_spinner_saveas).performClick();
            clickRow("GBK");
            fb.findViewById(R.id.btnOK).performClick();
            returnResult(main, fb);
            // Save As into the granted tree creates gbk.txt through the provider and writes it in
            // GBK.
            assertEquals(List.of("f.txt~", "gbk.txt"), CardDocuments.created);
            assertArrayEquals(("x" + text).getBytes("GBK"), Files.readAllBytes(new File(sub, "gbk.txt").toPath()));

            // a file directly in the granted folder
            File top = new File(card, "Docs/top.txt");
            Files.write(top.toPath(), text.getBytes("UTF-8"));
            // A file directly in the granted folder opens writable with no prompt.
            open(top);
            assertEquals(top.getPath(), current().getFileName());
            assertFalse(current().getReadOnly());

            // one outside it, kept read-only, is still read-only when its tab comes back
            File other = new File(card, "Other/g.txt");
            assertTrue(other.getParentFile().mkdirs());
            Files.write(other.toPath(), text.getBytes("UTF-8"));
            ActivityController<TextEditorMainActivity> c = open(other);
            // The left button declines the permission, so the file stays read-only.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
            c.recreate();
            settle();
            MelsaVioTabManager tabs = MelsaVioTabManager.getInstance();
            // Looks the tab up by its path in the tab manager, after the activity has been
            // recreated.
            assertTrue(tabs.getEnditor(tabs.isOpened(other.getPath(), false)).getReadOnly());
        } finally {
            ProxySdcardFile.EXTERNAL_SDCARD = FileBrowser.mExternalSDCard = null;
        }
    }
}
