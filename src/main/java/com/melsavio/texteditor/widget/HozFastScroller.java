/*
 * Draws and drives a horizontal scroll thumb along the bottom edge of the editor. onScroll maps
 * the editor's horizontal offset to a thumb x position, and draw paints it shifted by the editor's
 * scroll so it stays at a fixed place on screen. A touch on the thumb starts a drag whose moves
 * scroll the text in proportion. The state switches between idle, visible and dragging; dragging
 * shows the full-height thumb and stops onScroll from moving it.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melsavio.texteditor.R;

/**
 * 横向快速滚动控件
 */
public class HozFastScroller {

    private static final String TAG = "HFS";

    private static final int STATE_NONE = 0;

    private static final int STATE_VISIBLE = 2;

    private static final int STATE_DRAGGING = 3;

    private static final int MIN_PAGES = 1;

    private Drawable mThumbDrawable;
    private int mThumbH;
    private int mThumbW;
    /**
     * Left edge of the thumb in view coordinates, from 0 to the view width minus mThumbW.
     */
    private int mThumbX;

    private int mState;

    /**
     * Last horizontal offset seen, used to detect when the offset changes.
     */
    private int mVisibleItem;

    private MelsaVioEditText mEditorText;

    private int mTotalWidth;

    private boolean mLongList;

    /**
     * Set when a drawable is installed; the first onScroll with scrollable content reapplies the
     * bounds and clears it.
     */
    private boolean mChangedBounds;

    public HozFastScroller(Context context, MelsaVioEditText edit) {
        mEditorText = edit;
        init(context);
    }

    private void init(Context context) {
        useThumbDrawable(context, context.getResources().getDrawable(
                R.mipmap.dragbar_dark));
        mState = STATE_VISIBLE;
        // Bounds use the editor's current height; onSizeChanged reapplies them when the size
        // changes.
        resetThumbPos(false);
    }

    private void useThumbDrawable(Context context, Drawable drawable) {
        mThumbDrawable = drawable;
        mThumbH = context.getResources().getDimensionPixelSize(
                R.dimen.hzfastscroll_thumb_height);
        mThumbW = context.getResources().getDimensionPixelSize(
                R.dimen.hzfastscroll_thumb_width);
        mChangedBounds = true;
    }

    /**
     * 开始拖动滚动条
     * 控制滚动条高度
     */
    private void resetThumbPos(boolean dragging) {
        // The thumb is anchored to the bottom edge.
        int viewHeight = mEditorText.getHeight();
        // A drag shows the full thumb height; otherwise only a third is shown, e.g. 10 px of a 30
        // px thumb.
        if (dragging) {// 调整所画矩形的大小和位置
            mThumbDrawable.setBounds(0, viewHeight - mThumbH, mThumbW, viewHeight);
        } else {
            mThumbDrawable.setBounds(0, viewHeight - mThumbH / 3, mThumbW, viewHeight);
        }
    }

    /**
     * 设置当前的显示状态
     *
     * @param state
     */
    public void setState(int state) {
        // Idle and visible both show the short thumb; dragging keeps whatever bounds the caller
        // set.
        switch (state) {
            case STATE_NONE:
                resetThumbPos(false);
                break;
            case STATE_VISIBLE:
                resetThumbPos(false);
                break;
            case STATE_DRAGGING:
            default:
                break;
        }
        mState = state;
    }

    /**
     * 设置状态为隐藏
     */
    void stop() {
        setState(STATE_NONE);
    }

    public void draw(Canvas canvas) {
        int y = mEditorText.getScrollY();
        int tx = mThumbX + mEditorText.getScrollX();
        // Shifting by the editor's scroll keeps the thumb fixed on screen; the reverse translate
        // restores the canvas for later drawing.
        canvas.translate(tx, y);
        mThumbDrawable.draw(canvas);
        canvas.translate(-tx, -y);
    }

