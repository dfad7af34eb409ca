/*
 * Draws a column of right-aligned gray line numbers beside a text area, using this TextView's own
 * paint and text size. The owner pushes the visible range and vertical offsets through undate,
 * which stores them and redraws only when something changed. It pushes the total line count
 * through setCount, which resizes the view to fit the widest number. onDraw paints one number per
 * line from startNumber to endNumber, and setShown turns that drawing off or on.
 */
package com.melsavio.texteditor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.melsavio.texteditor.R;

public class LineNumberView extends TextView {

    /**
     * Gap in pixels added to the measured digit width, read from a dimension resource in init.
     */
    private int mLineNumberPaddingLeft = 0;
    int startNumber = 0;
    int lineHeight = 0;
    int endNumber = 0;
    int startY = 0;
    /**
     * Total line count, used only to pick the column width; it starts at endNumber's initial 0
     * until setCount is called.
     */
    private int mTextViewLineCount = endNumber;
    private boolean mShown = true;

    public LineNumberView(Context context) {
        super(context);
        init(context);
    }

    public LineNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        final Resources res = context.getResources();
        mLineNumberPaddingLeft = res.getDimensionPixelSize(
                R.dimen.edit_text_line_number_left_padding);
        updatePaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize the drawn range becomes startNumber through startNumber + 50, which is 51
        // numbers, until the next undate replaces it.
        endNumber = startNumber + 50;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLineNumber(canvas);
    }

    private void drawLineNumber(Canvas canvas) {
        if (mShown) {
            final int top = getPaddingTop();
            Paint paint = getPaint();
            for (int i = startNumber; i <= endNumber; i++) {
                // Line indices are zero-based, so index i is labelled i + 1.
                String t = "" + (i + 1);
                int tWidth = (int) paint.measureText(t);
                int x = getMeasuredWidth() - tWidth;
                // Baseline of each row: with startNumber 10, lineHeight 40, top padding 8 and
                // startY -5, index 10 draws "11" at 40 + 8 - 5 = 43, and index 11 draws at 83.
                int sy = (i - startNumber + 1) * lineHeight + top + startY;
                // Numbers are right-aligned to the measured width; a number wider than the view is
                // clamped to start at x = 0.
                canvas.drawText(t, x >= 0 ? x : 0, sy, paint);
            }
        }
    }

    public void setShown(boolean shown) {
        // invalidate only schedules a redraw, so assigning mShown after it still lets the next
        // draw see the new value.
        if (mShown != shown) {
            invalidate();
        }
        mShown = shown;
    }

    public void undate(int lineHeight, int startNumber, int endNumber, int startY) {
        // While hidden, the new values are discarded, so after showing again the owner must call
        // undate once more before the right numbers are drawn.
        if (!mShown) {
            invalidate();
            return;
        }

        if (this.lineHeight != lineHeight || this.startNumber != startNumber
                || this.endNumber != endNumber || this.startY != startY) {
            this.lineHeight = lineHeight;
            this.startNumber = startNumber;
            this.endNumber = endNumber;
            this.startY = startY;
            invalidate();
        }
    }

    public void setCount(int count) {
        mTextViewLineCount = count;
        updateLineNumberWidth();
    }

    @Override
    public void setTextSize(float size) {
        // The given size is taken as pixels and shrunk by 3, so 42 becomes 39 px; updatePaint then
        // recomputes the width for the new size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 3);
        updatePaint();
    }

    private void updatePaint() {
        setTextColor(Color.GRAY);
        updateLineNumberWidth();
    }

    private void updateLineNumberWidth() {
        int number = mTextViewLineCount;
        Paint paint = getPaint();
        int width;
        // Width fits the digit count of the total: a count of 150 measures "999", and every count
        // above 99999 uses six digits.
        if (number <= 99) {
            width = (int) paint.measureText("99") + mLineNumberPaddingLeft;
        } else if (number <= 999) {
            width = (int) paint.measureText("999") + mLineNumberPaddingLeft;
        } else if (number <= 9999) {
            width = (int) paint.measureText("9999") + mLineNumberPaddingLeft;
        } else if (number <= 99999) {
            width = (int) paint.measureText("99999") + mLineNumberPaddingLeft;
        } else {
            width = (int) paint.measureText("999999") + mLineNumberPaddingLeft;
        }
        // setWidth is called only when the width differs, which avoids a needless layout request.
        if (getWidth() != width) {
            setWidth(width);
        }
    }
}
