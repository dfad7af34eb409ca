/*
 * Builds the tab bar by inflating a layout that holds the tab strip, a tab list button and an add
 * button, and by limiting the strip to the width the buttons leave free. Both constructors run
 * init. init gives the MelsaVioTabManager singleton the strip. Nearly every public method forwards
 * to that manager, so tab state lives there and is shared by every host. setActivity and
 * setTextViewContainer pass it the activity and the content area. The add button calls newTab on
 * the manager's mActivity field.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.activity.TextEditorMainActivity;

import java.util.List;

/**
 * Holds the tab strip with its tab list and add buttons and forwards tab
 * operations to {@link MelsaVioTabManager}.
 */
public class MelsaVioTabHosts extends LinearLayout {

    /**
     * Shared manager holding the tabs, assigned in init.
     */
    private MelsaVioTabManager mTabeManager;
    private MelsaVioTabWidget mTabWidget;
    private ImageButton mListButton = null;
    private View mLeftBaseView;

    public MelsaVioTabHosts(Context context) {
        super(context);
        init();
    }

    public MelsaVioTabHosts(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTabeManager = MelsaVioTabManager.getInstance();

        // Inflated with no parent, so the layout_ attributes of the inflated root are dropped and
        // addView gives it default LinearLayout parameters.
        View mView = inflate(getContext(), R.layout.melsavio_tabs_host, null);
        addView(mView);

        mTabWidget = (MelsaVioTabWidget) mView.findViewById(R.id.tabWidgets);
        // The manager places its tab views in this strip.
        mTabeManager.setTabstripContaniner(mTabWidget);

        mListButton = (ImageButton) mView.findViewById(R.id.tab_list_btn);
        mListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTabList();
            }
        });

        mLeftBaseView = mView.findViewById(R.id.add_btn);
        mLeftBaseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads mActivity from the manager, so the manager must already hold an activity
                // when the button is pressed.
                mTabeManager.mActivity.newTab();
            }
        });

    }


    /**
     * Asks the manager for the tab list, passing it the list button.
     */
    private void showTabList() {
        mTabeManager.showTabList(mListButton);
    }

    public void setActivity(TextEditorMainActivity activity) {
        mTabeManager.setActivity(activity);
    }

    /**
     * Sets the layout that holds the editor views of the tabs.
     */
    public void setTextViewContainer(LinearLayout container) {
        mTabeManager.setTabContentContainer(container);
    }

    /**
     * Returns the editor of the current tab.
     */
    public MelsaVioEditText getCurrentEditor() {
        return mTabeManager.getCurrentEditor();
    }

    public MelsaVioEditText getEnditor(int i) {
        return mTabeManager.getEnditor(i);
    }

    public void saveToFile(int index, boolean closetab) {
        mTabeManager.saveToFile(index, closetab);
    }

    public void saveAsFile(String fPath, int index, boolean closetab, String encode) {
        mTabeManager.saveAsFile(fPath, index, closetab, encode);
    }

    public void changeEncode(String encode) {
        mTabeManager.changeEncode(encode);
    }

    public void closeAll() {
        mTabeManager.closeAll();
    }

    public void cancelSave() {
        mTabeManager.cancelSave();
    }

    public void saveInstanceState(Context context) {
        mTabeManager.saveInstanceState(context);
    }

    public void saveLastFile(Context context, boolean isFinish) {
        mTabeManager.saveLastFile(context, isFinish);
    }

    /**
     * Skips the call when there is no manager, and any exception from the manager is ignored.
     */
    public void clear() {
        try {
            if (mTabeManager != null) mTabeManager.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Gets the inflater from the context's system services and passes it, with the resource id,
     * path and name, to the manager.
     */
    public void addTab(int resId, String filePath, String name) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTabeManager.addNewTab(mInflater, resId, filePath, name);
    }

    public void addTabs(List<String> mLastOpenFiles) {
        mTabeManager.addTabs(mLastOpenFiles);
    }

    public boolean isAddingInitTabs() {
        return mTabeManager == null ? false : mTabeManager.isAddingInitTabs();
    }

    public void closeCurentTab() {
        mTabeManager.closeCurentTab();
    }

    public int couldDoReplace(String find) {
        return mTabeManager.couldDoReplace(find);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both casts require the buttons to sit in a RelativeLayout within the inflated layout.
        RelativeLayout.LayoutParams mListButtonLayoutParams = (RelativeLayout.LayoutParams) mListButton.getLayoutParams();
        RelativeLayout.LayoutParams mLeftBaseLayoutParams = (RelativeLayout.LayoutParams) mLeftBaseView.getLayoutParams();
        // The room left for tabs is the host width minus both buttons' measured widths and side
        // margins. Example: at w = 720, a list button 48 wide with margins 4 and 4 and an add
        // button 48 wide with margins 0 and 8 take 112, leaving 608.
        int mLeftButtonTotalWidth = mListButtonLayoutParams.leftMargin + mListButtonLayoutParams.rightMargin + mLeftBaseLayoutParams.leftMargin +
                mLeftBaseLayoutParams.rightMargin + mListButton.getMeasuredWidth() + mLeftBaseView.getMeasuredWidth();
        int maxTabwidthWithMarginLeft = w - mLeftButtonTotalWidth;
        mTabWidget.setMaxWidth(maxTabwidthWithMarginLeft);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the manager update the tabs once the view has taken in the new configuration.
        mTabeManager.onConfigurationChanged();
    }
}
