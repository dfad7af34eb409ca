package com.melsavio.texteditor.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Editable;
import android.text.TextPaint;

import com.melsavio.texteditor.widget.FileBlock;
import com.melsavio.texteditor.widget.MelsaVioEditText;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the whole file of one editor, every block and not only the shown ones, as plain
 * monospaced text. onLayout wraps the text into lines and splits them into pages; onWrite draws
 * the requested pages into a PDF.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintTask extends PrintDocumentAdapter {

    private static final int MILS_PER_INCH = 1000;
    private static final int POINTS_PER_INCH = 72;
    /**
     * Text size, line height and the blank border inside the printer's margins, in points.
     */
    private static final float TEXT_SIZE = 10f;
    private static final float LINE_HEIGHT = 12f;
    private static final int PADDING = 36;

    private Context mContext;
    private MelsaVioEditText mEditor;
    private TextPaint mPaint;
    private PrintAttributes mAttributes;
    /**
     * The wrapped lines of the whole file; page n holds lines n * mLinesPerPage up to the next
     * page's first.
     */
    private List<String> mLines = new ArrayList<String>();
    private int mLinesPerPage;
    private int mPageCount;

    public PrintTask(Context activity, MelsaVioEditText editor) {
        mContext = activity;
        mEditor = editor;
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTypeface(Typeface.MONOSPACE);
        mPaint.setTextSize(TEXT_SIZE);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        mAttributes = newAttributes;
        // The same arithmetic as PrintedPdfDocument's content rect, less the padding.
        PrintAttributes.MediaSize size = newAttributes.getMediaSize();
        PrintAttributes.Margins margins = newAttributes.getMinMargins();
        int width = toPoints(size.getWidthMils()) - toPoints(margins.getLeftMils())
                - toPoints(margins.getRightMils()) - 2 * PADDING;
        int height = toPoints(size.getHeightMils()) - toPoints(margins.getTopMils())
                - toPoints(margins.getBottomMils()) - 2 * PADDING;
        mLinesPerPage = Math.max(1, (int) (height / LINE_HEIGHT));

        mLines.clear();
        Editable e = mEditor.getEditableText();
        for (FileBlock b : mEditor.getList()) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // Shown blocks come from the editor, the others from their file.
            String text = b.getRealText(e);
            // A block is not a line: it continues the last line of the block before it.
            if (!mLines.isEmpty()) {
                text = mLines.remove(mLines.size() - 1) + text;
            }
            for (String line : text.split("\r\n|\r|\n", -1)) {
                wrapLine(line.replace("\t", "    "), width);
            }
        }
        // A final line break does not start another line.
        if (mLines.size() > 1 && mLines.get(mLines.size() - 1).isEmpty()) {
            mLines.remove(mLines.size() - 1);
        }
        // An empty file still prints one blank page.
        mPageCount = Math.max(1, (mLines.size() + mLinesPerPage - 1) / mLinesPerPage);

        PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(mPageCount)
                .build();
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PrintedPdfDocument document = new PrintedPdfDocument(mContext, mAttributes);
        try {
            for (int i = 0; i < mPageCount; i++) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                if (!isRequested(pages, i)) {
                    continue;
                }
                PdfDocument.Page page = document.startPage(i);
                drawPage(page.getCanvas(), i);
                document.finishPage(page);
            }
            document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            document.close();
        }
        callback.onWriteFinished(pages);
    }

    /**
     * The page canvas starts at the top left of the content rect.
     */
    private void drawPage(Canvas canvas, int pageIndex) {
        int first = pageIndex * mLinesPerPage;
        int last = Math.min(first + mLinesPerPage, mLines.size());
        float y = PADDING + TEXT_SIZE;
        for (int i = first; i < last; i++) {
            canvas.drawText(mLines.get(i), PADDING, y, mPaint);
            y += LINE_HEIGHT;
        }
    }

    /**
     * Breaks one line of text into pieces no wider than width; an empty line stays one line.
     */
    private void wrapLine(String line, int width) {
        int start = 0;
        float w = 0;
        for (int i = 0; i < line.length(); i++) {
            float cw = mPaint.measureText(line, i, i + 1);
            if (w + cw > width && i > start) {
                mLines.add(line.substring(start, i));
                start = i;
                w = 0;
            }
            w += cw;
        }
        mLines.add(line.substring(start));
    }

    private static boolean isRequested(PageRange[] pages, int page) {
        for (PageRange range : pages) {
            if (page >= range.getStart() && page <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    private static int toPoints(int mils) {
        return (int) ((float) mils / MILS_PER_INCH * POINTS_PER_INCH);
    }
}
