/*
 * Draws a draggable scroll thumb along the right edge of the editor and maps its position to and
 * from the editor's scroll position. As the editor scrolls, onScroll places the thumb in
 * proportion to the scroll, shows it at full width, and posts a delayed main-thread message that
 * shrinks it back to a third of its width. A touch that starts inside the thumb switches to the
 * dragging state. Each move then converts the thumb's top into a fraction of the line count and
 * jumps the editor there. Releasing the thumb returns to the visible state and repositions the
 * cursor.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melsavio.texteditor.R;

class FastScroller {

    /**
     * Any state above STATE_NONE lets a touch grab the thumb. While the state is STATE_DRAGGING,
     * onScroll stops moving the thumb, so the finger alone controls it.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_VISIBLE = 2;
    private static final int STATE_DRAGGING = 3;

    private static final int MSG_RESET_TB = 1;
    private MelsaVioEditText mEditorText;
    private Drawable mThumbDrawable;
    private int mState;
    private boolean mChangedBounds;

    private int mStartY;
    /**
     * Starts at -1 and takes totalHeight from onScroll, but only when visibleHeight is positive.
     */
    private int mtotalHeight = -1;
    private int mVisibleItem;
    private static final int MIN_PAGES = 1;
    /**
     * Bound to the main looper so the delayed MSG_RESET_TB shrinks the thumb on the UI thread,
     * whichever thread called onScroll.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {

                switch (msg.what) {
                    case MSG_RESET_TB:
                        resetThumbPos(false);
                        break;
                }

            }

        }
    };

    private int mThumbH;
    private int mThumbW;
    private int mThumbY;

    public FastScroller(Context c, MelsaVioEditText view) {
        mStartY = 0;
        this.mEditorText = view;
        init(c);
    }

    public void setState(int state) {

        switch (state) {

            case STATE_NONE:
                resetThumbPos(false);
                break;
            case STATE_VISIBLE:
                resetThumbPos(false);
                break;
            case STATE_DRAGGING:

                break;
        }

        mState = state;

    }

    /**
     * Full width while the user is scrolling or dragging; otherwise the bounds cover only the
     * right third of the thumb width, so the drawable is squeezed against the edge.
     */
    private void resetThumbPos(boolean isDragging) {
        int w = mEditorText.getWidth();
        if (isDragging) {
            mThumbDrawable.setBounds(w - mThumbW, 0, w, mThumbH);
        } else {
            mThumbDrawable.setBounds(w - mThumbW / 3, 0, w, mThumbH);

        }
    }

    private void useThumbDrawable(Context c, Drawable d) {
        mThumbDrawable = d;
        mThumbW = c.getResources().getDimensionPixelSize(R.dimen.fastscroll_thumb_width);
        mThumbH = c.getResources().getDimensionPixelSize(R.dimen.fastscroll_thumb_height);
        mChangedBounds = true;
    }

    private void init(Context context) {

        useThumbDrawable(context, context.getResources().getDrawable(R.mipmap.dragbar_dark));

        mState = STATE_VISIBLE;
        resetThumbPos(false);

    }

    void stop() {
        setState(STATE_NONE);
    }

    public void draw(Canvas canvas) {


        int left;
        int top;
        // Adding the scroll offsets cancels the editor's scrolling of the canvas, so the thumb
        // stays at mThumbY in view coordinates; the second translate restores the canvas for later
        // drawing.
        top = mThumbY + mEditorText.getScrollY();
        left = mEditorText.getScrollX();

        canvas.translate(left, top);
        mThumbDrawable.draw(canvas);

        canvas.translate(-left, -top);

    }

    void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (mThumbDrawable != null) {
            mThumbDrawable.setBounds(w - mThumbW / 3, 0, w, mThumbH);
        }
    }

    void onScroll(TextView view, int topPosition, int visibleHeight, int totalHeight) {

        if (mtotalHeight != totalHeight) {
            if (visibleHeight > 0) {
                mtotalHeight = totalHeight;
            }
        }

        if (totalHeight - visibleHeight > 0) {
            if (mState != STATE_DRAGGING) {
                // The thumb travels over viewHeight - thumbH pixels. For example, a view 1000 high
                // with a thumb 100 high, topPosition 450, totalHeight 2000 and visibleHeight 1100
                // gives 900 * 450 / 900 = 450. The long cast keeps the product from overflowing an
                // int.
                mThumbY = (int) (((long) (mEditorText.getHeight() - mThumbH) * topPosition) / (totalHeight - visibleHeight));
            }

        }
        // Dropping the pending message first means the thumb shrinks 500 ms after the last scroll
        // event, not the first.
        mHandler.removeMessages(MSG_RESET_TB);
        mHandler.sendEmptyMessageDelayed(MSG_RESET_TB, 500);
        resetThumbPos(true);

        if (topPosition != mVisibleItem) {
            mVisibleItem = topPosition;

        }

    }


    private void scrollTo(float position, boolean isDownwards) {

        int nLines = mEditorText.getLineCount();
        int newPos = (int) (nLines * position);

        mEditorText.moveToLine(newPos, isDownwards);


    }

    private void cancelFling() {
        // Sends a synthetic ACTION_CANCEL through the editor's own touch handling to end the
        // gesture it was tracking, then recycles the pooled event.
        MotionEvent cancellation = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f,
                0f, 0);
        mEditorText.onTouchEvent(cancellation);
        cancellation.recycle();
    }


    boolean onInterceptTouchEvent(MotionEvent ev) {

        // A hit on ACTION_DOWN starts the drag and claims the event; any other action is left to
        // the editor.
        if (mState > STATE_NONE) {
            final int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {

                if (isPointInside(ev.getX(), ev.getY())) {

                    setState(STATE_DRAGGING);
                    resetThumbPos(true);

                    return true;
                }
            }
        }
        return false;

    }

    boolean onTouchEvent(MotionEvent me) {

        final int action = me.getAction();
        int pos;
        int viewHeight = mEditorText.getHeight();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isPointInside(me.getX(), me.getY())) {
                setState(STATE_DRAGGING);
                resetThumbPos(true);
                cancelFling();
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (mState == STATE_DRAGGING) {

                setState(STATE_VISIBLE);

                // Compares where the drag started (saved by isPointInside) with where the thumb
                // ended; a thumb that ended lower takes the first branch.
                if (mStartY < mThumbY) {
                    mEditorText.moveCursorToTopLine();
                } else {
                    mEditorText.moveCursorToBottomLine();
                }

                mEditorText.moveCursorToVisibleOffset2();
                return true;
            }

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mState == STATE_DRAGGING) {

                // Centers the thumb on the finger and clamps it to 0..viewHeight - thumbH. For
                // example, with a thumb 100 high, y = 30 gives -20, which is clamped to 0.
                pos = (int) me.getY() - mThumbH / 2;

                if (pos < 0)
                    pos = 0;
                else if (pos + mThumbH > viewHeight)
                    pos = viewHeight - mThumbH;

                // Moves under 2 px are ignored, which avoids a line jump for every tiny jitter of
                // the finger.
                if (Math.abs(mThumbY - pos) >= 2) {
                    boolean isDownwards = pos > mThumbY;
                    mThumbY = pos;
                    scrollTo((float) pos / (viewHeight - mThumbH), isDownwards);
                }

                return true;
            }

        }

        return false;
    }

    boolean isPointInside(float x, float y) {

        // Records the thumb's current top as the drag start point on every hit test, even one that
        // misses; the ACTION_UP branch compares against it.
        mStartY = mThumbY;
        return ((x > (mEditorText.getWidth() - mThumbW)) && y >= mThumbY && y <= mThumbY + mThumbH);
    }
}
