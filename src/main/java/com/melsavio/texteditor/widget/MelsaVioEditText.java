/*
 * Shows a large text file as a sliding window of consecutive blocks: mList holds every block of
 * the file, mShownList holds the blocks currently in the Editable, and each shown block's bounds
 * are tracked by zero-length start and end spans. Cursor moves, page moves, scrolls and jumps call
 * testLoad or checkAndLoad. These add the next or previous block, either at once or through
 * delayed messages on a main-looper handler, and trim a block from the far end once more than
 * three are shown and the cursor is at least three pages away from it. Every programmatic insert
 * or delete is preceded by mUndoHandler.askIgnore(). The gutter numbers paragraphs (newline-ended
 * lines), offset by the lines of the unshown blocks before the window. initHelper must run before
 * loading, searching or saving, because it creates the undo, search, file-description, reader and
 * writer helpers and aliases mList to the file description's list.
 */
package com.melsavio.texteditor.widget;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.helper.SPHelper;
import com.melsavio.texteditor.helper.Search;
import com.melsavio.texteditor.util.ProxySdcardFile;
import com.melsavio.texteditor.view.CommonDlg;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class MelsaVioEditText extends EditText {
    /**
     * True means lines wrap to the view width; false turns on horizontal scrolling and lets
     * computeRight enable the horizontal fast scroller.
     */
    private boolean isAutoReSize = true;

    private boolean mShowLineNumber = false;
    /**
     * Pixel gap read from a dimension resource and added to the gutter width whenever line numbers
     * are shown.
     */
    private int mLineNumberPaddingLeft = 0;
    private int mBlackColor;
    private int mGreyColor;
    /**
     * Created in initHelper; carries the file name, charset, line-break mode, read-only and
     * changed flags, and the full block list that mList aliases.
     */
    private FileDes mFileDes = null;
    /**
     * Number of lines that fit in one visible height; filled lazily only while it is zero or less,
     * so once set it keeps that value.
     */
    private int mOnePageToatalLines = 0;
    /**
     * Refreshed from getTopLine on every draw; computeRight uses it to pick which lines to
     * measure.
     */
    private int mCurrentTopLineNu = 0;
    /**
     * Gutter width in pixels already added to the left padding; updateLineNumberWidth shifts the
     * padding by the difference when this changes.
     */
    private int mLineNumberWidth = 0;
    /**
     * Sum of the line counts of every block before the first shown block, so the gutter continues
     * the file-wide numbering.
     */
    private int mLineNumStart = 0;
    /**
     * mLineNumStart plus the line counts of the shown blocks; the largest number the gutter may
     * need, used to size it.
     */
    private int mCurrentTotalNumber =  0;

    private FastScroller mFastScroller;
    private HozFastScroller mHozFastScroller;
    /**
     * Right edge of the content in pixels: in wrap mode, the width minus the right padding;
     * otherwise, the widest visible line. Used as the horizontal extent for the horizontal
     * scroller and for cursor clamping.
     */
    private int mRight = 0;

    public SmartFileReader mReader;
    private SearchHelper mSearchHelper;
    public FileSaveHelper mWriter;
    public TextEditorMainActivity mActivity;
    public UndoHandler mUndoHandler;
    private CommonDlg mAskPermissionDlg;

    //当一次显示不完所有的块时，需要顺序记录块的列
    private ArrayList<FileBlock> mList = new ArrayList<FileBlock>();
    //当前显示的所有块
    private ArrayList<FileBlock> mShownList = new ArrayList<FileBlock>();
    /**
     * Layout line holding the selection end, written by computeCurrentLine and read by the load
     * and trim checks.
     */
    private int mCurrentLine = 0;
    private static final String TAG = "EditText";
    private static final boolean DEBUG = false;

    /**
     * Message codes handled by MyHandler: load the next or previous block, retry the first load,
     * move the cursor to arg1, and dismiss the progress dialog.
     */
    private static final int MSG_APPEND_END = 1;
    private static final int MSG_APPEND_BEGINNING = 2;
    private static final int MSG_WAITTING_FOR_LOAD = 3;
    private static final int MSG_MOVE_CURSOR = 4;
    private static final int MSG_HIDE_PEOGRESS = 5;
    /**
     * Static, so one lock is shared by every instance; it serializes the methods that insert or
     * remove blocks in the Editable.
     */
    private static final Object mLock = new Object();
    /**
     * Bound to the main looper, so queued loads, cursor moves and dismissals run on the UI thread;
     * the weak reference makes a late message do nothing once the view has been collected.
     */
    private final MyHandler mHandler = new MyHandler(new WeakReference<MelsaVioEditText>(this), Looper.getMainLooper());
    private ProgressDialog mProgressDlg;
    private MelsaVioTabstripItem mTabTop;
    /**
     * Last selection start sent to the activity, so repeated callbacks with the same start send
     * nothing.
     */
    private int mSelectionStart;

    public MelsaVioEditText(Context context) {
        super(context);
        init(context);
    }

    public MelsaVioEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MelsaVioEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MelsaVioEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Static nested class, so it holds the view only through the weak reference.
     */
    private static final class MyHandler extends Handler {
        private final WeakReference<MelsaVioEditText> mOutRef;

        private MyHandler(WeakReference<MelsaVioEditText> outRef, Looper l) {
            super(l);
            mOutRef = outRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the view has been collected; the message is then dropped.
            MelsaVioEditText editText = mOutRef.get();
            if (editText != null) {
                switch (msg.what) {
                    case MSG_APPEND_END:
                        // Passes false, so queued loads never show the progress dialog.
                        editText.appendToEnd(false);
                        break;
                    case MSG_APPEND_BEGINNING:
                        editText.appendToBeginning(false);
                        break;
                    case MSG_WAITTING_FOR_LOAD:
                        // Clears duplicate queued retries before trying again; handleonShow posts
                        // a fresh one if the blocks are still not ready.
                        this.removeMessages(MSG_WAITTING_FOR_LOAD);
                        editText.handleonShow();
                        break;
                    case MSG_MOVE_CURSOR:
                        editText.setSelection(msg.arg1);
                        editText.requestFocus();
                        break;
                    case MSG_HIDE_PEOGRESS:
                        if (editText.mProgressDlg != null) {
                            editText.mProgressDlg.dismiss();
                        }
                        break;
                }

            }
        }
    }

    /**
     * Shared by all constructors: it sets the gutter padding, colours, fast scroller, editable
     * factory and movement method, and restores the saved text size.
     */
    private void init(Context context) {
        mLineNumberPaddingLeft = context.getResources().getDimensionPixelSize(R.dimen.edit_text_line_number_left_padding);
        setFastScrollEnabled(true);
        setEditableFactory(EditableFactory.getInstance());
        setMovementMethod(MelsaVioMovementMethod.getInstance());
        mBlackColor = context.getResources().getColor(R.color.text_black);
        mGreyColor = context.getResources().getColor(R.color.text_grey);
        ARHelper.checkPackageValidaty(context);
        // A -1 default means no size was ever saved.
        float size = SPHelper.getInstance(context).getFloat("CZ_Text_size", -1);
        //如果是大于0说明之前设置过Text的字体.否则就用系统默认的字体
        if (size > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } else {
            // Feeds the current pixel size back through the overridden setTextSize, so it is
            // clamped and stored like any other size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        }
    }

    /**
     * Call once per tab before any text is loaded. The undo handler is created and registered as a
     * text watcher first, because the search helper is built with it and every later edit must
     * reach it.
     */
    public void initHelper(String fileFullPath, MelsaVioTabstripItem tabTop, InerTab tab) {
        mTabTop = tabTop;
        mUndoHandler = new UndoHandler(this, mTabTop);
        addTextChangedListener(mUndoHandler);
        mSearchHelper = new SearchHelper(getContext(), this, mUndoHandler);
        mFileDes = new FileDes(getContext(), this, fileFullPath, tabTop);
        mReader = new SmartFileReader(this, tab);
        mWriter = new FileSaveHelper(getContext(), this, tabTop);
        // mList now points to the same list object as the file description, so blocks that the
        // reader adds there are visible here.
        mList = mFileDes.mList;
    }

    public FileDes getFileDes() {
        return mFileDes;
    }

    public void setActivity(TextEditorMainActivity activity) {
        mActivity = activity;
    }


    public UndoHandler getUndoHandler() {
        return mUndoHandler;
    }

    public SmartFileReader getFileReader() {
        return mReader;
    }

    /**
     * 保存最后一次打开的文件.方便后期的恢复
     */
    public void saveLastFile() {
        // Needs setActivity to have been called first.
        mActivity.saveLastFile();
    }

    @Override
    protected boolean getDefaultEditable() {
        // Reporting editable by default makes the framework keep an Editable text buffer, which
        // all block insertion and span handling below relies on.
        return true;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return MelsaVioMovementMethod.getInstance();
    }

    @Override
    public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class name to accessibility services instead of the framework's EditText
        // name.
        event.setClassName(MelsaVioEditText.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MelsaVioEditText.class.getName());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The gutter is painted before the text and the scrollers after it, so the scrollers end
        // up on top.
        drawLineNumber(canvas);
        super.onDraw(canvas);
        if (mFastScroller != null) {
            mFastScroller.draw(canvas);
        }
        if (mHozFastScroller != null) {
            mHozFastScroller.draw(canvas);
        }
    }


    /**
     * Places the cursor at the start of the line getTopLine reports, collapsing any selection.
     */
    public void moveCursorToTopLine() {
        int line = getTopLine();
        int start = getLayout().getLineStart(line);
        Selection.setSelection(getText(), start);
    }

    public void moveCursorToBottomLine() {
        int line = getBottomLine();
        int start = getLayout().getLineStart(line);
        Selection.setSelection(getText(), start);
    }

    @Override
    public boolean moveCursorToVisibleOffset() {
        return true;
    }

    /**
     * If the selection end lies on a line outside the visible band, the closest line one
     * line-height inside the band is chosen; the offset is then clamped to that line's visible
     * horizontal range. For example, with scrollY 400 and a cursor line spanning 100 to 130, the
     * new line is the one at y 430. If the cursor moved, loading is judged by cursor direction;
     * otherwise it is judged by scroll position. Returns false when nothing moved.
     */
    public boolean moveCursorToVisibleOffset2() {
        if (getLayout() == null) {
            return true;
        }
        int start = getSelectionEnd();
        int line = getLayout().getLineForOffset(start);
        final int oldLine = line;

        // If the cursor line is outside the visible area, pick a line inside it
        final int top = getLayout().getLineTop(line);
        final int bottom = getLayout().getLineTop(line + 1);
        int vspace = getBottom() - getTop() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        // No margin: the visible band is exactly scrollY to scrollY plus the visible height.
        int vslack = 0;
        int vs = getScrollY();
        if (top < vs + vslack) {
            line = getLayout().getLineForVertical(vs + vslack + (bottom - top));
        } else if (bottom > vspace + vs - vslack) {
            line = getLayout().getLineForVertical(vspace + vs - vslack - (bottom - top));
        }

        // Measured against mRight rather than the view's right edge, so in no-wrap mode the range
        // follows the widest visible line.
        int hspace = mRight - getLeft() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int hs = getScrollX();
        int nleft = getLayout().getOffsetForHorizontal(line, hs);
        int nright = getLayout().getOffsetForHorizontal(line, hs + hspace);
        // Clamp the offset to the visible horizontal range of that line
        if (start < nleft) {
            start = nleft;
        } else if (start > nright) {
            start = nright;
        }
        if (start != getSelectionEnd()) {
            Selection.setSelection(getText(), start);
            // Direction is down when the new line is at or below the old one.
            checkAndLoad(line >= oldLine);
            return true;
        }
        checkAndLoad();
        // Nothing actually changed
        return false;
    }


    /**
     * drawLineNumber calls this on every frame, so the scroller is created or stopped according to
     * whether the text fills a page.
     */
    public void setFastScrollEnabled(boolean enabled) {
        if (enabled) {
            if (mFastScroller == null) {
                mFastScroller = new FastScroller(getContext(), this);
            }
        } else {
            if (mFastScroller != null) {
                mFastScroller.stop();
                mFastScroller = null;
            }
        }
    }

    /**
     * Toggled by setAutoResize and computeRight; disabling stops the scroller and drops it.
     */
    public void setHozFastScrollerEnable(boolean enable) {
        if (enable) {
            if (mHozFastScroller == null) {
                mHozFastScroller = new HozFastScroller(getContext(), this);
            }
        } else {
            if (mHozFastScroller != null) {
                mHozFastScroller.stop();
                mHozFastScroller = null;
            }
        }
    }


    /**
     * Integer division of scrollY minus the top padding by the line height, plus one, floored at
     * 0. For example, with padding 10 and line height 40, scrollY 400 gives 390/40 + 1 = 10, and
     * scrollY 0 gives 0 + 1 = 1, since Java truncates -10/40 to 0.
     */
    public int getTopLine() {
        int scroll = getScrollY();
        int lineheight = getLineHeight();
        int top = getPaddingTop();
        int line = (scroll - top) / lineheight + 1;
        if (line <= 0) {
            line = 0;
        }
        return line;
    }

    /**
     * Same rounding as getTopLine, but measured from the bottom of the visible area and clamped to
     * the last layout line. For example, scrollY 0, height 800 and line height 40 give 21, or 14
     * when only 15 lines exist.
     */
    public int getBottomLine() {
        int visibleHeight = getVisibleHeight();
        int lineheight = getLineHeight();

        int bottomIndex = (getScrollY() + visibleHeight) / lineheight + 1;
        int count = getLineCount();
        if (bottomIndex >= count) {
            bottomIndex = count - 1;
        }
        return bottomIndex;
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        final int metaState = event.getMetaState();
        // The mask drops Ctrl from the check, so this matches when Ctrl is the only modifier or no
        // modifier is held.
        if (KeyEvent.metaStateHasNoModifiers(metaState & ~KeyEvent.META_CTRL_MASK)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_V:
                case KeyEvent.KEYCODE_X:
                    // Ctrl+A, C, V and X are consumed here without action, so the framework's
                    // shortcut clipboard handling never runs for them.
                    return true;
            }
        }
        return super.onKeyShortcut(keyCode, event);
    }


    /**
     * The vertical scroller gets the event first, then the horizontal one. Any event a scroller
     * intercepts or consumes cancels a running fling and is kept from the EditText; only unclaimed
     * events reach super.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (mFastScroller != null) {
            if (mFastScroller.onInterceptTouchEvent(event)) {
                MovementMethod movementMethod = getMovementMethod();
                if (movementMethod instanceof MelsaVioMovementMethod) {
                    ((MelsaVioMovementMethod) movementMethod).cancelFling(MelsaVioEditText.this,
                            getEditableText());
                }
                return true;
            }

            if (mFastScroller.onTouchEvent(event)) {
                MovementMethod movementMethod = getMovementMethod();
                if (movementMethod instanceof MelsaVioMovementMethod) {
                    ((MelsaVioMovementMethod) movementMethod).cancelFling(MelsaVioEditText.this,
                            getEditableText());
                }
                return true;
            }
        }

        if (mHozFastScroller != null) {
            if (mHozFastScroller.onInterceptTouchEvent(event)) {
                MovementMethod movementMethod = getMovementMethod();
                if (movementMethod instanceof MelsaVioMovementMethod) {
                    ((MelsaVioMovementMethod) movementMethod).cancelFling(MelsaVioEditText.this,
                            getEditableText());
                }
                return true;
            }

            if (mHozFastScroller.onTouchEvent(event)) {
                MovementMethod movementMethod = getMovementMethod();
                if (movementMethod instanceof MelsaVioMovementMethod) {
                    ((MelsaVioMovementMethod) movementMethod).cancelFling(MelsaVioEditText.this,
                            getEditableText());
                }
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Recomputes the content's right edge before the scrollers adjust to the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        computeRight();

        if (mFastScroller != null) {
            mFastScroller.onSizeChanged(w, h, oldw, oldh);
        }

        if (mHozFastScroller != null) {
            mHozFastScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        if (mFastScroller != null && getLayout() != null) {
            // The vertical scroller gets the offset, the visible height and the full layout
            // height.
            mFastScroller.onScroll(this, vert,
                    getVisibleHeight(), getLayout().getHeight());
        }

        if (mHozFastScroller != null && getLayout() != null) {
            // The horizontal scroller uses mRight as the total width, which in no-wrap mode is the
            // widest visible line.
            mHozFastScroller.onScroll(this, horiz,
                    getVisibleWidth(), mRight);
        }
        // Recomputed after every scroll, because the lines in view, and so the widest line, may
        // have changed.
        computeRight();
    }

    @Override
    public void setTextSize(float size) {
        // In the framework this float-only overload forwards with sp units to setTextSize(int,
        // float), so the clamping override below also applies here.
        super.setTextSize(size);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Every context-menu action goes through the block-aware handler.
        return onTextContextMenuItemMy(id);
    }

    public boolean onTextContextMenuItemMy(int id) {
        return onTextContextMenuItemMy(id, false);
    }

    /**
     * Wraps the framework handler for whole-file copy and cut, and for paste. Any exception falls
     * back to the default action. Afterwards, block spans and gutter numbers are recomputed,
     * because a cut or paste moves text between the spans.
     */
    public boolean onTextContextMenuItemMy(int id, boolean keepSelect) {
        boolean res = false;
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            boolean isHandled = false;
            // Taken before the action runs, since cut and paste change the selection.
            boolean isSelectAll = isSelectAll();

            switch (id) {
                case android.R.id.selectAll:
                    res = super.onTextContextMenuItem(id);
                    break;
                case android.R.id.cut:
                    // The default cut is enough unless everything shown is selected while some
                    // blocks are not loaded.
                    if (!isSelectAll || mList.size() <= mShownList.size()) {
                        res = super.onTextContextMenuItem(id);
                    } else {
                        //当，且当选择全部文字并且文字没有全部显示时，手动复制出来
                        String text = mUndoHandler.putCutAllChange();
                        mUndoHandler.askIgnore();
                        super.onTextContextMenuItem(id);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
                        res = true;
                    }
                    break;
                case android.R.id.copy:
                    // Saved here and restored after the copy, so the selection stays as it was
                    // whatever the framework copy did to it.
                    int start = getSelectionStart();
                    int end = getSelectionEnd();
                    if (!isSelectAll || mList.size() <= mShownList.size()) {
                        res = super.onTextContextMenuItem(id);
                    } else {
                        // Joins getRealText of every block in file order. With three blocks and
                        // only the middle one shown, the clipboard still gets all three.
                        StringBuilder text = new StringBuilder();
                        Iterator<FileBlock> iter = mList.iterator();
                        while (iter.hasNext()) {
                            FileBlock fb = iter.next();
                            CharSequence realtext = fb.getRealText(getText());
                            text.append(realtext);
                        }
                        super.onTextContextMenuItem(id);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
                        res = true;
                    }
                    try {
                        setSelection(start, end);
                    } catch (Exception e) {

                    }
                    Toast.makeText(getContext(), R.string.copy_toast, Toast.LENGTH_SHORT).show();
                    break;
                case android.R.id.paste:
                    // Each clip item is turned into plain text and put on the clipboard briefly,
                    // so the default paste inserts text only; the original clip is restored
                    // afterwards.
                    if (clip != null) {
                        List<ClipData.Item> tmp = new ArrayList<ClipData.Item>();
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            CharSequence paste = clip.getItemAt(i).coerceToText(getContext());
                            tmp.add(new ClipData.Item(paste.toString()));
                        }
                        if (tmp.size() > 0) {
                            // A ClipData needs one item to be built; the remaining items are added
                            // one by one in the same order.
                            ClipData tmpData = new ClipData(clip.getDescription(), tmp.get(0));
                            for (int i = 1; i < tmp.size(); i++)
                                tmpData.addItem(tmp.get(i));
                            clipboard.setPrimaryClip(tmpData);
                            isHandled = true;
                        }
                    }
                    res = super.onTextContextMenuItem(id);
                    if (isHandled) {
                        clipboard.setPrimaryClip(clip);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure above, such as a missing clipboard service or an out-of-range selection,
            // falls back to the framework handler.
            res = super.onTextContextMenuItem(id);
        }
        reCountBlocks();
        getLineNumStart();
        return res;
    }

    /**
     * True when the selection runs from 0 to the end of the Editable; this also holds for empty
     * text.
     */
    private boolean isSelectAll() {
        Editable e = getText();
        return Selection.getSelectionStart(e) == 0 && Selection.getSelectionEnd(e) == e.length();
    }

    /**
     * Clamps any size of 2 or less (in the given unit) to 2, and stores the value under the key
     * that init reads back.
     */
    @Override
    public void setTextSize(int unit, float size) {
        float min = 2.0f;
        if (size <= min) {
            size = min;
        }
        SPHelper.getInstance(getContext()).putFloat("CZ_Text_size", size);
        super.setTextSize(unit, size);
    }

    /**
     * 获取当前需要显示的第一行的行号
     */
    private int getLineNumStart() {
        mLineNumStart = 0;
        if (mList.size() <= 1) {
            computeTotalNum();
            return mLineNumStart;
        }
        if (mShownList != null && mShownList.size() > 0) {
            FileBlock b = mShownList.get(0);
            if (b != null && b.mIndex > 0) {
                for (int i = 0; i < b.mIndex; i++) {
                    FileBlock cur = mList.get(i);
                    mLineNumStart += cur.mLinecount;
                }
                computeTotalNum();
                return mLineNumStart;
            } else {
                computeTotalNum();
                return mLineNumStart;
            }
        } else {
            computeTotalNum();
            return mLineNumStart;
        }
    }

    /**
     * 判断lineNum这一行是否有换行符号
     *
     * @param lineNum 需要判断的行号
     * @return lineNum小于0，或该行以换行符号结尾时为true
     */
    public boolean isHasLB(int lineNum) {
        if (lineNum < 0) return true;
        String lb = "\n";
        Layout layout = getLayout();
        int lineSarrt = layout.getLineStart(lineNum);
        int lineEnd = layout.getLineEnd(lineNum);
        CharSequence s = getEditableText().subSequence(lineSarrt, lineEnd);
        // An empty layout line, such as the empty last line after a trailing newline, has no
        // break.
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        return s.toString().endsWith(lb);
    }

    /**
     * 计算总个数
     */
    private void computeTotalNum() {
        // With blocks of 100, 120 and 90 lines and only the third shown, this gives 220 + 90 =
        // 310. With nothing shown, the previous total is kept.
        if (mShownList.size() > 0) {
            mCurrentTotalNumber = mLineNumStart;
            Iterator<FileBlock> iter = mShownList.iterator();
            while (iter.hasNext()) {
                FileBlock b = iter.next();
                mCurrentTotalNumber += b.mLinecount;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int lineHeight = getLineHeight();
        // Only fills the page size if it was never set; a set value is kept after rotation.
        if (mOnePageToatalLines <= 0) {
            mOnePageToatalLines = getVisibleHeight() / lineHeight;
        }
    }

    /**
     * 画行号
     *
     * @param canvas
     */
    private void drawLineNumber(Canvas canvas) {
        int lineNumber = getLineCount();
        int lineHeight = getLineHeight();
        mCurrentTopLineNu = getTopLine();

        //屏幕一页可以放下的字体行数
        if (mOnePageToatalLines <= 0) {
            mOnePageToatalLines = getVisibleHeight() / lineHeight;
        }
        if (mOnePageToatalLines <= getLineCount()) {
            setFastScrollEnabled(true);
        } else {
            setFastScrollEnabled(false);
        }
        if (mShownList.size() > 0) {
            updateLineNumberWidth(mCurrentTotalNumber);
        }
        if (getLayout() != null && mShowLineNumber) {
            Paint pt = getPaint();
            pt.setColor(mGreyColor);
            float textSize = pt.getTextSize();

            int linestart = 0;
            if (mCurrentTopLineNu - 5 > 0) {//当前显示行数 前5行
                linestart = mCurrentTopLineNu - 5;
            }
            int lineend = (int) (mCurrentTopLineNu + 2 + mOnePageToatalLines * 2.5);
            if (lineend > lineNumber) {//控件大小大于全部内容
                lineend = lineNumber;
            }
            int count = 0;
            String t;
            for (int i = 0; i < lineend; i++) {
                // Wrapped continuation lines get a dot instead of a number.
                if (isHasLB(i - 1)) {//由上一行判断，是否是一段
                    count++;//号码,显示上showstart+1.
                    t = String.valueOf((mLineNumStart + count));
                } else {
                    t = ".";
                }
                if (i >= linestart && i < lineend) {
                    int l = getLayout().getLineTop(i);
                    int b = getLayout().getLineBottom(i);
                    // Baseline is the line's middle plus half the text size. A line from 40 to 80
                    // with text size 30 gives 60 + 15 = 75.
                    int sy = (int) ((l + b) / 2 + 1.0f * textSize / 2.0f);
                    int w = (int) pt.measureText(t);
                    // Right-aligned in the gutter; adding scrollX keeps the numbers at the left
                    // edge when the text is scrolled sideways.
                    int x = mLineNumberWidth - w + getScrollX();
                    canvas.drawText(t, x >= 0 ? x : 0, sy, pt);//显示的编号
                }
            }
            // getPaint is the paint super.onDraw uses next, so the text colour must be restored.
            pt.setColor(mBlackColor);
        }
    }


    /**
     * 更新控件显示的左边宽度
     *
     * @param number 行号
     */
    private void updateLineNumberWidth(int number) {
        int mw = 0;
        if (mShowLineNumber) {
            Paint pt = getPaint();
            Layout layout = getLayout();
            mw = (int) pt.measureText("9");
            // Without a layout, shown numbers reserve one digit and no padding.
            if (layout != null) {
                if (number <= 9) {
                    mw = (int) pt
                            .measureText("9") + mLineNumberPaddingLeft;
                } else if (number <= 99) {
                    mw = (int) pt.measureText("99") + mLineNumberPaddingLeft;

                } else if (number <= 999) {
                    mw = (int) pt.measureText("999") + mLineNumberPaddingLeft;

                } else if (number <= 9999) {
                    mw = (int) pt.measureText("9999") + mLineNumberPaddingLeft;

                } else if (number <= 99999) {
                    mw = (int) pt.measureText("99999") + mLineNumberPaddingLeft;
                } else {
                    mw = (int) pt.measureText("999999") + mLineNumberPaddingLeft;
                }
            }
        }

        if (mw != mLineNumberWidth) {
            int delt = mw - mLineNumberWidth;
            setPadding(getPaddingLeft() + delt, getPaddingTop(), getPaddingRight(), getPaddingBottom());
            mLineNumberWidth = mw;
        }
    }

    public boolean isNewFile() {
        return mFileDes.mIsNewFile;
    }

    public String getFileName() {
        return mFileDes.mFileName;
    }

    public void unDo() {
        mUndoHandler.doUnDo();
    }

    public void reDo() {
        mUndoHandler.doRedo();
    }

    /**
     * Wrap mode turns horizontal scrolling and its scroller off; no-wrap turns both on.
     */
    public void setAutoResize(boolean autoResize) {
        isAutoReSize = autoResize;
        setHozFastScrollerEnable(!autoResize);
        setHorizontallyScrolling(!isAutoReSize);
    }

    public boolean getAutoResize() {
        return isAutoReSize;
    }

    public void setShownLineNumber(boolean show) {
        mShowLineNumber = show;
        // Recomputes start and total first, since the gutter width depends on the largest number.
        getLineNumStart();
        updateLineNumberWidth(mCurrentTotalNumber);
        invalidate();
    }

    public boolean getShownLineNumber() {
        return mShowLineNumber;
    }


    /**
     * Selection spans are only touched when the range actually differs.
     */
    @Override
    public void setSelection(int start, int stop) {
        int cstart = getSelectionStart();
        int cend = getSelectionEnd();
        if (cstart != start || cend != stop) {
            Selection.setSelection(getText(), start, stop);
        }
    }

    @Override
    public void setSelection(int index) {
        int cstart = getSelectionStart();
        int cend = getSelectionEnd();

        if (cstart != index || cend != index) {
            Selection.setSelection(getText(), index);
        }
    }

    @Override
    public void selectAll() {
        // Runs the framework select-all through the block-aware path, which then recomputes block
        // spans and numbering.
        onTextContextMenuItemMy(android.R.id.selectAll);

    }


    /**
     * True for non-empty text with a non-empty selection whose start is not negative.
     */
    private boolean canCopy_2() {
        if (getText().length() > 0) {
            final int selectionStart = getSelectionStart();
            final int selectionEnd = getSelectionEnd();

            if (selectionStart >= 0 && selectionStart != selectionEnd) {
                return true;
            }
        }
        return false;
    }

    public void copy() {
        if (canCopy_2()) {
            // Whole-file copy applies when the whole window is selected but blocks are still
            // unloaded.
            onTextContextMenuItemMy(android.R.id.copy, true);
        }
    }

    public void cut() {
        if (canCopy_2()) {
            onTextContextMenuItemMy(android.R.id.cut);
        }
    }

    public void paste() {
        onTextContextMenuItemMy(android.R.id.paste);
    }

    /**
     * Zero until a layout exists; otherwise the view height minus the extended top and bottom
     * paddings.
     */
    public int getVisibleHeight() {
        return getLayout() == null ? 0 :
                getBottom() - getTop() - getExtendedPaddingBottom() - getExtendedPaddingTop();
    }

    /**
     * The full view width, paddings included.
     */
    public int getVisibleWidth() {
        return getRight() - getLeft();
    }


    /**
     * The line is a layout line index, not a paragraph number. A missing layout or out-of-range
     * line is swallowed, and nothing moves.
     */
    public void moveToLine(int line, boolean down) {
        try {
            Layout mLayout = getLayout();
            int offset = mLayout.getLineStart(line);
            Selection.setSelection(getEditableText(), offset, offset);
            requestFocus();
        } catch (Exception e) {
        }
    }

    public void moveToTop() {
        // Requires at least one block. The first block is loaded with trimming; a block not next
        // to the window replaces it.
        FileBlock b = mList.get(0);
        loadBlock(b, true);
        Selection.setSelection(getEditableText(), 0, 0);
    }

    public void moveToBottom() {
        // Cursor goes to the end of the Editable, which is the last block's end once that block is
        // loaded.
        FileBlock b = mList.get(mList.size() - 1);
        loadBlock(b, true);
        int offset = getEditableText().length();
        Selection.setSelection(getEditableText(), offset, offset);
    }

    public void appendTab() {
        Editable editor = getEditableText();
        // Inserts at the selection end without replacing any selected text.
        int selStart = getSelectionEnd();
        if (selStart < 0 || selStart > editor.length()) {
            return;
        }
        String tab = "\t";
        editor.insert(selStart, tab);
    }

    public boolean extendUp() {
        Editable text = getText();
        Layout layout = getLayout();
        return Selection.extendUp(text, layout);
    }

    /**
     * On the first layout line the cursor cannot go up, so the previous block may be loaded
     * instead, and the key counts as handled.
     */
    public boolean moveUp() {
        Editable text = getText();
        Layout layout = getLayout();
        int end = Selection.getSelectionEnd(text);
        int curline = layout.getLineForOffset(end);
        if (curline == 0) {
            testLoad(false);
            return true;
        }
        return Selection.moveUp(text, layout);
    }

    /**
     * On the last layout line, the next block may be loaded instead of moving.
     */
    public boolean moveDown() {
        Editable text = getText();
        Layout layout = getLayout();
        int end = Selection.getSelectionEnd(text);
        int curline = layout.getLineForOffset(end);
        if (curline == getLineCount() - 1) {
            testLoad(true);
            return true;
        }
        return Selection.moveDown(text, layout);
    }

    /**
     * Extends to offset 0 of the loaded window only; failures are swallowed and true is always
     * returned.
     */
    public boolean extendToTop() {
        try {
            Editable text = getText();
            int end = Selection.getSelectionEnd(text);
            setSelection(0, end);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean extendToEnd() {
        try {
            Editable text = getText();
            int start = Selection.getSelectionStart(text);
            setSelection(start, text.length());
        } catch (Exception e) {
        }
        return true;
    }

    public boolean extendDown() {
        Editable text = getText();
        Layout layout = getLayout();
        int end = Selection.getSelectionEnd(text);
        int curline = layout.getLineForOffset(end);
        if (curline == getLineCount() - 1) {
            testLoad(true);
            return true;
        }
        return Selection.extendDown(text, layout);
    }

    public boolean movePage(boolean up, boolean all) {
        Layout mLayout = getLayout();
        int maxline = mLayout.getLineCount();
        if (maxline > 1) {
            int lineheight = mLayout.getLineTop(1) - mLayout.getLineTop(0);
            int viewheight = getVisibleHeight();
            int pageline = viewheight / lineheight;
            int curOff = Selection.getSelectionEnd(getEditableText());
            int curline = mLayout.getLineForOffset(curOff);
            int nextline = curline + (up ? -1 : 1) * (pageline - 1);
            if (nextline < 0) {
                nextline = 0;
            }

            if (nextline >= maxline) {
                nextline = maxline - 1;
            }

            int offset = mLayout.getLineStart(nextline);
            if (all) {
                Selection.extendSelection(getEditableText(), offset);
            } else {
                Selection.setSelection(getEditableText(), offset, offset);
            }
            testLoad(!up);
        }
        return true;
    }

    public void moveSelectionToTopLine() {
        Layout mLayout = getLayout();
        int topline = getTopLine();
        int pos = mLayout.getLineStart(topline);
        setSelection(pos, pos);
    }


    /**
     * Linear scan of the shown blocks by mIndex.
     */
    public boolean isShown(int fileBlockIndex) {
        Iterator<FileBlock> iter = mShownList.iterator();
        while (iter.hasNext()) {
            FileBlock shown = iter.next();
            if (shown.mIndex == fileBlockIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both getters return the live lists, so callers' changes affect this view.
     */
    public ArrayList<FileBlock> getShownList() {
        return mShownList;
    }

    public ArrayList<FileBlock> getList() {
        return mList;
    }


    /**
     * Copies into the existing list, so the list object stays the same for code holding it; the
     * parameter shadows the field.
     */
    public void setShownList(ArrayList<FileBlock> mShownList) {
        this.mShownList.clear();
        this.mShownList.addAll(mShownList);
    }


    public boolean isChanged() {
        return mFileDes.mIsChanged;
    }

    /**
     * 跳转到第lineText行
     *
     * @param lineText
     */
    public void jumpToLine(String lineText) {
        if (TextUtils.isEmpty(lineText)) {
            return;
        }
        int n = Integer.MAX_VALUE;//n代表行数
        try {
            n = Integer.valueOf(lineText);
            n -= 1;
        } catch (Exception e) {
        }
        if (n <= 0) n = 0;//不能跳到第0行
        if (n > 0) {
            //保存一下,否则这次改了的waiting后又旧的了
            Iterator<FileBlock> iter = mShownList.iterator();
            while (iter.hasNext()) {
                FileBlock show = iter.next();
                if (show != null) {
                    show.save(getEditableText());
                }
            }
            // Finds the first block whose running line total is greater than n. With blocks of 100
            // and 120 lines, input 150 gives n = 149, found in the second block.
            FileBlock find = null;//找的信息
            int ctotal = 0;
            iter = mList.iterator();
            while (iter.hasNext()) {
                FileBlock b = iter.next();
                ctotal += b.mLinecount;
                if (n < ctotal) {
                    find = b;
                    mList.indexOf(find);
                    break;
                }
            }
            // A single-block file always uses its only block.
            if (mList.size() == 1) {//只有一个block
                find = mList.get(mList.size() - 1);
            }
            // Past the last line, the last block is shown, along with the one before it when there
            // are at least two, and the cursor goes to the end.
            if (find == null) {
                find = mList.get(mList.size() - 1);
                if (mList.size() > 1) {
                    loadBlock(mList.get(mList.size() - 2), true);
                    loadBlock(find, false);
                } else {
                    loadBlock(find, true);
                }
                moveCursor(getText().length());

                return;
            }
            // An adjacent block is added to the window; any other block replaces the window.
            loadBlock(find, true);

            //在当前显示的中

            int startLineNu = getLineNumStart();
            // startLineNu counts the lines before the window, so targets up to that count land on
            // offset 0.
            if (n <= startLineNu) {
                moveCursor(0);
                return;
            }
            int count = getLayout().getLineCount();
            int realpos = 0;
            n -= startLineNu;
            for (int i = 1; i < count; i++) {
                if (isHasLB(i - 1)) {
                    realpos++;
                    if (realpos == n) {
                        moveCursor(getLayout().getLineEnd(i - 1));
                        return;
                    }
                }
            }
            // If the count is never reached, for example when the target is a last line with no
            // newline, the cursor goes to the end of the last block.
            find = mList.get(mList.size() - 1);
            loadBlock(find, true);

            moveCursor(getText().length());

        } else {
            loadBlock(mList.get(0), true);
            moveCursor(0);
        }
    }

    /**
     * Applied 100 ms later on the main looper, after the block loads above; the handler also
     * requests focus.
     */
    private void moveCursor(int pos) {
        Message m = new Message();
        m.arg1 = pos;
        m.what = MSG_MOVE_CURSOR;
        mHandler.sendMessageDelayed(m, 100);
    }

    public void cancelSearch() {
        if (mSearchHelper != null) {
            mSearchHelper.quitSearch();
        }
    }

    /**
     * These search calls require initHelper to have created the search helper.
     */
    public void doSearch(String searchWord, SearchHelper.SearchCallBack callback) {
        mSearchHelper.search(searchWord, callback);
    }

    public void gotoSearchNext(String searchWord) {
        mSearchHelper.gotoNext(searchWord, null);
    }

    public void gotoSearchPre(String searchWord) {
        mSearchHelper.gotoPre(searchWord, null);
    }

    public int couldDoReplace(String searchWord) {
        // Returns the result count that the search helper gives for the word.
        return mSearchHelper.getSearchResSize(searchWord);
    }

    public boolean replaceOne(String from, String to, SearchHelper.ReplaceCallBack callback) {
        return mSearchHelper.replaceOne(from, to, callback);
    }

    public boolean replaceAll(String from, String to, SearchHelper.ReplaceCallBack callback) {
        return mSearchHelper.replaceAll(from, to, callback);
    }

    /**
     * 取得第line行上的文字
     *
     * @param line 行号
     * @return 该行上的文字
     */
    public String getStringAtLine(int line) {
        int start = getLayout().getLineStart(line);
        int end = getLayout().getLineEnd(line);
        return getText().subSequence(start, end).toString();
    }

    public int getmRight() {
        return mRight;
    }

    public void computeRight() {
        if (isAutoReSize) {
            mRight = getWidth() - getPaddingRight();
            setHozFastScrollerEnable(false);
        } else {
            Layout layout = getLayout();
            int top = Math.max(mCurrentTopLineNu - 1, 0);
            int bottom = Math.min(mCurrentTopLineNu - 1 + mOnePageToatalLines, getLineCount() - 1);
            int right = 0;
            for (int i = top; i <= bottom; i++) {
                right = (int) Math.max(right, layout.getLineRight(i));
            }
            mRight = right;
            if (mRight <= getWidth()) {
                setHozFastScrollerEnable(false);
            } else {
                setHozFastScrollerEnable(true);
            }
        }
    }

    @Override
    public int getMaxWidth() {
        int top = 0;
        int bottom = getLayout().getLineCount() - 1;
        Layout layout = getLayout();
        int right = 0;
        for (int i = top; i <= bottom; i++) {
            right = (int) Math.max(right, layout.getLineRight(i));
        }
        return right;
    }

    /**
     * Non-arrow key downs go first to the activity's shortcut handler, then to the default
     * movement method. A consumed down is tracked so the dispatcher pairs its up event. Up events
     * are only reported to the dispatcher, and false lets normal handling continue. Arrow keys
     * skip this path.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        KeyEvent.DispatcherState state = getKeyDispatcherState();
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode != KeyEvent.KEYCODE_DPAD_LEFT &&
                keyCode != KeyEvent.KEYCODE_DPAD_RIGHT &&
                keyCode != KeyEvent.KEYCODE_DPAD_UP &&
                keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            boolean res = false;
            if (mActivity != null) {
                res = mActivity.handleShotcutKey(keyCode, event);
                if (res) {
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                }
            }
            // Uses the shared movement method instance, not necessarily the one currently set.
            res = getDefaultMovementMethod().onKeyDown(this, getText(), keyCode, event);
            if (res) {
                if (state != null) {
                    state.startTracking(event, this);
                }
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (state != null) {
                state.handleUpEvent(event);
            }
        }
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    // A mouse wheel moves the cursor one line per scroll event; a negative
                    // vertical axis value moves it down.
                    if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                        Selection.moveDown(getText(), getLayout());
                    } else {
                        Selection.moveUp(getText(), getLayout());
                    }
                    return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * 文件被删除时，询问是否保存
     */
    public void onFileDelete() {
        final CommonDlg dlg = new CommonDlg(mActivity);
        dlg.setTitle(mActivity.getResources().getString(R.string.save_dlg_title));
        dlg.setCancelable(true);
        dlg.setContent(mActivity.getResources().getString(R.string.save_dlg_msg2));
        dlg.setRightButton(mActivity.getResources().getString(R.string.yes));
        dlg.setMiddleButton(mActivity.getResources().getString(R.string.not_save));
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int vid = v.getId();
                switch (vid) {
                    case R.id.btn_m:
                        closeSelf();
                        File file = new File(mFileDes.mFileName);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                        dlg.dismiss();
                        break;
                    case R.id.btn_right:
                        dlg.dismiss();
                        mWriter.AsyncSaveToFile2();
                        break;
                }
            }
        };
        dlg.setRightBtnClickListener(listener);
        dlg.setMiddleBtnClickListener(listener);
        dlg.show();
    }

    /**
     * 关闭当前窗口
     */
    private void closeSelf() {
        mTabTop.closeSelf();

    }

    /**
     * Returns 0 without touching mCurrentLine when there is no layout.
     */
    private int computeCurrentLine() {
        Layout mLayout = getLayout();
        if (mLayout == null) {
            return 0;
        }
        int curOff = Selection.getSelectionEnd(getEditableText());
        mCurrentLine = mLayout.getLineForOffset(curOff);
        return mCurrentLine;
    }


    private void testLoad(boolean down) {
        Layout mLayout = getLayout();
        if (mLayout != null) {
            if (mList.size() > mShownList.size()) {
                int maxline = mLayout.getLineCount();
                if (down) {
                    if (getBottomLine() >= (maxline * 80 / 100)) {
                        appendToEnd(true);
                    }
                } else {
                    if (getTopLine() <= (maxline * 10 / 100)) {
                        appendToBeginning(true);
                    }
                }
            }
        }
    }

    /**
     * Same thresholds as testLoad, judged by scroll position, but the load is queued. When both
     * apply, the bottom check wins. Returns true when a load was queued.
     */
    private boolean checkAndLoad() {
        Layout mLayout = getLayout();
        if (mLayout != null) {
            if (mList.size() > mShownList.size()) {
                int maxline = mLayout.getLineCount();
                if (getBottomLine() >= (maxline * 80 / 100)) {
                    askappendToEnd();
                    return true;
                } else if (getTopLine() <= (maxline * 10 / 100)) {
                    askAppendToBegining();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据光标所在行判断是否需要加载前后的块
     */
    private void checkAndLoad(boolean down) {
        Layout mLayout = getLayout();
        if (mLayout != null) {
            int maxline = mLayout.getLineCount();
            computeCurrentLine();
            if (down && mCurrentLine >= (maxline * 6 / 10)) {
                askappendToEnd();
            }

            if (!down && mCurrentLine <= (maxline * 4 / 10)) {
                askAppendToBegining();
            }
        }
    }

    /**
     * 判断是否应该移除屏尾部东西
     */
    private boolean needRemoveEnd() {
        Layout mLayout = getLayout();
        if (mLayout != null) {
            int maxline = mLayout.getLineCount();
            if (maxline > 1) {
                computeCurrentLine();
                int curline = mCurrentLine;
                int lineheight = mLayout.getLineTop(1) - mLayout.getLineTop(0);
                int viewheight = getVisibleHeight();
                int pageline = viewheight / lineheight;
                if ((curline + pageline * 3) <= maxline) {//如果当前行+3页的行数　比　最大行数小，就要移除了
                    return true;
                }
            }
        }
        return false;
    }


    private boolean needRemoveBeginning() {
        Layout mLayout = getLayout();
        if (mLayout != null) {
            int maxline = mLayout.getLineCount();
            if (maxline > 1) {
                computeCurrentLine();
                int curline = mCurrentLine;
                int lineheight = mLayout.getLineTop(1) - mLayout.getLineTop(0);
                int viewheight = getVisibleHeight();
                int pageline = viewheight / lineheight;
                if ((curline - pageline * 3) >= 0) {//如果当前行 - 3页的行数 比 0大，就要移除了
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first call builds the dialog; every call shows it.
     */
    private void showProgress() {
        if (mProgressDlg != null) {
            mProgressDlg.show();
        } else {
            mProgressDlg = new ProgressDialog(mActivity, R.style.progress_dialog);
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDlg.setIcon(R.mipmap.ic_launcher);
            mProgressDlg.setTitle(R.string.wait_title);
            mProgressDlg.setIndeterminate(true);
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDlg.setCancelable(true);
            mProgressDlg.show();
        }
    }

    /**
     * Dismissed 150 ms later through the handler, so no window outlives the activity.
     */
    private void hideProgress() {
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_PEOGRESS, 150);
    }


    /**
     * Any pending request is removed before posting, so a burst of calls turns into one load 100
     * ms after the last.
     */
    private void askappendToEnd() {
        mHandler.removeMessages(MSG_APPEND_END);
        mHandler.sendEmptyMessageDelayed(MSG_APPEND_END, 100);
    }

    private void askAppendToBegining() {
        mHandler.removeMessages(MSG_APPEND_BEGINNING);
        mHandler.sendEmptyMessageDelayed(MSG_APPEND_BEGINNING, 100);
    }

    /**
     * Appends the block after the last shown one, then trims the first block if more than three
     * are shown and the cursor is three pages past the top.
     */
    private void appendToEnd(boolean beBusy) {
        synchronized (mLock) {
            if (mShownList.size() > 0) {
                // Span offsets are refreshed first, so the last block's bounds are current.
                reCountBlocks();
                FileBlock lastShown = mShownList.get(mShownList.size() - 1);
                int lastShownIndex = lastShown.mIndex;
                boolean isAdded = false;
                Editable e = getEditableText();
                int selectEnd = Selection.getSelectionEnd(e);
                // Only when a later block exists.
                if (lastShownIndex >= 0 && lastShownIndex < (mList.size() - 1)) {
                    if (beBusy) {
                        showProgress();
                    }
                    e.removeSpan(lastShown.mEndSpan);
                    // The old last block's end span is pinned as a mark, so the appended text goes
                    // after it. The new block's end span is then set as a point, so text typed at
                    // the very end extends the final block.
                    e.setSpan(lastShown.mEndSpan, e.length(), e.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    FileBlock b = mList.get(lastShownIndex + 1);
                    b.prepare();
                    mUndoHandler.askIgnore();
                    e.append(b.mText);
                    mShownList.add(b);
                    isAdded = true;
                    e.removeSpan(b.mEndSpan);
                    e.setSpan(b.mEndSpan, e.length(), e.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    // Appending at the end would move a cursor sitting there, so the old position
                    // is restored.
                    Selection.setSelection(e, selectEnd);
                }
                if (isAdded) {
                    if (mShownList.size() > 3 && needRemoveBeginning()) {
                        FileBlock first = mShownList.get(0);
                        // The first block runs from 0 to its end span; its text is captured before
                        // deletion and handed to onRemove.
                        int end = getEditableText().getSpanEnd(first.mEndSpan);
                        mSearchHelper.removeHighLight(first);
                        String text = e.subSequence(0, end).toString();
                        //移除span
                        e.removeSpan(first.mStartSpan);
                        e.removeSpan(first.mEndSpan);
                        mUndoHandler.askIgnore();
                        e.delete(0, end);
                        mShownList.remove(first);
                        first.onRemove(text);
                    }
                    // Numbering and spans change after any add or trim, and search highlights are
                    // applied again to the new text.
                    mLineNumStart = getLineNumStart();
                    reCountBlocks();
                    if (mSearchHelper.isInSearchReplaceMode()) {
                        mSearchHelper.highLight();
                    }
                }
                // Queued even when nothing was appended.
                hideProgress();
            }
        }
    }

    /**
     * Mirror of appendToEnd: inserts the previous block at offset 0, then trims the last block if
     * more than three are shown and at least three pages of lines lie below the cursor.
     */
    private void appendToBeginning(boolean beBusy) {
        synchronized (mLock) {
            if (mShownList.size() > 0) {
                FileBlock firstShown = mShownList.get(0);
                int firstShownIndex = firstShown.mIndex;
                boolean isAdded = false;
                Editable e = getEditableText();
                // Only when an earlier block exists.
                if (firstShownIndex > 0 && firstShownIndex < mList.size()) {
                    if (beBusy) {
                        showProgress();
                    }
                    FileBlock b = mList.get(firstShownIndex - 1);
                    b.prepare();
                    e.removeSpan(firstShown.mStartSpan);
                    mUndoHandler.askIgnore();
                    e.insert(0, b.mText);
                    mShownList.add(0, b);
                    isAdded = true;
                    int end = b.mText.length();
                    // The old first block's start span is put back where that block now begins, at
                    // the inserted text's length.
                    e.setSpan(firstShown.mStartSpan, end, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if (isAdded) {
                    if (mShownList.size() > 3 && needRemoveEnd()) {
                        int size = mShownList.size();
                        FileBlock last = mShownList.get(size - 1);
                        FileBlock pre = mShownList.get(size - 2);
                        mSearchHelper.removeHighLight(last);

                        // The last block occupies the range from the previous block's end to its
                        // own end. After deletion, the previous block's end span moves to the new
                        // end as a point, so it becomes the growing tail.
                        int start = pre.getEnd(e);
                        int end = last.getEnd(e);
                        String text = e.subSequence(start, end).toString();
                        //移除span
                        e.removeSpan(last.mStartSpan);
                        e.removeSpan(last.mEndSpan);
                        mUndoHandler.askIgnore();
                        e.delete(start, end);
                        mShownList.remove(last);
                        e.removeSpan(pre.mEndSpan);
                        e.setSpan(pre.mEndSpan, e.length(), e.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        last.onRemove(text);
                    }
                    mLineNumStart = getLineNumStart();
                    reCountBlocks();
                    if (mSearchHelper.isInSearchReplaceMode()) {
                        mSearchHelper.highLight();
                    }
                }
                hideProgress();
            }
        }
    }


    /**
     * 重新计算每一个块的区间
     */
    public void reCountBlocks() {
        Editable e = getEditableText();
        Iterator<FileBlock> iter = mShownList.iterator();
        while (iter.hasNext()) {
            FileBlock b = iter.next();
            int s = b.getStart(e);
            int n = b.getEnd(e);
            if (s >= 0 && n >= 0) {
                b.start = s;
                b.end = n;
            }
        }
    }

    /**
     * Counts characters across the file: getFileBlocksize for each unloaded block, plus the shown
     * text after turning CRLF and lone CR into LF, minus Search.SyncSearch's result for "\n". For
     * example, "ab\r\ncd" becomes "ab\ncd", 5 characters less 1.
     */
    public int getAllSizeWorks() {
        int allSize = 0;
        ArrayList<FileBlock> needSave = new ArrayList<FileBlock>();
        ArrayList<FileBlock> list = getList();
        ArrayList<FileBlock> shown = getShownList();
        needSave.addAll(list);
        needSave.removeAll(shown);
        if (needSave.size() != 0){
            for (FileBlock block : needSave) {
                allSize += block.getFileBlocksize();
            }
        }
        String onShowStr = getEditableText().toString();
        onShowStr = (onShowStr.replaceAll("\r\n|\r","\n"));//统一换行符为\n
        allSize += (onShowStr.length() - Search.SyncSearch("\n", onShowStr));//不计换行符
        return allSize;

    }

    //获得文档的总行数，不是getLineCount编辑可见行数
    public int getAllLines() {
        int allLine = 0;
        ArrayList<FileBlock> needSave = new ArrayList<FileBlock>();
        ArrayList<FileBlock> list = getList();
        ArrayList<FileBlock> shown = getShownList();
        needSave.addAll(list);
        needSave.removeAll(shown);
        if (needSave.size() != 0){
            for (FileBlock block : needSave) {
                allLine += block.mLinecount;
            }
        }
        for (int i = 0; i < getLineCount(); i++) {
            if (isHasLB(i - 1)) {//由上一行判断，是否是一段
                allLine = allLine + 1;

            }
        }
        return allLine;

    }


    public boolean isBlockShown(int index) {
        Iterator<FileBlock> iter = mShownList.iterator();
        while (iter.hasNext()) {
            FileBlock shown = iter.next();
            if (shown.mIndex == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does not check adjacency; loadBlock calls it only for the block just before the window. The
     * old first block's start span is re-set at the end of the inserted text.
     */
    private void appendBlockAtBeginning(FileBlock b) {
        synchronized (mLock) {
            Editable e = getEditableText();
            FileBlock firstShown = null;
            if (mShownList.size() > 0) {
                firstShown = mShownList.get(0);
                e.removeSpan(firstShown.mStartSpan);
            }
            b.prepare();
            mUndoHandler.askIgnore();
            e.insert(0, b.mText);
            mShownList.add(0, b);

            if (firstShown != null) {
                int end = b.mText.length();
                e.setSpan(firstShown.mStartSpan, end, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            reCountBlocks();
        }
    }

    /**
     * The old last block's end span is pinned as a mark before the append, and the new block's end
     * span is set as a point at the new end.
     */
    private void appendBlockAtEnd(FileBlock b) {
        synchronized (mLock) {
            Editable e = getEditableText();
            if (mShownList.size() > 0) {
                FileBlock lastShown = mShownList.get(mShownList.size() - 1);
                e.removeSpan(lastShown.mEndSpan);
                e.setSpan(lastShown.mEndSpan, e.length(), e.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            b.prepare();
            mUndoHandler.askIgnore();
            e.append(b.mText);
            mShownList.add(b);
            e.removeSpan(b.mEndSpan);
            e.setSpan(b.mEndSpan, e.length(), e.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            reCountBlocks();
        }
    }

    /**
     * Deletes a shown block's text and passes it to onRemove. There are four cases: the only block
     * (everything), the top block (0 to its end), the bottom block (previous end to its end, after
     * which the previous end span becomes the tail point), or a middle block (its own start to
     * end).
     */
    private void removeBlock(FileBlock b) {
        synchronized (mLock) {
            if (mShownList.contains(b)) {
                mSearchHelper.removeHighLight(b);
                Editable e = getEditableText();
                int size = mShownList.size();
                if (size == 1) {
                    String text = getText().toString();
                    //移除span
                    e.removeSpan(b.mStartSpan);
                    e.removeSpan(b.mEndSpan);
                    mUndoHandler.askIgnore();
                    e.delete(0, text.length());
                    mShownList.remove(b);
                    b.onRemove(text);
                } else {
                    boolean isTop = (b.mIndex == mShownList.get(0).mIndex);
                    boolean isbootom = (b.mIndex == mShownList.get(size - 1).mIndex);
                    if (isTop) {
                        int end = b.getEnd(e);
                        String text = e.subSequence(0, end).toString();
                        //移除span
                        e.removeSpan(b.mStartSpan);
                        e.removeSpan(b.mEndSpan);
                        mUndoHandler.askIgnore();
                        e.delete(0, end);
                        mShownList.remove(b);
                        b.onRemove(text);
                    } else if (isbootom) {
                        FileBlock pre = mShownList.get(size - 2);
                        int start = pre.getEnd(e);
                        int end = b.getEnd(e);
                        String text = e.subSequence(start, end).toString();
                        //移除span
                        e.removeSpan(b.mStartSpan);
                        e.removeSpan(b.mEndSpan);
                        mUndoHandler.askIgnore();
                        e.delete(start, end);
                        mShownList.remove(b);
                        e.removeSpan(pre.mEndSpan);
                        e.setSpan(pre.mEndSpan, e.length(), e.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        b.onRemove(text);
                    } else {
                        int start = b.getStart(e);
                        int end = b.getEnd(e);
                        String text = e.subSequence(start, end).toString();
                        //移除span
                        e.removeSpan(b.mStartSpan);
                        e.removeSpan(b.mEndSpan);
                        mUndoHandler.askIgnore();
                        e.delete(start, end);
                        mShownList.remove(b);
                        b.onRemove(text);
                    }
                }
                reCountBlocks();
            }
        }
    }


    /**
     * Ignores null blocks, negative indexes and blocks already shown. A block just before or after
     * the window is added there, trimming the far end only when removeExtra is set. Any other
     * block first clears the whole window and is then shown alone, as is any block loaded into an
     * empty window.
     */
    public void loadBlock(FileBlock b, boolean removeExtra) {
        synchronized (mLock) {
            if (b != null && b.mIndex >= 0) {
                if (mShownList.contains(b)) {
                    return;
                }
                if (mShownList.size() > 0) {
                    FileBlock first = mShownList.get(0);
                    FileBlock last = mShownList.get(mShownList.size() - 1);
                    if (b.mIndex == first.mIndex - 1) {
                        appendBlockAtBeginning(b);
                        if (removeExtra && mShownList.size() > 3 && needRemoveEnd()) {
                            mSearchHelper.removeHighLight(last);
                            Editable e = getEditableText();
                            int size = mShownList.size();
                            FileBlock pre = mShownList.get(size - 2);
                            int start = pre.getEnd(e);
                            int end = last.getEnd(e);
                            String text = e.subSequence(start, end).toString();
                            //移除span
                            e.removeSpan(last.mStartSpan);
                            e.removeSpan(last.mEndSpan);
                            mUndoHandler.askIgnore();
                            e.delete(start, end);
                            mShownList.remove(last);
                            e.removeSpan(pre.mEndSpan);
                            e.setSpan(pre.mEndSpan, e.length(), e.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            last.onRemove(text);
                        }
                        reCountBlocks();
                        mLineNumStart = getLineNumStart();
                        if (mSearchHelper.isInSearchReplaceMode()) {
                            mSearchHelper.highLight();
                        }
                        return;
                    }
                    if (b.mIndex == last.mIndex + 1) {
                        appendBlockAtEnd(b);
                        if (removeExtra && mShownList.size() > 3 && needRemoveBeginning()) {
                            mSearchHelper.removeHighLight(first);
                            Editable e = getEditableText();
                            int end = e.getSpanEnd(first.mEndSpan);
                            String text = e.subSequence(0, end).toString();
                            e.removeSpan(first.mStartSpan);
                            e.removeSpan(first.mEndSpan);
                            mUndoHandler.askIgnore();
                            e.delete(0, end);
                            mShownList.remove(first);
                            first.onRemove(text);
                        }
                        reCountBlocks();
                        mLineNumStart = getLineNumStart();
                        if (mSearchHelper.isInSearchReplaceMode()) {
                            mSearchHelper.highLight();
                        }
                        return;
                    }

                    // A copy is iterated because removeBlock changes mShownList.
                    ArrayList<FileBlock> tmpList = new ArrayList<FileBlock>();

                    Iterator<FileBlock> iter = mShownList.iterator();
                    while (iter.hasNext()) {
                        FileBlock tmp = iter.next();
                        tmpList.add(tmp);
                    }
                    iter = tmpList.iterator();
                    while (iter.hasNext()) {
                        FileBlock tmp = iter.next();
                        removeBlock(tmp);
                    }
                    appendBlockAtEnd(b);
                    reCountBlocks();
                    mLineNumStart = getLineNumStart();
                    if (mSearchHelper.isInSearchReplaceMode()) {
                        mSearchHelper.highLight();
                    }

                } else {
                    appendBlockAtEnd(b);
                    reCountBlocks();
                    mLineNumStart = getLineNumStart();
                    if (mSearchHelper.isInSearchReplaceMode()) {
                        mSearchHelper.highLight();
                    }
                }
                mLineNumStart = getLineNumStart();
            }
        }
    }

    /**
     * Each index must be valid in mList.
     */
    public List<FileBlock> getListAccordingIndex(List<Integer> indexlist) {
        // Maps indexes to blocks in the given order.
        List<FileBlock> blocks = new ArrayList<FileBlock>();
        Iterator<Integer> iter = indexlist.iterator();

        while (iter.hasNext()) {
            int index = iter.next();
            FileBlock b = mList.get(index);
            blocks.add(b);
        }
        return blocks;
    }

    /**
     * Loads each block without trimming. Order matters: each block must sit next to the window or
     * it replaces it, so [3, 4, 5] into an empty window shows all three.
     */
    public void loadBlock(List<FileBlock> list) {
        Iterator<FileBlock> iter = list.iterator();
        while (iter.hasNext()) {
            FileBlock b = iter.next();
            loadBlock(b, false);
        }
    }


    public boolean askSDCardPermission() {
        if (mActivity != null) {
            return mActivity.askSDCardPermission();
        }
        return false;
    }

    /**
     * 设置是否是只读模式
     *
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly) {
        mFileDes.mIsReadonly = readOnly;

    }

    public boolean getReadOnly() {
        return mFileDes.mIsReadonly;
    }

    /**
     * Never before KitKat. Otherwise true only for a file on the external SD card whose parent
     * folder has no entry from ProxySdcardFile.getAccordingDF.
     */
    public boolean shouldAskSdPeimission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return false;
        }

        String filename = getFileName();
        boolean isSdCard = ProxySdcardFile.isExternalSDCardFile(filename);
        if (isSdCard) {
            String path = new java.io.File(filename).getParent();
            if (ProxySdcardFile.getAccordingDF(path) == null) {
                return true;
            }
        }
        return false;
    }


    /**
     * Such a file stays read-only until permission is given. needShow picks between the
     * explanatory dialog and asking straight away.
     */
    public void checkWhetheExternalSD(boolean needShow) {
        if (shouldAskSdPeimission()) {
            setReadOnly(true);
            if (needShow) {
                showAskPermissionDlg(mActivity);
            } else {
                mActivity.askSDCardPermission();
            }
        } else {
            setReadOnly(false);
        }
    }

    /**
     * One dialog is reused and dismissed before being set up again. The left button keeps
     * read-only; the right button asks for permission. It cannot be cancelled.
     */
    private void showAskPermissionDlg(Context c) {
        if (mAskPermissionDlg == null) {
            mAskPermissionDlg = new CommonDlg(c);
        } else {
            mAskPermissionDlg.dismiss();
        }
        mAskPermissionDlg.setTitle(R.string.ask_permission_dlg_title);
        mAskPermissionDlg.setCancelable(false);
        mAskPermissionDlg.setContent(c.getResources().getString(R.string.ask_permission_dlg_msg));
        mAskPermissionDlg.setLeftButton(c.getResources().getString(R.string.ask_permission_dlg_left_btn));
        mAskPermissionDlg.setRightButton(c.getResources().getString(R.string.ask_permission_dlg_right_btn));
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int vid = v.getId();
                switch (vid) {
                    case R.id.btn_left:
                        setReadOnly(true);
                        mAskPermissionDlg.dismiss();
                        break;
                    case R.id.btn_right:
                        mActivity.askSDCardPermission();
                        mAskPermissionDlg.dismiss();
                        break;
                }
            }
        };
        mAskPermissionDlg.setLeftBtnClickListener(listener);
        mAskPermissionDlg.setRightBtnClickListener(listener);
        mAskPermissionDlg.setRightSelect();
        mAskPermissionDlg.show();
    }

    public void AsyncSaveAsFile(String fileFullPath, int index, boolean closetab, String encode, FileSaveHelper.onSaveFinishedInterface listener) {
        mWriter.AsyncSaveAsFile(fileFullPath, index, closetab, encode, listener);
    }

    public void AsyncSaveToFile(int index, boolean closetab, FileSaveHelper.onSaveFinishedInterface listener) {
        mWriter.AsyncSaveToFile(index, closetab, listener);
    }

    /**
     * Same order as onClose: file description, writer, then reader.
     */
    public void closeWithoutSave() {
        mFileDes.closeWithoutSave();
        mWriter.closeWithoutSave();
        mReader.closeWithoutSave();
    }

    public void onClose() {
        mFileDes.onClose();
        mWriter.onClose();
        mReader.onClose();
    }

    /**
     * Any running search is ended before the helpers hide.
     */
    public void onHide() {
        if (mSearchHelper != null) {
            mSearchHelper.quitSearch();
        }
        mReader.onHide();
        mWriter.onHide();
        mFileDes.onHide();
    }

    /**
     * With nothing loaded yet, the first load is retried through the handler every 200 ms;
     * otherwise the helpers are only told the tab is visible.
     */
    public void onShow() {
        if (getText().length() <= 0) {
            mUndoHandler.askIgnore();
            setText("");
            mHandler.sendEmptyMessageDelayed(MSG_WAITTING_FOR_LOAD, 200);
        } else {
            mFileDes.onShow();
            mReader.onShow();
            mWriter.onShow();
        }
    }

    /**
     * Empties the text, undo history and shown list, so handleonShow reloads from the first block.
     */
    public void afterEncodeChanged() {
        mUndoHandler.askIgnore();
        setText("");
        mUndoHandler.clearHistory();
        mShownList.clear();
        handleonShow();
    }

    /**
     * Rebuilds the window from the previously shown blocks, or loads the first block, then tells
     * the helpers the tab is visible. While mList is still empty, a retry is queued every 200 ms.
     */
    private void handleonShow() {
        if (mShownList.size() > 0) {
            ArrayList<FileBlock> tmp = new ArrayList<FileBlock>();
            tmp.addAll(mShownList);
            // Cleared first, because loadBlock skips blocks already in the shown list.
            mShownList.clear();
            loadBlock(tmp);
            setSelection(0);
        } else {
            if (mList.size() <= 0) {
                mHandler.sendEmptyMessageDelayed(MSG_WAITTING_FOR_LOAD, 200);
                return;
            }
            FileBlock b = mList.get(0);
            b.prepare();
            Editable e = getEditableText();
            mUndoHandler.askIgnore();
            e.append(b.mText);
            e.removeSpan(b.mEndSpan);
            // The end span is a point at the end, so typing at the tail grows this block.
            e.setSpan(b.mEndSpan, e.length(), e.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mShownList.add(b);
            reCountBlocks();
            getLineNumStart();
            setSelection(0);
        }
        mFileDes.onShow();
        mReader.onShow();
        mWriter.onShow();
    }


    public void moveToNewFile() {
        mWriter.moveToNewFile();
    }

    public String getCharset() {
        return mFileDes.mCharSet;
    }

    public void setChanged() {
        mFileDes.mIsChanged = true;
    }

    public boolean couldChangeEncode(String newEncode) {
        return mFileDes.couldChangeEncode(newEncode);
    }

    public boolean shouldShowChangeEncodeDlg(String newEncode) {
        return mFileDes.shouldShowChangeEncodeDlg(newEncode);
    }

    public void reload(String encode) {
        if (mFileDes.clear()) {
            mReader.reload(encode);
        }
    }

    public void askToAutoSave() {
        mWriter.askToAutoSave();
    }


    public int getLineBreak() {
        return mFileDes.mLineBreak;
    }

    /**
     * Changing the line break marks both the file and its tab as changed.
     */
    public void setLineBreak(int linebreak) {
        mFileDes.mIsChanged = true;
        mFileDes.mLineBreak = linebreak;
        mTabTop.setChanged(true);
    }

    /**
     * Notifies the activity (MSG_STATUS_LINE, arg1 = start) only when the selection start changes.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (mSelectionStart != selStart) {
            mSelectionStart = selStart;
            if (mActivity.handler != null) {
                Message m = new Message();
                m.arg1 = selStart;
                m.what = TextEditorMainActivity.MSG_STATUS_LINE;
                mActivity.handler.sendMessage(m);
            }
        }
    }
}
