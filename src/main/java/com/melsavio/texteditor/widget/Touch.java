/*
 * Drags and flings turn touch events into scroll positions on a TextView, keeping their state as
 * spans on the buffer rather than in fields. A gesture must begin with ACTION_DOWN: that creates
 * the DragState span, and MOVE, UP and CANCEL return false when none is found. Every scroll,
 * whether from a drag or from a fling frame, goes through scrollTo, which clamps it with
 * maxScrollY and maxScrollX. A fling is a span that is also a Runnable reposted each animation
 * frame, and cancelFling is the one way to stop it early.
 */
package com.melsavio.texteditor.widget;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;
import android.widget.TextView;

/**
 * Finger scrolling for the editor, after android.text.method.Touch. A drag scrolls by the finger's
 * movement within the layout, and a fast release flings on. The drag and the fling are kept as
 * spans on the text. When either ends, the cursor is pulled into view, which also loads the
 * blocks around it.
 */
public class Touch {

    /**
     * All members are static, so no instance is ever made.
     */
    private Touch() {
    }

    /**
     * Returns true when the event was consumed: every DOWN, a MOVE once past the touch slop, and
     * an UP or CANCEL that ends a drag which scrolled.
     */
    public static boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Read before the switch, so on DOWN these are leftovers from an earlier gesture that
        // never saw UP or CANCEL.
        DragState[] ds = buffer.getSpans(0, buffer.length(), DragState.class);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger on a running fling stops it, and that ends the fling.
                boolean flinging = buffer.getSpans(0, buffer.length(), Fling.class).length > 0;
                // The flag was read above because cancelFling removes the Fling spans it would
                // have found.
                cancelFling(widget, buffer);
                if (flinging) {
                    onScrollEnd(widget);
                }
                for (DragState d : ds) {
                    // Each tracker came from VelocityTracker.obtain, so it is recycled before its
                    // span is dropped.
                    d.mVelocity.recycle();
                    buffer.removeSpan(d);
                }
                DragState state = new DragState(event.getX(), event.getY());
                state.mVelocity.addMovement(event);
                // A zero-length mark span at 0 holds the state without covering any text, and
                // NoCopySpan keeps it out of copied text.
                buffer.setSpan(state, 0, 0, Spannable.SPAN_MARK_MARK);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (ds.length == 0) {
                    return false;
                }
                DragState d = ds[0];
                d.mVelocity.addMovement(event);
                // Settled once per gesture and never reset: with a slop of 8 px, moving from x=100
                // to 106 is not far enough, while 108 is.
                if (!d.mFarEnough) {
                    int slop = ViewConfiguration.get(widget.getContext()).getScaledTouchSlop();
                    d.mFarEnough = Math.abs(event.getX() - d.mX) >= slop
                            || Math.abs(event.getY() - d.mY) >= slop;
                }
                if (!d.mFarEnough) {
                    // Staying under the slop leaves the event unconsumed, so taps and long presses
                    // still reach other handlers.
                    return false;
                }
                d.mUsed = true;
                int oldX = widget.getScrollX();
                int oldY = widget.getScrollY();
                // The delta is the previous point minus the current one: the finger moving up from
                // y=500 to y=470 adds 30 to scrollY, so the text follows the finger. mX and mY
                // then move on, so each MOVE scrolls only by its own step.
                scrollTo(widget, oldX + (int) (d.mX - event.getX()), oldY + (int) (d.mY - event.getY()));
                d.mX = event.getX();
                d.mY = event.getY();
                // At an edge the clamp leaves the scroll unchanged, and then a long press is not
                // cancelled.
                if (oldX != widget.getScrollX() || oldY != widget.getScrollY()) {
                    widget.cancelLongPress();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ds.length == 0) {
                    return false;
                }
                DragState last = ds[0];
                // The span is removed before any early return, so the gesture ends even when the
                // event is not consumed.
                buffer.removeSpan(last);
                last.mVelocity.addMovement(event);
                ViewConfiguration vc = ViewConfiguration.get(widget.getContext());
                // A unit of 1000 gives pixels per second, capped at the platform's maximum fling
                // speed.
                last.mVelocity.computeCurrentVelocity(1000, vc.getScaledMaximumFlingVelocity());
                int vx = (int) last.mVelocity.getXVelocity();
                int vy = (int) last.mVelocity.getYVelocity();
                last.mVelocity.recycle();
                // A touch that never passed the slop returns false, so the click is handled
                // elsewhere.
                if (!last.mUsed) {
                    return false;
                }
                // The fling ends the scroll later. Without one the drag ends here.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.max(Math.abs(vx), Math.abs(vy)) >= vc.getScaledMinimumFlingVelocity()
                        && widget.getLayout() != null) {
                    Fling fling = new Fling(widget, buffer);
                    Layout layout = widget.getLayout();
                    int y = widget.getScrollY();
                    // Velocities are negated because the scroll moves opposite to the finger. The
                    // horizontal bound uses the lines visible at the starting y and is fixed for
                    // the whole fling, while each frame's scrollTo clamps again at the new y.
                    fling.mScroller.fling(widget.getScrollX(), y, -vx, -vy,
                            0, maxScrollX(widget, layout, y), 0, maxScrollY(widget, layout));
                    // Registering the span lets the next DOWN or cancelFling find this fling.
                    buffer.setSpan(fling, 0, 0, Spannable.SPAN_MARK_MARK);
                    widget.postOnAnimation(fling);
                } else {
                    onScrollEnd(widget);
                }
                return true;
        }
        return false;
    }

    /**
     * Stops a running fling where it is.
     */
    public static void cancelFling(TextView widget, Spannable buffer) {
        Fling[] flings = buffer.getSpans(0, buffer.length(), Fling.class);
        for (Fling f : flings) {
            f.mScroller.abortAnimation();
            // Removing the posted callback stops run from reposting itself on a later frame.
            widget.removeCallbacks(f);
            buffer.removeSpan(f);
        }
    }

    private static void onScrollEnd(TextView widget) {
        // Other TextViews get no end-of-scroll handling.
        if (widget instanceof MelsaVioEditText) {
            ((MelsaVioEditText) widget).moveCursorToVisibleOffset2();
        }
    }

    private static int maxScrollY(TextView widget, Layout layout) {
        // vspace is the text area's height. A 3000 px layout in an 800 px view with 20 px top and
        // bottom padding gives 760 and a maximum of 2240. A layout shorter than the view gives 0.
        int vspace = widget.getHeight() - widget.getTotalPaddingTop() - widget.getTotalPaddingBottom();
        return Math.max(0, layout.getHeight() - vspace);
    }

    /**
     * Only the lines shown at scroll y count, so the widest of them fixes how far right it goes.
     */
    private static int maxScrollX(TextView widget, Layout layout, int y) {
        int vspace = widget.getHeight() - widget.getTotalPaddingTop() - widget.getTotalPaddingBottom();
        // With the widest visible line ending at 1200 px and hspace 900, the limit is 300. Lines
        // that all fit give 0.
        int hspace = widget.getWidth() - widget.getTotalPaddingLeft() - widget.getTotalPaddingRight();
        int bottom = layout.getLineForVertical(y + vspace);
        float right = 0;
        for (int i = layout.getLineForVertical(y); i <= bottom; i++) {
            right = Math.max(right, layout.getLineRight(i));
        }
        return Math.max(0, (int) right - hspace);
    }

    private static void scrollTo(TextView widget, int x, int y) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return;
        }
        // y is clamped first because the horizontal limit depends on which lines are visible at
        // the new y.
        y = Math.max(0, Math.min(y, maxScrollY(widget, layout)));
        x = Math.max(0, Math.min(x, maxScrollX(widget, layout, y)));
        widget.scrollTo(x, y);
    }

    /**
     * mX and mY hold the last seen point, the DOWN point at first. mFarEnough records passing the
     * slop, and mUsed that the gesture scrolled. The tracker belongs to this span until UP, CANCEL
     * or the next DOWN recycles it.
     */
    private static class DragState implements NoCopySpan {
        public float mX;
        public float mY;
        public boolean mFarEnough;
        public boolean mUsed;
        public VelocityTracker mVelocity = VelocityTracker.obtain();

        public DragState(float x, float y) {
            mX = x;
            mY = y;
        }
    }

    /**
     * Steps the scroller once per animation frame until it stops, then ends the scroll.
     */
    private static class Fling implements NoCopySpan, Runnable {
        private final TextView mWidget;
        private final Spannable mBuffer;
        private final OverScroller mScroller;

        Fling(TextView widget, Spannable buffer) {
            mWidget = widget;
            mBuffer = buffer;
            mScroller = new OverScroller(widget.getContext());
        }

        @Override
        public void run() {
            // computeScrollOffset stays true while the scroller is moving, and each true frame
            // scrolls with clamping and posts itself again.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mWidget, mScroller.getCurrX(), mScroller.getCurrY());
                mWidget.postOnAnimation(this);
            } else {
                mBuffer.removeSpan(this);
                onScrollEnd(mWidget);
            }
        }
    }
}
