/*
 * Tests the printing path from the Files menu through the PrintTask adapter. CatchPrint replaces
 * PrintManager.print and stores the job name and adapter it receives. RecordPdf replaces
 * PdfDocument's page handling with a canvas that records every drawText string, page by page, in
 * static lists. The test then calls the adapter as the print framework would, in order: onStart,
 * onLayout to learn the page count, a layout that is already cancelled, and onWrite for chosen
 * page ranges. It checks that the drawn pages hold every line of the file in order, including
 * lines the editor has not loaded.
 */
package com.melsavio.texteditor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.TestSupport;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Both shadows are active for every test here; ShortcutsTest reuses CatchPrint on its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land",
        shadows = {PrintTest.CatchPrint.class, PrintTest.RecordPdf.class})
public class PrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Catches what the editor hands to the print framework. */
    @Implements(PrintManager.class)
    public static class CatchPrint {
        /**
         * Static, so each field holds the last call made anywhere in the run.
         */
        public static String sJobName;
        public static PrintDocumentAdapter sAdapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes a) {
            sJobName = name;
            sAdapter = adapter;
            return null;
        }
    }

    /** PdfDocument has no native side here: pages get a canvas that records the drawn lines. */
    @Implements(PdfDocument.class)
    public static class RecordPdf {
        /**
         * Parallel lists: entry k of sPages is the page number of the k-th started page, and entry
         * k of sLines is the text drawn on it.
         */
        static List<Integer> sPages = new ArrayList<>();
        static List<List<String>> sLines = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            final List<String> lines = new ArrayList<>();
            sPages.add(info.getPageNumber());
            sLines.add(lines);
            // Overrides only the drawText(String, float, float, Paint) overload; text drawn
            // through any other overload is not recorded.
            Canvas canvas = new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    lines.add(text);
                }
            };
            // The Page constructor is not public, so reflection builds a Page around the recording
            // canvas; the adapter's drawing then goes to that canvas.
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(
                    Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            return c.newInstance(canvas, info);
        }

        /**
         * finishPage and writeTo do nothing, so the output file stays empty; only the recorded
         * text is checked.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) {
        }
    }

    @Test
    public void printsWholeFileFromMenu() throws Exception {
        // About 100 KB, so only the first block is shown in the editor.
        int count = 3000;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each line has its index and no other digits, so a drawn line can be matched back to
            // its exact position in the file.
            b.append("line ").append(i).append(" of the file to print\n");
        }
        File f = tmp.newFile("print.txt");
        Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        TextEditorMainActivity activity = TestSupport.startEditor(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(f), "text/plain")).get();
        // Gives the file time to load its first block.
        TestSupport.idle(2000);
        // The editor holds less text than the file, so printing must read beyond what is loaded.
        assertTrue(((MelsaVioTabHosts) activity.findViewById(R.id.mian_view)).getCurrentEditor()
                .getText().length() < b.length());

        // Files -> Print.
        TestSupport.menu(activity, R.id.files, R.string.print);
        assertTrue(CatchPrint.sAdapter instanceof PrintTask);
        assertEquals(activity.getString(R.string.app_name) + " Document", CatchPrint.sJobName);

        // The framework lays the document out for an A4 page...
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        // A one-element array lets the anonymous callback hand its result back to the test.
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        CatchPrint.sAdapter.onStart();
        // A null old-attributes argument stands for a first layout with nothing to compare
        // against.
        CatchPrint.sAdapter.onLayout(null, a4, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, null);
        assertNotNull(info[0]);
        int pages = info[0].getPageCount();
        // A layout cancelled by the framework answers so.
        final boolean[] cancelled = new boolean[1];
        // Cancelled before the call, so the adapter must answer onLayoutCancelled rather than lay
        // out again.
        CancellationSignal stop = new CancellationSignal();
        stop.cancel();
        CatchPrint.sAdapter.onLayout(a4, a4, stop, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutCancelled() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // ...then asks for the first page and the last two.
        final boolean[] written = new boolean[1];
        // Not closed: closing a descriptor needs java.io opened to Robolectric.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tmp.newFile("out.pdf"),
                ParcelFileDescriptor.MODE_READ_WRITE);
        // Two ranges asking for three pages: page 0, and the last two pages.
        CatchPrint.sAdapter.onWrite(new PageRange[]{new PageRange(0, 0),
                        new PageRange(pages - 2, pages - 1)}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] p) {
                        written[0] = true;
                    }
                });
        assertTrue(written[0]);
        List<String> first = RecordPdf.sLines.get(0);
        // The first page is full, so its line count is the number of lines per page.
        int perPage = first.size();
        assertTrue(perPage > 20);
        // Ceiling division of lines by lines per page: with 50 per page, (3000 + 49) / 50 = 60
        // pages.
        assertEquals((count + perPage - 1) / perPage, pages);
        // Only the requested pages are started, in the order asked.
        assertEquals(List.of(0, pages - 2, pages - 1), RecordPdf.sPages);
        for (int k = 0; k < 3; k++) {
            int page = RecordPdf.sPages.get(k);
            List<String> lines = RecordPdf.sLines.get(k);
            // The last page may be partial: with 70 per page there are 43 pages, and page 42 holds
            // 3000 − 42·70 = 60 lines.
            assertEquals(Math.min(perPage, count - page * perPage), lines.size());
            for (int j = 0; j < lines.size(); j++) {
                // Line j of page p is file line p·perPage + j, drawn without its trailing newline.
                assertEquals("line " + (page * perPage + j) + " of the file to print",
                        lines.get(j));
            }
        }
    }
}
