/*
 * Manages the editor's open tabs as one shared instance: an ordered list of InerTab entries shown
 * in a MelsaVioTabWidget strip, with mCurrentTabeIndex pointing into that list. New and restored
 * tabs are inserted at index 0. List entries at or past the strip's child count can be reached
 * through a popup list, and picking one moves it to the front. Work that has to wait (restoring a
 * batch of files, fixing the selection after a configuration change, showing the next tab after a
 * close) is queued on a main-looper Handler. The activity and strip must be set before tabs are
 * opened, and closing the last tab clears saved state and finishes the activity.
 */
package com.melsavio.texteditor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.activity.TextEditorMainActivity;
import com.melsavio.texteditor.db.TextEditorProvider;
import com.melsavio.texteditor.helper.SPHelper;
import com.melsavio.texteditor.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MelsaVioTabManager {

    private static final String TAG = "TabManager";
    private static final boolean DEBUG = false;

    private static MelsaVioTabManager sInstance;

    /**
     * Lazily creates the shared instance on first call. clean() and clear() drop it, so the next
     * call starts with an empty tab list and no strip.
     */
    public static MelsaVioTabManager getInstance() {
        if (sInstance == null) {
            sInstance = new MelsaVioTabManager();
        }
        return sInstance;
    }

    public static void clean() {
        sInstance = null;
    }

    /**
     * Set by closeAll and cleared by cancelSave. While it is true, every close reported to
     * onTabClosedCallBack starts closing the next front tab, chaining through the list.
     */
    private boolean mIsClosingAll = false;
    /**
     * A tab's position here is the index used by the strip's setCurrentTabNoCallBack and by the
     * popup rows. Code here treats entries at or past the strip's child count as not shown in the
     * strip.
     */
    private ArrayList<InerTab> mList = new ArrayList<InerTab>();
    /**
     * Stays -1 until a tab is selected. Readers bounds-check it against mList before using it.
     */
    private int mCurrentTabeIndex = -1;
    private MelsaVioTabWidget mTabWidget = null;
    private LinearLayout mTabContent = null;
    public TextEditorMainActivity mActivity;
    private static final int MSG_ON_CONFIG_CHNAGED = 20023;
    private static final int MSG_ADD_INIT_FILE = 20025;
    private static final int MSG_AFTER_TAB_CLOSE = 20026;

    private ListView listView;

    /**
     * Finds the highest number after the prefix among tab titles and returns the next one. For
     * example, titles "New 1", "New 3" and "New x" give max 3, so the result is "New 4". The
     * prefix falls back to "New " when no activity is set.
     */
    public String createNewFileName() {
        String namePreFix = null;
        if (mActivity == null) {
            namePreFix = "New ";
        } else {
            namePreFix = mActivity.getString(R.string.tmp_file_name_pre_fix);
        }
        int max = 0;
        for (InerTab tab : mList) {
            String name = tab.getTop().getTitle();
            if (!TextUtils.isEmpty(name) && name.startsWith(namePreFix)) {
                String after = name.substring(namePreFix.length());
                int index = 0;
                try {
                    // A suffix that is not an integer (including an empty one) throws here and
                    // counts as 0, so it never raises max.
                    index = Integer.valueOf(after);
                } catch (Exception e) {
                }
                max = Math.max(max, index);
            }
        }
        return namePreFix + (max + 1);
    }

    /**
     * Compares the path case-insensitively with each tab's editor file name and returns the first
     * match's index, or -1. When isJump is set it also selects that tab without a strip callback.
     * fileFullPath must be non-null because equalsIgnoreCase is called on it.
     */
    public int isOpened(String fileFullPath, boolean isJump) {
        for (InerTab tab : mList) {
            String f = tab.getBody().getFileName();
            if (!fileFullPath.equalsIgnoreCase(f)) {
                continue;
            }
            int indexOf = mList.indexOf(tab);
            if (isJump) {
                setCurrentTabNoCallBack(indexOf);
            }
            return indexOf;
        }
        return -1;
    }

    /**
     * Bound to the main looper, so every queued step runs on the UI thread whichever thread sent
     * it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_CONFIG_CHNAGED:
                    // After a configuration change the strip may hold fewer children. If the
                    // current tab is no longer among them, it is moved to the front and its view
                    // inserted so it stays visible. For example, with current index 5 and a strip
                    // that now holds 4 children, the tab becomes index 0.
                    int index = mCurrentTabeIndex;
                    if (mTabWidget != null) {
                        int tabCount = mTabWidget.getChildCount();
                        if (index >= tabCount) {
                            InerTab tab = mList.remove(index);
                            mList.add(0, tab);
                            mTabWidget.insertView(tab.getTopView(), true);
                            mTabWidget.setCurrentTabNoCallBack(0);
                            mCurrentTabeIndex = 0;
                        }
                    }
                    break;
                case MSG_ADD_INIT_FILE:
                    // Drops any duplicate queued restore step so each handled message processes
                    // exactly one path.
                    removeMessages(MSG_ADD_INIT_FILE);
                    addInitTabs();
                    break;

                case MSG_AFTER_TAB_CLOSE:
                    removeMessages(MSG_AFTER_TAB_CLOSE);
                    // Rechecked because tabs may have been closed during the 500 ms delay.
                    if (mCurrentTabeIndex >= 0 && mList != null && mCurrentTabeIndex < mList.size()) {
                        InerTab current = mList.get(mCurrentTabeIndex);
                        current.onShow();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * A null strip is ignored and the previous one is kept. Strip taps are routed through
     * onTabSelected so list state and visibility stay in step.
     */
    public void setTabstripContaniner(MelsaVioTabWidget tabWidget) {
        if (tabWidget != null) {
            mTabWidget = tabWidget;
            initPopWindow(mTabWidget.getContext().getApplicationContext());
            mTabWidget.setTabSelectionListener(new MelsaVioTabWidget.OnTabSelectionChanged() {

                @Override
                public void onTabSelectionChanged(int tabIndex) {
                    onTabSelected(tabIndex);
                }
            });
        }
    }

    /**
     * Selecting the current index, or an index outside the list, does nothing. Otherwise the old
     * tab is hidden before the new one is shown and recorded. The strip highlight is not touched
     * here, so callers that select from elsewhere also call the strip's setCurrentTabNoCallBack.
     */
    private void onTabSelected(int tabIndex) {
        if (tabIndex == mCurrentTabeIndex) {
            return;
        }
        if (tabIndex < 0 || tabIndex >= mList.size()) {
            return;
        }

        InerTab tab = mList.get(tabIndex);
        // The stored index can be -1 or stale after list changes, so the old tab is hidden only
        // when it still points into the list.
        if (mCurrentTabeIndex >= 0 && mCurrentTabeIndex <= mList.size() - 1) {
            InerTab current = mList.get(mCurrentTabeIndex);
            current.onHide();
        }
        tab.onShow();

        mCurrentTabeIndex = tabIndex;
    }

    public MelsaVioEditText getCurrentEditor() {
        return getEnditor(mCurrentTabeIndex);
    }

    /**
     * Returns null for any out-of-range index, including -1, so getCurrentEditor is null when
     * nothing is selected.
     */
    public MelsaVioEditText getEnditor(int index) {
        if (index >= 0 && index < mList.size()) {
            InerTab tab = mList.get(index);
            return tab.getBody();
        }
        return null;
    }

    public int getCurrentTab() {
        return mCurrentTabeIndex;
    }


    /**
     * A tab not in the list is ignored. Otherwise both the list state and the strip highlight are
     * updated, and the strip does not call back.
     */
    public void setCurrentTab(InerTab tab) {
        if (mList.contains(tab)) {
            int position = mList.indexOf(tab);
            onTabSelected(position);
            mTabWidget.setCurrentTabNoCallBack(position);
            mCurrentTabeIndex = position;
        }

    }

    private void setCurrentTabNoCallBack(int position) {
        if (position >= 0 && position < mList.size()) {
            onTabSelected(position);
            mTabWidget.setCurrentTabNoCallBack(position);
            mCurrentTabeIndex = position;
        }
    }

    /**
     * Returns 0 when no editor is current.
     */
    public int couldDoReplace(String searchWord) {
        return getCurrentEditor() != null ? getCurrentEditor().couldDoReplace(searchWord) : 0;
    }

    /**
     * This is the caller's own list, not a copy. addInitTabs removes its head on each step, so the
     * caller's list is emptied as files are opened.
     */
    private List<String> mInitList = null;

    /**
     * Stays true from addTabs until addInitTabs reaches an empty queue.
     */
    public boolean isAddingInitTabs() {
        return mIsAdding || (mInitList != null && mInitList.size() > 0);
    }

    private boolean mIsAdding = false;

    /**
     * Replaces any pending queue. The first file is handled on a later turn of the main looper,
     * not during this call.
     */
    public void addTabs(List<String> list) {
        mInitList = list;
        mIsAdding = true;
        mHandler.sendEmptyMessage(MSG_ADD_INIT_FILE);
    }

    /**
     * Each call handles one path and reschedules itself 400 ms later. Because each new tab goes to
     * index 0, the last path ends up first: ["a","b","c"] yields order c, b, a, and c is shown
     * when the queue empties.
     */
    private void addInitTabs() {
        if (mInitList != null && mInitList.size() > 0) {
            String filePath = mInitList.get(0);
            InerTab tmp = null;
            // The marker entry creates an untitled tab with empty path and name.
            // saveToRecentFileList then returns at once because the path is empty.
            if (filePath.equals("**##**")) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.edit_text, mTabWidget, false);
                MelsaVioTabstripItem tab = createTabIndicatorView();
                tmp = new InerTab(tab, view, "", "", mTabContent, mActivity);
            } else {
                // An already-open path is selected instead of duplicated, leaving tmp null.
                if (!isOpened(filePath)) {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.edit_text, mTabWidget, false);
                    MelsaVioTabstripItem tab = createTabIndicatorView();
                    File f = new File(filePath);
                    String name = f.getName();
                    tmp = new InerTab(tab, view, filePath, name, mTabContent, mActivity);
                }
            }
            // Without a strip the created tab is dropped and not added to the list.
            if (tmp != null && !mList.contains(tmp)) {
                if (mTabWidget != null) {
                    mList.add(0, tmp);
                    mTabWidget.insertView(tmp.getTopView(), true);
                    MelsaVioEditText edit = tmp.getBody();
                    saveToRecentFileList(edit.getFileName());
                }
            }
            // The head is removed even when no tab was created, so a repeated or already-open path
            // does not stall the queue.
            if (mInitList.size() > 0) {
                mInitList.remove(0);
            }
            mHandler.sendEmptyMessageDelayed(MSG_ADD_INIT_FILE, 400);
            return;
        } else {
            // Final step: hide the previous tab if its index is still valid, then show and select
            // the front tab.
            mHandler.removeMessages(MSG_ADD_INIT_FILE);
            if (mList.size() > 0) {
                int index = 0;
                InerTab tab = mList.get(index);
                if (mCurrentTabeIndex >= 0 && mCurrentTabeIndex <= mList.size() - 1) {
                    InerTab current = mList.get(mCurrentTabeIndex);
                    current.onHide();
                }
                tab.onShow();
                mTabWidget.setCurrentTabNoCallBack(index);

                mCurrentTabeIndex = index;
            }
        }
        // Reached only on the empty-queue step. The per-file branch returns early, so
        // isAddingInitTabs stays true for the whole batch.
        mIsAdding = false;
    }


    private MelsaVioTabstripItem createTabIndicatorView() {
        return new MelsaVioTabstripItem(mActivity.getApplicationContext(), mTabWidget);
    }

    /**
     * False for a null or empty path. When the file is open, its tab is also selected.
     */
    public boolean isOpened(String fileFullPath) {
        return !TextUtils.isEmpty(fileFullPath) && isOpened(fileFullPath, true) >= 0;
    }


    /**
     * When the path is already open, the isOpened call selects that tab and nothing is created.
     * filePath must be non-null. A new tab is inserted at the front, shown, selected, recorded in
     * the recent list and given checkWhetheExternalSD(true).
     */
    public void addNewTab(LayoutInflater inflater, int resId, String filePath, String name) {
        if (isOpened(filePath, true) < 0) {
            View view = inflater.inflate(resId, mTabWidget, false);
            MelsaVioTabstripItem tabstrip = createTabIndicatorView();
            InerTab tab = new InerTab(tabstrip, view, filePath, name, mTabContent, mActivity);
            if (!mList.contains(tab)) {
                if (mTabWidget != null) {
                    // The current tab is hidden before insertion because inserting at 0 shifts
                    // every index, and mCurrentTabeIndex still holds the old position.
                    if (mCurrentTabeIndex >= 0 && mCurrentTabeIndex < mList.size()) {
                        InerTab current = mList.get(mCurrentTabeIndex);
                        current.onHide();
                    }
                    mList.add(0, tab);
                    mTabWidget.insertView(tab.getTopView(), true);
                    InerTab tmptab = mList.get(0);
                    tmptab.onShow();
                    mCurrentTabeIndex = 0;
                    mTabWidget.setCurrentTabNoCallBack(mCurrentTabeIndex);
                    MelsaVioEditText edit = tab.getBody();
                    saveToRecentFileList(edit.getFileName());
                    edit.checkWhetheExternalSD(true);
                }
            }
        }

    }

    public void setActivity(TextEditorMainActivity activity) {
        mActivity = activity;
    }

    /**
     * Adds strip views for list entries from the current child count up to the smaller of the
     * strip's maximum and the list size. For example, 3 children, max 5 and 8 tabs add entries 3
     * and 4. Returns true when any view was added.
     */
    public boolean addPedingShowView() {
        if (mTabWidget == null) {
            return false;
        }
        boolean res = false;
        int childCount = mTabWidget.getChildCount();
        int maxCount = mTabWidget.getMaxChildCount();
        int total = mList.size();
        if (childCount < maxCount && childCount < total) {
            int shouldHaveTotal = Math.min(maxCount, total);
            for (int i = childCount; i < shouldHaveTotal; i++) {
                InerTab tmptab = mList.get(i);
                res = true;
                mTabWidget.addView(tmptab.getTopView());
            }
        }
        return res;
    }


    /**
     * Stops the closeAll chain after the close in progress.
     */
    public void cancelSave() {
        mIsClosingAll = false;
    }

    /**
     * A negative index means the current tab, and an index at or past the list size is ignored. If
     * the target path is already open in some tab (compared case-insensitively), that tab's editor
     * is passed along, without changing the selection.
     */
    public void saveAsFile(String fileFullPath, int index, boolean closetab, String encode) {
        if (index < 0) {
            index = mCurrentTabeIndex;
        }

        if (mList != null && mList.size() > 0 && index < mList.size()) {
            InerTab tab = mList.get(index);
            if (tab != null) {
                int sameIndex = isOpened(fileFullPath, false);
                MelsaVioEditText same = null;
                if (sameIndex >= 0) {
                    same = getEnditor(sameIndex);
                }
                tab.saveAsFile(fileFullPath, index, same, closetab, encode);
            }
        }
    }

    /**
     * A negative index means the current tab.
     */
    public void saveToFile(int index, boolean closetab) {
        if (index < 0) {
            index = mCurrentTabeIndex;
        }

        InerTab tab = mList.get(index);
        if (tab != null) {
            tab.saveToFile(closetab);
        }
    }

    /**
     * Selects and closes the front tab. Each completed close reports to onTabClosedCallBack, which
     * calls closeAll again while the flag holds. Tabs therefore close from the front one at a time
     * until none remain or cancelSave clears the flag.
     */
    public void closeAll() {
        mIsClosingAll = true;
        if (mList.size() > 0) {
            setCurrentTabNoCallBack(0);
            closeTab(0);
        }
    }

    /**
     * The close callback runs only if the tab is still in the list.
     */
    public void closeTabWithoutSave(InerTab tab) {
        tab.closeWithoutSave();
        if (mList.contains(tab)) {
            onTabClosedCallBack(tab);
        }
    }

    public void closeCurentTab() {
        if (mList == null || mCurrentTabeIndex < 0 || mCurrentTabeIndex >= mList.size()) {
            return;
        }
        InerTab tab = mList.get(mCurrentTabeIndex);
        tab.close(mCurrentTabeIndex);
    }

    public void closeTab(InerTab tab) {
        if (mList.contains(tab)) {
            int index = mList.indexOf(tab);
            tab.close(index);
        }
    }

    /**
     * oldindex is taken before removal and is -1 for a tab not in the list. When no tabs remain,
     * the database, stored last-file list and temp folder are cleared and the activity finishes.
     */
    public void onTabClosedCallBack(InerTab tab) {
        int oldindex = mList.indexOf(tab);
        mTabWidget.removeView(tab.getTopView());
        if (mList.contains(tab)) {
            mList.remove(tab);
        }
        if (mList.size() <= 0) {
            TextEditorProvider.clearDB(mActivity);
            SPHelper.getInstance(mActivity).putString("last_file_list", "");
            clearTmpFolder();
            mActivity.finish();
        } else {
            // The closed tab was current, so the previous one is selected, clamped into range.
            // With tabs 0 to 3 and current 2, closing 2 selects 1. Closing current 0 selects the
            // new index 0.
            if (oldindex == mCurrentTabeIndex) {
                int index = oldindex - 1;
                int size = mList.size();
                if (index >= size) {
                    index = size - 1;
                }
                if (index < 0) {
                    index = 0;
                }

                mTabWidget.setCurrentTabNoCallBack(index);
                mCurrentTabeIndex = index;
            } else if (oldindex < mCurrentTabeIndex) {
                mCurrentTabeIndex--;
                mTabWidget.setCurrentTabNoCallBack(mCurrentTabeIndex);
            }

            // Only the strip highlight has moved so far. The new current tab is shown right away
            // when closing all, and otherwise after 500 ms through MSG_AFTER_TAB_CLOSE.
            if (mIsClosingAll) {
                InerTab current = mList.get(mCurrentTabeIndex);
                current.onShow();
                closeAll();
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_AFTER_TAB_CLOSE, 500);
            }
        }
    }

    /**
     * Ignores an index at or past the list size, or a missing strip.
     */
    private void closeTab(int index) {
        if (index < mList.size() && mTabWidget != null) {
            InerTab tab = mList.get(index);
            tab.close(index);
        }
    }

    private PopupWindow mMenu = null;

    /**
     * Shown only when the popup has been built and tabs exist. The list then scrolls to the
     * current tab.
     */
    void showTabList(View anchor) {
        if (mMenu != null && mList.size() > 0) {
            mMenu.showAsDropDown(anchor);
            listView.smoothScrollToPosition(mCurrentTabeIndex);
        }
    }

    /**
     * Dismisses the popup because its anchor may move. Removing pending messages first makes rapid
     * changes collapse into one fix-up 500 ms after the last one.
     */
    public void onConfigurationChanged() {
        if (mMenu != null) {
            mMenu.dismiss();
        }
        mHandler.removeMessages(MSG_ON_CONFIG_CHNAGED);
        mHandler.sendEmptyMessageDelayed(MSG_ON_CONFIG_CHNAGED, 500);
    }

    /**
     * The adapter is built over mList itself, so the popup rows follow the tab list's order and
     * contents.
     */
    @SuppressLint("InflateParams")
    private void initPopWindow(Context context) {
        MyListAdaper mMenuAdapter = new MyListAdaper(context, R.layout.dialog_list_row, mList);

        View contentView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.tab_list_view, null);

        mMenu = new PopupWindow(mTabContent);

        mMenu.setContentView(contentView);
        mMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listView = (ListView) contentView.findViewById(R.id.list);

        listView.setAdapter(mMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMenu.dismiss();
                int index = position;
                int tabCount = mTabWidget.getChildCount();
                if (index >= tabCount) {
                    // The current tab is hidden before the removal shifts indexes.
                    InerTab currenttab = mList.get(mCurrentTabeIndex);
                    currenttab.onHide();

                    InerTab tab = mList.remove(index);
                    mList.add(0, tab);
                    mTabWidget.insertView(tab.getTopView(), true);

                    InerTab tmptab = mList.get(0);
                    tmptab.onShow();

                    mCurrentTabeIndex = 0;
                    mTabWidget.setCurrentTabNoCallBack(0);
                } else {
                    if (index != mCurrentTabeIndex) {
                        onTabSelected(index);
                        mTabWidget.setCurrentTabNoCallBack(index);
                    }
                }
            }
        });
        mMenu.setFocusable(true);
        mMenu.setOutsideTouchable(true);
        // setOutsideTouchable combined with a background drawable lets a touch outside the popup
        // dismiss it.
        mMenu.setBackgroundDrawable(new BitmapDrawable());
    }


    /**
     * Hides the current editor first, then records the file names of tabs that have one. New files
     * with no changes are closed and left out. The JSON array text is stored under last_file_list,
     * or an empty value when the array is empty.
     */
    public void saveInstanceState(Context context) {
        if (getCurrentEditor() != null) {
            getCurrentEditor().onHide();
        }
        JSONArray array = new JSONArray();
        for (InerTab tab : mList) {
            MelsaVioEditText edit = tab.getBody();
            String f = edit.getFileName();
            if (TextUtils.isEmpty(f)) {
                continue;
            } else if (edit.isNewFile() && !edit.isChanged()) {
                edit.onClose();
            } else {
                array.put(f);
            }
        }
        String s = array.length() > 0 ? array.toString() : "";
        SPHelper.getInstance(context).putString("last_file_list", s);
    }


    /**
     * Applies the same filter as saveInstanceState, but neither hides the current editor nor
     * closes unchanged new files.
     */
    public void saveLastFile(Context context, boolean isFinish) {
        JSONArray array = new JSONArray();
        for (InerTab tab : mList) {
            MelsaVioEditText edit = tab.getBody();
            String f = edit.getFileName();
            if (TextUtils.isEmpty(f)) {
                continue;
            } else if (edit.isNewFile() && !edit.isChanged()) {
                continue;
            } else {
                array.put(f);
            }
        }
        String s = array.length() > 0 ? array.toString() : "";
        SPHelper.getInstance(context).putString("last_file_list", s);
    }


    // 取得文件夹大小
    private static long getFileSizes(File f, JSONArray array) throws Exception {
        // Sums the sizes of the children of f whose path contains the last 12 characters of the
        // array entry at the same index, recursing into directories with the same array.
        long size = 0;
        File[] flist = f.listFiles();
        // listFiles must return a non-null array, so f has to be a readable directory.
        for (int i = 0; i < flist.length; i++) {

            // Pairs each child with the array entry at the same position, so the array needs at
            // least as many entries as f has children.
            int length = array.get(i).toString().length();
            // Each entry must be at least 12 characters long for this substring to succeed.
            String suffix = array.get(i).toString().substring(length - 12, length);
            if (flist[i].getPath().contains(suffix)) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSizes(flist[i], array);
                } else {
                    size = size + getFileSize(flist[i]);
                }
            }


        }
        return size;
    }

    // 取得文件大小
    private static long getFileSize(File file) throws Exception {
        // Uses available() on an opened stream as the size. A missing file is created empty,
        // logged, and counted as 0.
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
        } else {
            file.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * One popup row per tab. The current tab's row is blue on grey, a change dot shows when the
     * tab is modified, and the close button closes the tab at that row.
     */
    private class MyListAdaper extends ArrayAdapter<InerTab> {

        private Context mContext;

        public MyListAdaper(Context context, int resource, List<InerTab> objects) {
            super(context, resource, objects);
            mContext = context.getApplicationContext();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            InerTab tab = getItem(position);
            View view;
            ViewHolder holder;
            // A recycled row reuses its holder from the view tag. Colours are set in both branches
            // because a recycled row may still carry another row's highlight.
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                if (mCurrentTabeIndex == position) {
                    holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                    view.setBackgroundResource(R.color.bg_grey);
                } else {
                    holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.text_black));
                    view.setBackgroundResource(R.color.white);
                }
            } else {
                view = View.inflate(mContext, R.layout.tab_list_item, null);
                holder = new ViewHolder();
                holder.mTitle = (TextView) view.findViewById(R.id.f_title);
                if (mCurrentTabeIndex == position) {
                    holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                    view.setBackgroundResource(R.color.bg_grey);
                } else {
                    holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.text_black));
                    view.setBackgroundResource(R.color.white);
                }
                holder.mButton = (ImageButton) view.findViewById(R.id.tabbar_item_close);
                holder.mChDot = (TextView) view.findViewById(R.id.tabbar_item_title_ch);
                view.setTag(holder);
            }
            if (tab != null) {
                String title = tab.getTop().getTitle();
                holder.mChDot.setVisibility(tab.mIsChanged ? View.VISIBLE : View.INVISIBLE);
                holder.mTitle.setText(title);
                // The listener is replaced on every bind, so a recycled row closes the position it
                // now shows rather than the earlier one.
                holder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTab(position);
                        if (mMenu != null) {
                            mMenu.dismiss();
                        }
                    }
                });
            }
            return view;
        }

        private class ViewHolder {
            public TextView mTitle;
            public ImageButton mButton;
            public TextView mChDot;
        }
    }

    public void setTabContentContainer(LinearLayout v) {
        mTabContent = v;
    }

    /**
     * Empties the list, strip and content container, detaches them, and drops the shared instance
     * so getInstance builds a fresh one.
     */
    public void clear() {
        if (mList != null) {
            mList.clear();
        }
        if (mTabWidget != null) {
            mTabWidget.removeAllViews();
            mTabWidget = null;
        }
        if (mTabContent != null) {
            mTabContent.removeAllViews();
            mTabContent = null;
        }
        sInstance = null;
    }

    private void clearTmpFolder() {
        FileUtils.clearDir(TextEditorMainActivity.TMP_FOLDER);
    }

    /**
     * Ignores an empty path, a missing activity, or a file that does not exist. Otherwise stored
     * entries are read without duplicates, the path is moved to the front, and one entry is
     * trimmed when there are more than 10. For example, 10 stored paths plus a new one make 11,
     * and the last is dropped.
     */
    public void saveToRecentFileList(String fileFullPath) {
        if (TextUtils.isEmpty(fileFullPath) || mActivity == null) {
            return;
        }
        File f = new File(fileFullPath);
        if (!f.exists()) {
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        SPHelper sp = SPHelper.getInstance(mActivity.getApplicationContext());
        String listString = sp.getString("recent_file_list", "");
        if (!TextUtils.isEmpty(listString)) {
            try {
                JSONArray o = new JSONArray(listString);
                int len = o.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        String s = o.getString(i);
                        if (!TextUtils.isEmpty(s) && !list.contains(s)) {
                            list.add(s);
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }

        if (!list.contains(fileFullPath)) {
            list.add(0, fileFullPath);
        } else {
            list.remove(fileFullPath);
            list.add(0, fileFullPath);
        }
        int listSize = list.size();
        if (listSize > 10) {
            list.remove(list.size() - 1);
        }
        JSONArray o = new JSONArray();
        for (String s : list) {
            if (!TextUtils.isEmpty(s)) {
                o.put(s);
            }
        }
        sp.putString("recent_file_list", o.toString());
    }

    /**
     * Applies only to the current tab, and does nothing when no tab is selected.
     */
    public void changeEncode(String newEncode) {
        if (mCurrentTabeIndex >= 0 && mCurrentTabeIndex < mList.size()) {
            InerTab tab = mList.get(mCurrentTabeIndex);
            tab.changeEncode(newEncode);
        }
    }


}