    void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mThumbDrawable != null) {
            mThumbDrawable.setBounds(0, h - mThumbH / 3, mThumbW, h);
        }
    }

    void onScroll(TextView v, int horizOffset, int visibleWidth, int totalWidth) {
        if (mTotalWidth != totalWidth) {
            if (visibleWidth > 0) {
                mTotalWidth = totalWidth;
                // True once the content is at least one visible width wide, e.g. 1000 / 800 gives
                // 1.
                mLongList = mTotalWidth / visibleWidth < MIN_PAGES ? false
                        : true;
            }
        }
        // don't auto-scroll if system scrolling or initialization thumb
        // state is dragging
        if (totalWidth - visibleWidth > 0
                && mState != STATE_DRAGGING) {
            // Offset is scaled to the free track; for a 1000 px view, 100 px thumb, 3000 total and
            // 1000 visible, offset 1000 gives 900 * 1000 / 2000 = 450. The long cast keeps the
            // product from overflowing int.
            mThumbX = (int) ((long) (mEditorText.getWidth() - mThumbW)
                    * horizOffset / (totalWidth - visibleWidth));
            if (mChangedBounds) {
                resetThumbPos(false);
                mChangedBounds = false;
            }
        }
        if (horizOffset != mVisibleItem) {
            mVisibleItem = horizOffset;
            if (mState != STATE_DRAGGING) {
                setState(STATE_VISIBLE);
            }
        }
    }

    private void scrollTo(float position) {
        // position, from 0 to 1, is scaled by getmRight(), and the vertical scroll is kept.
        int selPos = (int) (mEditorText.getmRight() * position);
        int top = mEditorText.getScrollY();
        mEditorText.scrollTo(selPos, top);
    }

    /**
     * 取消滚动
     */
    private void cancelFling() {
        // Cancel the fling
        MotionEvent cancelFling = MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // A zero-time cancel event sent to the editor stops any fling before the drag starts.
        mEditorText.onTouchEvent(cancelFling);
        cancelFling.recycle();
    }

    /**
     * 滚动控件是否拦截触摸事件
     *
     * @param ev
     * @return
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any state above STATE_NONE counts as visible.
        if (mState > STATE_NONE) {//滚动条可见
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

    /**
     * 点x，y是否在显示方块上
     *
     * @param x 触摸点的x坐标
     * @param y 触摸点的y坐标
     * @return
     */
    boolean isPointInside(float x, float y) {
        // The hit test uses the full thumb height even while the short thumb is drawn, so the
        // strip above it also starts a drag.
        return x >= mThumbX
                && x <= mThumbX + mThumbW
                && y > mEditorText.getHeight() - mThumbH;
    }

    /**
     * 滚动控件是否拦截触摸事件
     * 设置滚动控件的状态（开始拖动，正在拖动，静止显示）
     *
     * @param event
     * @return
     */
    boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isPointInside(event.getX(), event.getY())) {
                setState(STATE_DRAGGING);
                resetThumbPos(true);
                cancelFling();
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (mState == STATE_DRAGGING) {
                setState(STATE_VISIBLE);
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mState == STATE_DRAGGING) {
                final int viewWidth = mEditorText.getWidth();
                // The thumb is centred on the finger and clamped; with a 1000 px view and 100 px
                // thumb, x 980 becomes 930, then 900.
                int x = (int) event.getX() - (mThumbW / 2);
                if (x < 0) {
                    x = 0;
                } else if (x + mThumbW > viewWidth) {
                    x = viewWidth - mThumbW;
                }
                // Moves under 2 px are ignored so tiny jitters do not scroll.
                if (Math.abs(mThumbX - x) < 2) {
                    return true;
                }
                mThumbX = x;
                // 0 at the left end of the track, 1 at the right.
                float position = (float) mThumbX / (viewWidth - mThumbW);
                scrollTo(position);
            }
        }
        // Other events return false so the editor handles them itself.
        return false;
    }

}
