/*
 * Lays out a horizontal strip of tab views that share one width, clamped between a default and a
 * minimum so the tabs fit the strip width given to setMaxWidth. insertView puts a tab at the front
 * and, once the capacity (strip width divided by the minimum width) is reached, slides the last
 * tab out. addView appends at the end. removeView only starts a collapse animation and detaches
 * the child when it ends. Width changes go through mTabNewWidth, which computNewTabWidth and the
 * resize checks overwrite, and through animations that set each child's layout width frame by
 * frame. Selection lives in mSelectedTab; dispatchDraw paints that tab on top, it is reported to
 * an OnTabSelectionChanged listener, and removals and capacity changes read the current tab from
 * the shared MelsaVioTabManager.
 */
package com.melsavio.texteditor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.melsavio.texteditor.R;

import java.util.ArrayList;
import java.util.List;

public class MelsaVioTabWidget extends LinearLayout {

    /**
     * Index of the selected tab. setCurrentTab sets it to -1 when given an out-of-range index
     * while a tab is selected, and removeView resets it to 0.
     */
    private int mSelectedTab = 0;
    private static final long ANIMATION_DURATION = 250;
    /**
     * Gap after every tab except the last; dispatchDraw reapplies it while drawing, and the width
     * formula counts one gap fewer than tabs.
     */
    private int mTabRightMargin = 0;
    private int mTabDefaultWidth = 0;
    /**
     * Lower clamp for tab width; it stays 0 until setMaxWidth sets it to half the default width,
     * and it divides mMaxWidth to give the tab capacity.
     */
    private int mTabMinWidth = 0;
    private int mMaxWidth = 0;
    /**
     * Target width shared by all tabs; insertView, setMaxWidth and both resize checks store
     * computNewTabWidth results here, and the animations read it as their end value.
     */
    private int mTabNewWidth = 0;
    /**
     * Posted through updateTabWidth; with at least two tabs it recomputes the target width and
     * animates every tab to it when any tab differs.
     */
    private Runnable mTabWidthUpdater = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() < 2) {

            } else {
                if (needResizeTabsWidth()) {
                    doResizeAnimation();
                }
            }
        }
    };
    /**
     * Number of tabs that fit at the minimum width; values below 2, including the initial 0, turn
     * off the capacity checks in insertView and addView.
     */
    private int mMaxChildCount = 0;

    public MelsaVioTabWidget(Context context) {
        super(context);
        initTabWidget(context);
    }

    public MelsaVioTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabWidget(context);
    }

    /**
     * Acts only on a changed width. Example: width 1000 and default tab width 200 give a minimum
     * of 100 and a capacity of 10; with 12 tabs, tabs 10 and 11 are dropped at once, and all tabs
     * are then animated to the new width after 100 ms.
     */
    public void setMaxWidth(int width) {
        if (mMaxWidth != width) {
            mMaxWidth = width;
            mTabMinWidth = mTabDefaultWidth / 2;
            computeMaxChildCount();
            final int childCount = getChildCount();
            int maxCount = getMaxChildCount();
            if (childCount > 0) {
                if (maxCount > childCount) {
                    // With room for more tabs, the manager's addPedingShowView is called, then the
                    // manager's current tab is reselected and the listener notified.
                    MelsaVioTabManager.getInstance().addPedingShowView();
                    int index = MelsaVioTabManager.getInstance().getCurrentTab();
                    setCurrentTab(index, true);
                } else if (maxCount < childCount) {
                    // Tabs past the capacity are collected first and removed afterwards, so
                    // removals cannot shift indices still being read; super.removeView skips this
                    // class's animated removal.
                    List<View> temp = new ArrayList<View>();
                    for (int i = maxCount; i < childCount; i++) {
                        View v = getChildAt(i);
                        if (v != null) {
                            temp.add(v);
                        }
                    }
                    for (View v : temp) {
                        if (v != null) {
                            super.removeView(v);
                        }
                    }
                    int index = MelsaVioTabManager.getInstance().getCurrentTab();
                    setCurrentTab(index, true);
                }
                // Runs after either branch and also when the capacity is unchanged; the resize is
                // posted with a 100 ms delay, and a later updateTabWidth call replaces it.
                mTabNewWidth = computNewTabWidth(getChildCount());
                updateTabWidth(100);
            }

        }
    }

    public int getMaxChildCount() {
        return mMaxChildCount;
    }

    /**
     * Integer division, so a 1050-pixel strip with a 100-pixel minimum holds 10 tabs; a max width
     * of 0 or less keeps the previous capacity.
     */
    private void computeMaxChildCount() {
        if (mMaxWidth > 0) {
            mMaxChildCount = mMaxWidth / mTabMinWidth;
        }
    }

    private void initTabWidget(Context context) {
        // Default tab width and gap come from dimension resources in pixels; the minimum width is
        // set later, in setMaxWidth.
        mTabDefaultWidth = context.getResources().getDimensionPixelSize(R.dimen.tabstrip_item_width);
        mTabRightMargin = context.getResources().getDimensionPixelSize(R.dimen.tabstrip_item_margin);
        setFocusable(true);
    }

    public void setCurrentTabNoCallBack(final int index) {
        setCurrentTab(index, false);
    }

    /**
     * For a valid index, deselects the old tab (normal background), selects the new one (focus
     * background) and, when callback is true, reports the index. An out-of-range index such as -1
     * clears the selection to -1 and reports that index, but only if a tab was selected; otherwise
     * nothing changes and nothing fires.
     */
    public void setCurrentTab(final int index, boolean callback) {
        if (index >= 0 && index < getChildCount()) {

            if (mSelectedTab >= 0 && mSelectedTab < getChildCount()) {
                getChildAt(mSelectedTab).setSelected(false);
                getChildAt(mSelectedTab).setBackgroundResource(R.mipmap.tab_large_normal);
            }
            mSelectedTab = index;
            // Only when index 0 is selected is its left margin zeroed; other tabs keep their left
            // margins.
            if (mSelectedTab == 0) {
                LayoutParams lp = (LayoutParams) getChildAt(mSelectedTab).getLayoutParams();
                lp.leftMargin = 0;
                getChildAt(mSelectedTab).setLayoutParams(lp);
            }
            getChildAt(mSelectedTab).setSelected(true);
            getChildAt(mSelectedTab).setBackgroundResource(R.mipmap.tab_large_focus);
            if (callback && mSelectionChangedListener != null) {
                mSelectionChangedListener.onTabSelectionChanged(index);
            }
        } else {
            if (mSelectedTab >= 0 && mSelectedTab < getChildCount()) {
                getChildAt(mSelectedTab).setSelected(false);
                getChildAt(mSelectedTab).setBackgroundResource(R.mipmap.tab_large_normal);
                mSelectedTab = -1;
                if (callback && mSelectionChangedListener != null) {
                    mSelectionChangedListener.onTabSelectionChanged(index);
                }
            }
        }
    }


    /**
     * Puts the new tab at index 0. At capacity, the last tab is removed: while it slides out if
     * doAnima is set, otherwise at once. Below capacity, the other tabs are resized, animated or
     * at once, when the shared width changes. Example: capacity 10 with 10 tabs removes one; with
     * capacity 0 or 1 nothing is ever removed.
     */
    public void insertView(View child, boolean doAnima) {
        int childCount = getChildCount();
        boolean needRemove = false;
        // the tab strip is full, so the last tab has to go
        if (mMaxChildCount > childCount || mMaxChildCount < 2) {
        } else {
            needRemove = true;
        }
        super.addView(child, 0);
        // Width for the count that includes the new tab; needResizeTabsWidth2 overwrites it with
        // the width for the count left after a removal.
        mTabNewWidth = computNewTabWidth(getChildCount());
        child.setOnClickListener(mOnClickListener);
        boolean needReSize = needResizeTabsWidth2(needRemove);

        LayoutParams lp2 = (LayoutParams) child.getLayoutParams();
        // The new tab takes the target width now; with animation, SlideAnimation2 resets it to 0
        // and grows it back.
        lp2.width = mTabNewWidth;
        child.setLayoutParams(lp2);
        if (doAnima) {
            insertViewAnimation(child, needReSize && !needRemove, needRemove);
        } else {
            if (needRemove) {
                // The tab removed sits at the far end, opposite the one just inserted at index 0.
                super.removeViewAt(getChildCount() - 1);
            } else if (needReSize) {
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = mTabNewWidth;
                    v.setLayoutParams(lp);
                }
            }
        }
    }


    /**
     * Sets mTabNewWidth for the tab count that will remain (one fewer when the last tab is to go)
     * and reports whether it differs from the last tab's current width, which is taken as the
     * width all the others share.
     */
    private boolean needResizeTabsWidth2(boolean needRemove) {
        int childCount;
        if (needRemove) {
            childCount = getChildCount() - 1;
        } else {
            childCount = getChildCount();
        }
        int last = getChildCount() - 1;
        LayoutParams lp = (LayoutParams) (getChildAt(last).getLayoutParams());
        int oldWidth = lp.width;
        mTabNewWidth = computNewTabWidth(childCount);
        return mTabNewWidth != oldWidth;
    }

    /**
     * Animates only with at least two tabs, since SlideAnimation2 reads child 1; with a single tab
     * the width set in insertView stays.
     */
    private void insertViewAnimation(View viewAdded, boolean needReSize, boolean needRemoveLast) {
        if (getChildCount() >= 2) {
            SlideAnimation2 slideAnimation = new SlideAnimation2(
                    viewAdded, SlideAnimation.SLIDE_HORIZONTAL, 0, mTabNewWidth, needReSize, needRemoveLast);
            slideAnimation.setDuration(ANIMATION_DURATION);
            viewAdded.startAnimation(slideAnimation);
        }
    }

    /**
     * Appends a tab at the end unless it is already a child. At capacity (capacity at least 2 and
     * no larger than the count) the view only gets the current target width and is not added.
     */
    @Override
    public void addView(final View child) {

        if (indexOfChild(child) < 0) {
            int childCount = getChildCount();
            if (mMaxChildCount > childCount || mMaxChildCount < 2) {
            } else {
                LayoutParams lp2 = (LayoutParams) child.getLayoutParams();
                lp2.width = mTabNewWidth;
                child.setLayoutParams(lp2);
                return;
            }
            // The new tab starts at the last tab's width, or at the target width when the strip is
            // empty; with two or more tabs, SlideAnimation's constructor then resets it to 0.
            int vw = mTabNewWidth;
            if (childCount > 0) {
                final View v = getChildAt(childCount - 1);
                LayoutParams lpv = (LayoutParams) (v.getLayoutParams());
                vw = lpv.width;
            }

            LayoutParams lp = (LayoutParams) (child.getLayoutParams());
            if (lp != null) {
                lp.rightMargin = 0;
                child.setLayoutParams(lp);
            }
            child.setFocusable(true);
            child.setClickable(true);
            // super.addView supplies default layout params when the child has none, so lp2 below
            // is not null.
            super.addView(child);
            child.setOnClickListener(mOnClickListener);
            // Also recomputes mTabNewWidth for the new count, which viewAddingAnimation uses as
            // the end width of the slide.
            boolean needReSize = needResizeTabsWidth();

            LayoutParams lp2 = (LayoutParams) child.getLayoutParams();
            lp2.width = vw;
            child.setLayoutParams(lp2);
            viewAddingAnimation(child, needReSize);
        }

    }

    private void updateTabWidth(long delayMillis) {

        // Cancels any pending resize before posting, so several calls within the delay lead to one
        // resize, delayMillis after the last call.
        removeCallbacks(mTabWidthUpdater);
        postDelayed(mTabWidthUpdater, delayMillis);
    }

    /**
     * Animates every tab's width linearly from the last tab's current width to mTabNewWidth.
     * Example: a strip of 1000 with 10-pixel gaps goes from 192 to 158 when a sixth tab arrives.
     * Nothing runs when the last tab already has the target width.
     */
    private void doResizeAnimation() {
        final int childCount = getChildCount();
        final View lastV = getChildAt(childCount - 1);
        final int oldTabWidth = lastV.getLayoutParams().width;
        if (oldTabWidth != mTabNewWidth) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(oldTabWidth, mTabNewWidth);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(ANIMATION_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The loop indexes children by the count captured at the start, so the
                    // animation stops as soon as a tab is added or removed.
                    if (childCount != getChildCount()) {
                        animation.cancel();
                    } else {
                        int value = (int) animation.getAnimatedValue();
                        for (int i = 0; i <= childCount - 1; i++) {
                            View child = getChildAt(i);
                            LayoutParams lp = (LayoutParams) (child.getLayoutParams());
                            lp.width = value;
                            child.setLayoutParams(lp);
                        }
                    }
                }
            });
            valueAnimator.start();
        }

    }

    /**
     * Resizes the existing tabs first, reading the start width from the new tab, which still holds
     * the last tab's width. It then slides the new tab from 0 to the target width. With fewer than
     * two tabs no animation runs.
     */
    private void viewAddingAnimation(View viewAdded, boolean needReSize) {
        if (getChildCount() >= 2) {
            if (needReSize) {
                doResizeAnimation();
            }
            SlideAnimation slideAnimation = new SlideAnimation(
                    viewAdded, SlideAnimation.SLIDE_HORIZONTAL, 0, mTabNewWidth);
            slideAnimation.setDuration(ANIMATION_DURATION);
            viewAdded.startAnimation(slideAnimation);
        }
    }

    /**
     * Shrinks the tab from its current width to minus the gap width, then detaches it through the
     * superclass, which avoids re-entering the animated removeView override.
     */
    private void viewRemovingAnimation(final View viewToRemoved) {
        int fromValue = viewToRemoved.getLayoutParams().width;
        SlideAnimation slideAnimation = new SlideAnimation(
                viewToRemoved, SlideAnimation.SLIDE_HORIZONTAL, fromValue, -mTabRightMargin);
        slideAnimation.setDuration(ANIMATION_DURATION);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MelsaVioTabWidget.super.removeView(viewToRemoved);
                // When addPedingShowView returns false, the remaining tabs are resized after 300
                // ms; otherwise the manager's current tab is reselected and the listener notified.
                boolean res = MelsaVioTabManager.getInstance().addPedingShowView();
                if (!res) {
                    updateTabWidth(300);
                } else {
                    int index = MelsaVioTabManager.getInstance().getCurrentTab();
                    setCurrentTab(index, true);
                }
            }
        });
        viewToRemoved.startAnimation(slideAnimation);
    }

    /**
     * Fits n tabs and n-1 gaps into the strip: n*w + (n-1)*gap = max width gives w = (max + gap)/n
     * - gap, clamped to [minimum, default]. Example with max 1000, gap 10, default 200 and minimum
     * 100: 6 tabs give 1010/6 - 10 = 158; 3 tabs give 326, cut to 200; 12 tabs give 74, raised to
     * 100. Fewer than two tabs get the default width.
     */
    private int computNewTabWidth(int childCount) {

        int tabWidth = 0;
        if (childCount < 2) {
            tabWidth = mTabDefaultWidth;
        } else {

            int spaceLeftForTab = mMaxWidth;
            tabWidth = (spaceLeftForTab + mTabRightMargin) / childCount - mTabRightMargin;
            if (tabWidth > mTabDefaultWidth)
                tabWidth = mTabDefaultWidth;
            if (tabWidth < mTabMinWidth)
                tabWidth = mTabMinWidth;
        }
        return tabWidth;
    }

    /**
     * Sets mTabNewWidth as a side effect and returns true as soon as one tab's width differs from
     * it; with fewer than two tabs it sets the default width and returns false.
     */
    private boolean needResizeTabsWidth() {

        boolean needResize = false;
        int childCount = getChildCount();
        if (childCount < 2) {
            mTabNewWidth = mTabDefaultWidth;
            return needResize;
        }
        mTabNewWidth = computNewTabWidth(childCount);
        for (int i = 0; i < childCount; i++) {
            final LayoutParams lp = (LayoutParams) (getChildAt(i).getLayoutParams());
            int oldWidth = lp.width;
            if (oldWidth != mTabNewWidth) {
                return true;
            }
        }
        return needResize;
    }


    /**
     * Moves the target view's layout width (or height for SLIDE_VERTICAL) linearly from fromValue
     * to toValue; the constructor applies fromValue at once, so the view starts there before the
     * first frame.
     */
    private class SlideAnimation extends Animation {
        public static final int SLIDE_HORIZONTAL = 1;
        public static final int SLIDE_VERTICAL = 2;
        private View mTargetView;
        private int mSlideType;

        private int mFromValue;
        private int mToValue;

        public SlideAnimation(View targetView, int slideType,
                              int fromValue, int toValue) {
            mTargetView = targetView;

            mSlideType = slideType;
            mFromValue = fromValue;
            mToValue = toValue;

            final ViewGroup.LayoutParams layoutParams =
                    mTargetView.getLayoutParams();
            if (layoutParams != null) {
                if (mSlideType == SLIDE_HORIZONTAL) {
                    layoutParams.width = mFromValue;
                } else if (mSlideType == SLIDE_VERTICAL) {
                    layoutParams.height = mFromValue;
                }
                mTargetView.setLayoutParams(layoutParams);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final ViewGroup.LayoutParams layoutParams =
                    mTargetView.getLayoutParams();
            if (layoutParams != null) {
                if (mSlideType == SLIDE_HORIZONTAL) {
                    // Example: from 0 to 158 at interpolated time 0.5 gives 79; the int cast
                    // truncates toward zero.
                    layoutParams.width =
                            (int) ((mToValue - mFromValue) * interpolatedTime + mFromValue);
                } else if (mSlideType == SLIDE_VERTICAL) {
                    layoutParams.height =
                            (int) ((mToValue - mFromValue) * interpolatedTime + mFromValue);
                }
                mTargetView.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Grows the tab inserted at index 0 from fromValue to toValue. In the same frames it either
     * shrinks the last tab by the same amount (removal case) or moves tabs 1 onward from tab 1's
     * width to toValue (resize case). The tab to remove is the last child at construction, and it
     * is detached when the animation ends.
     */
    private class SlideAnimation2 extends Animation {
        private View mTargetView;
        private View mNeedRemoveView;
        private int mFromValue;
        private int mToValue;

        private boolean mNeedResize;
        private boolean mNeedReMove;
        private int mResizeFrom;
        private int mResizeTo;
        private Animation.AnimationListener mListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mNeedReMove) {
                    // Goes through the superclass so the animated removeView override is skipped.
                    MelsaVioTabWidget.super.removeView(mNeedRemoveView);
                }
            }
        };

        public SlideAnimation2(View targetView, int slideType,
                               int fromValue, int toValue, boolean needResize, boolean needReMove) {
            mNeedResize = needResize;
            mNeedReMove = needReMove;
            mTargetView = targetView;
            mFromValue = fromValue;
            mToValue = toValue;

            final ViewGroup.LayoutParams layoutParams =
                    mTargetView.getLayoutParams();
            if (layoutParams != null) {

                layoutParams.width = mFromValue;

                mTargetView.setLayoutParams(layoutParams);
                setAnimationListener(mListener);

                // Start widths and the view to remove are captured after the new tab is added, so
                // child 1 is the previous first tab; this needs at least two children, which
                // insertViewAnimation checks.
                int count = getChildCount();
                View v1 = getChildAt(1);

                ViewGroup.LayoutParams lp1 = v1.getLayoutParams();
                mResizeFrom = lp1.width;
                mResizeTo = toValue;

                mNeedRemoveView = getChildAt(count - 1);

            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            final ViewGroup.LayoutParams layoutParams =
                    mTargetView.getLayoutParams();
            if (layoutParams != null) {
                float delt = (mToValue - mFromValue) * interpolatedTime;
                layoutParams.width =
                        (int) (mFromValue + delt);

                mTargetView.setLayoutParams(layoutParams);
                if (mNeedReMove) {
                    ViewGroup.LayoutParams lp = mNeedRemoveView.getLayoutParams();
                    if (lp != null) {
                        // The leaving tab shrinks by the amount the new one grows; e.g. growing 0
                        // to 158 with tab 1 at 158, at time 0.5 both are 79 wide.
                        lp.width = (int) (mResizeFrom - delt);
                        mNeedRemoveView.setLayoutParams(lp);
                    }

                } else if (mNeedResize) {
                    int count = getChildCount();
                    if (count > 1) {
                        // All tabs after the new one move together from tab 1's start width; e.g.
                        // 192 to 158 gives 175 at time 0.5.
                        float perDelt = (mResizeFrom - mResizeTo) * interpolatedTime;
                        for (int i = 1; i < count; i++) {
                            View v = getChildAt(i);
                            ViewGroup.LayoutParams lp = v.getLayoutParams();
                            lp.width = (int) (mResizeFrom - perDelt);
                            v.setLayoutParams(lp);
                        }
                    }
                }
            }
        }

    }


    /**
     * Receives the index passed to setCurrentTab with callback true, which may be out of range
     * when the selection was cleared.
     */
    public interface OnTabSelectionChanged {

        public void onTabSelectionChanged(int tabIndex);
    }


    private OnTabSelectionChanged mSelectionChangedListener;

    void setTabSelectionListener(OnTabSelectionChanged listener) {

        mSelectionChangedListener = listener;
    }

    /**
     * Also rewrites margins and selection state while drawing. Each tab except the last gets the
     * gap as its right margin and the last gets none. Every unselected tab is forced to the normal
     * background, so selection states set elsewhere hold only for mSelectedTab.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int count = getChildCount();

        long drawingTime = getDrawingTime();

//		按照逆向顺序绘制所有子View，因为默认是先添加的view在下面，我们要实现的效果是选中的的
//		tab在最上面，让选中的tab到select的时候再做绘制就可以保证在最上面
        for (int i = count - 1; i >= 0; i--) {
            if (i != mSelectedTab) {
                View childView = getChildAt(i);
                LayoutParams lp = (LayoutParams) (childView.getLayoutParams());
                if (lp != null) {
                    if (i != count - 1) {
                        lp.rightMargin = mTabRightMargin;
                    } else {
                        lp.rightMargin = 0;
                    }
                    childView.setLayoutParams(lp);
                }
                childView.setSelected(false);
                childView.setBackgroundResource(R.mipmap.tab_large_normal);
                // Among unselected tabs, lower indices are drawn later and overlap higher ones.
                drawChild(canvas, childView, drawingTime);
            } else {
                View childView = getChildAt(mSelectedTab);
                LayoutParams lp = (LayoutParams) (childView.getLayoutParams());
                if (mSelectedTab == count - 1) {
                    lp.rightMargin = 0;
                } else {
                    lp.rightMargin = mTabRightMargin;
                }
                childView.setLayoutParams(lp);
            }
        }

        // When mSelectedTab is -1 or past the end, every tab was already drawn in the loop and
        // nothing is drawn here.
        if (mSelectedTab >= 0 && mSelectedTab < count) {
            View childView = getChildAt(mSelectedTab);
            if (null != childView) {
                if (mSelectedTab == count - 1) {
                    LayoutParams lp = (LayoutParams) (childView.getLayoutParams());
                    if (lp != null) {
                        lp.rightMargin = 0;
                        childView.setLayoutParams(lp);
                    }
                }
                childView.setSelected(true);
                childView.setBackgroundResource(R.mipmap.tab_large_focus);
                drawChild(canvas, childView, drawingTime);
            }
        }
    }

    /**
     * Selects the clicked tab and notifies the listener; a view no longer in the strip gives index
     * -1 and is ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int index = indexOfChild(v);
            if (index >= 0) {
                setCurrentTab(index,true);

            }

        }
    };

    /**
     * Resets the selection to 0 and only starts the collapse; the view stays a child, counted by
     * getChildCount, until the animation ends.
     */
    @Override
    public void removeView(View view) {
        mSelectedTab = 0;
        int count = getChildCount();
        if (count > 0) {
            View v = getChildAt(count - 1);
            LayoutParams lp = (LayoutParams) (v.getLayoutParams());
            if (lp != null) {
                lp.rightMargin = 0;
                v.setLayoutParams(lp);
            }
        }
        viewRemovingAnimation(view);
    }
}
