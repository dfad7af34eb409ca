/*
 * Drives the editor's title-bar menus: five title buttons share one PopupWindow whose ListView is
 * backed by a single MenuListAdapter that is cleared and refilled with localized strings each time
 * a button is tapped. A tapped row's text flows back into onMenuClick, which matches it against
 * string resources and calls into the activity, the tab host or the current editor. Some rows
 * carry switches that change editor settings or the persisted status-bar flag directly. The
 * adapter only exists after initPopWindow runs, so the constructor must call it before any click
 * or showedit call can happen.
 */
package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.helper.UpdateHelper;
import com.melsavio.texteditor.util.SPUtils;
import com.melsavio.texteditor.util.ToastUtils;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MenuHandler implements View.OnClickListener {
	/**
	 * Preference key under which SPUtils stores whether the bottom status bar is shown; it
	 * defaults to true when nothing is stored.
	 */
	public static String STATUSBAR = "STATUSBAR";
	private TextEditorMainActivity mActivity;
	private View mTitleView;
	private MelsaVioTabHosts mHosts;
	private PopupWindow mMenu = null;
	TextView mFileBtn;
	TextView mEditBtn;
	TextView mViewBtn;
	TextView mMoreBtn;
	TextView mHelpBtn;
	private boolean mSizeMax;
	private boolean mSizeMin;
	private ArrayList<String> mFilesData = new ArrayList<String>();
	private ArrayList<String> mViewsData = new ArrayList<String>();
	/**
	 * The popup is focusable, so key presses go to its list and not to the activity; this listener
	 * lets the hardware Menu key close an open menu. It returns false so the key event still goes
	 * on to normal handling.
	 */
	private android.view.View.OnKeyListener mKeyLis = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_MENU && event != null
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& mMenu != null && mMenu.isShowing()) {
				mMenu.dismiss();
			}
			return false;
		}
	};
	LinearLayout mStatusView;

	/**
	 * The activity must already have its content view set, because the status bar, the title bar
	 * and its buttons are looked up by id here.
	 */
	public MenuHandler(TextEditorMainActivity activity, MelsaVioTabHosts hosts) {
		mActivity = activity;
		mHosts = hosts;
		mStatusView = (LinearLayout) mActivity.findViewById(R.id.bottom_layout);
		mTitleView = mActivity.findViewById(R.id.title_top_view);
		mFileBtn = (TextView) mTitleView.findViewById(R.id.files);
		mFileBtn.setFocusable(true);
		mFileBtn.setOnClickListener(this);

		mEditBtn = (TextView) mTitleView.findViewById(R.id.edit);
		mEditBtn.setOnClickListener(this);

		mViewBtn = (TextView) mTitleView.findViewById(R.id.views);
		mViewBtn.setOnClickListener(this);

		mMoreBtn = (TextView) mTitleView.findViewById(R.id.more);
		mMoreBtn.setOnClickListener(this);

		mHelpBtn = (TextView) mTitleView.findViewById(R.id.help);
		mHelpBtn.setOnClickListener(this);

		// Both new-tab icons, new_icon and new_icon_r, do the same thing and open an empty tab.
		View new_icon = mTitleView.findViewById(R.id.new_icon);
		new_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.newTab();
			}
		});
		View new_icon_r = mTitleView.findViewById(R.id.new_icon_r);
		new_icon_r.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.newTab();
				
			}
		});
		// initMenuData only fills mFilesData, but initPopWindow creates mMenuAdapter and mMenu,
		// which every menu-showing path dereferences.
		initMenuData();
		initPopWindow();
	}

	/**
	 * Rebuilt on every Files tap so the list matches the current tab. A read-only editor gets four
	 * items without Save and Save As, and with no editor the tab is treated as writable and all
	 * six items are listed.
	 */
	private void initMenuData() {
		boolean isReadOnly = false;
		if (mHosts.getCurrentEditor() != null) {
			isReadOnly = mHosts.getCurrentEditor().getReadOnly();
		}
		mFilesData.clear();
		if (isReadOnly) {
			String[] Files = {
					mActivity.getResources().getString(R.string.new_tab),
					mActivity.getResources().getString(R.string.open),
					mActivity.getResources().getString(R.string.print),
					mActivity.getResources().getString(R.string.quit), };
			Collections.addAll(mFilesData, Files);
		} else {
			String[] Files = {
					mActivity.getResources().getString(R.string.new_tab),
					mActivity.getResources().getString(R.string.open),
					mActivity.getResources().getString(R.string.save),
					mActivity.getResources().getString(R.string.save_as),
					mActivity.getResources().getString(R.string.print),
					mActivity.getResources().getString(R.string.quit), };
			Collections.addAll(mFilesData, Files);
		}
	}
	/**
	 * Shows the Edit items anchored at the bottom-left of the title view with a 5 px offset,
	 * without marking the Edit button as selected, unlike the dropdown opened from the Edit button
	 * itself.
	 */
	public void showedit() {
		unselectBtns();
		mMenuAdapter.clear();
		String[] Edit = {
				mActivity.getResources().getString(R.string.undo),
				mActivity.getResources().getString(R.string.redo),
				mActivity.getResources().getString(R.string.cut),
				mActivity.getResources().getString(R.string.copy),
				mActivity.getResources().getString(R.string.paste),
				mActivity.getResources().getString(R.string.search),
				mActivity.getResources().getString(R.string.replace),
				mActivity.getResources().getString(R.string.select_all) };
		mMenuAdapter.addAll(Edit);
		mMenu.showAtLocation(mTitleView, Gravity.BOTTOM | Gravity.LEFT, 5, 5);
	}
	/**
	 * Jump is always placed at index 2 here, between the two switch rows and the font rows.
	 * setJumpVisiblity then removes it again when the current editor does not show line numbers.
	 */
	private void initViewsData() {
		mViewsData.clear();
		String[] Views = { mActivity.getResources().getString(R.string.auto_resize),
				mActivity.getResources().getString(R.string.line_num),
				mActivity.getResources().getString(R.string.jump_menu),
				mActivity.getResources().getString(R.string.inc_font),
				mActivity.getResources().getString(R.string.di_font),
				mActivity.getResources().getString(R.string.status_bar),
				};
		Collections.addAll(mViewsData, Views);
	}

	@Override
	public void onClick(View v) {
		// Every case first clears all button highlights and the adapter, so only one menu's items
		// and one selected button exist at a time. The -9 px x offset lines the dropdown up under
		// its button.
		int id = v.getId();
		switch (id) {
		case R.id.files:
		unselectBtns();
			mFileBtn.setSelected(true);
			mMenuAdapter.clear();
			initMenuData();
			mMenuAdapter.addAll(mFilesData);
			mMenu.showAsDropDown(v, -9, 0);
			break;
		case R.id.edit:
			unselectBtns();
			mEditBtn.setSelected(true);
			mMenuAdapter.clear();
			String[] Edit = {
					mActivity.getResources().getString(R.string.undo),
					mActivity.getResources().getString(R.string.redo),
					mActivity.getResources().getString(R.string.cut),
					mActivity.getResources().getString(R.string.copy),
					mActivity.getResources().getString(R.string.paste),
					mActivity.getResources().getString(R.string.search),
					mActivity.getResources().getString(R.string.replace),
					mActivity.getResources().getString(R.string.select_all) };
			mMenuAdapter.addAll(Edit);
			mMenu.showAsDropDown(v, -9, 0);
			break;
		case R.id.views:
		unselectBtns();
			mViewBtn.setSelected(true);
			mMenuAdapter.clear();
			initViewsData();
			mMenuAdapter.addAll(mViewsData);
			// Must run after addAll so the adapter already holds the Views rows that the index-2
			// insert or removal works on.
			setJumpVisiblity();
			mMenu.showAsDropDown(v, -9, 0);
			break;
		case R.id.help:
		unselectBtns();
			mHelpBtn.setSelected(true);
			mMenuAdapter.clear();
			String[] Help = { mActivity.getResources().getString(R.string.about), mActivity.getResources().getString(R.string.response),
					mActivity.getResources().getString(R.string.update),
					mActivity.getResources().getString(R.string.shotcut), };
			mMenuAdapter.addAll(Help);
			mMenu.showAsDropDown(v, -9, 0);
			break;
		case R.id.more:
		unselectBtns();
			mMoreBtn.setSelected(true);
			mMenuAdapter.clear();
			// With no hosts or no editor nothing is shown and the More button is unselected; the
			// IME is still hidden.
			if (mHosts == null) {
				mMoreBtn.setSelected(false);
				break;
			}
			MelsaVioEditText e = mHosts.getCurrentEditor();
			if (e == null) {
				mMoreBtn.setSelected(false);
				break;
			}
			// New files have no charset to change yet, so the More menu for them omits the charset
			// entry and shows only line-break and input-method items.
			boolean isNew = e.isNewFile();
			if (isNew) {
				String[] More = { mActivity.getResources().getString(R.string.change_linebreak),
				mActivity.getResources().getString(R.string.change_IME) };
				mMenuAdapter.addAll(More);
			}else{
				String[] More = { mActivity.getResources().getString(R.string.change_charset),
						mActivity.getResources().getString(R.string.change_linebreak),
						mActivity.getResources().getString(R.string.change_IME) };
				mMenuAdapter.addAll(More);
			}
			mMenu.showAsDropDown(v, -9, 0);
			break;

		default:
			break;
		}
		// Runs after every branch, including default and the early breaks, so any title-button tap
		// also hides the soft keyboard.
		TextEditorMainActivity.hideIME(mActivity, mTitleView);
	}

	private MenuListAdapter mMenuAdapter = null;

	/**
	 * Builds the one shared popup and list; the adapter starts empty and is filled per menu in
	 * onClick.
	 */
	@SuppressLint("InflateParams")
	private void initPopWindow() {
		mMenuAdapter = new MenuListAdapter(mActivity, R.layout.dialog_list_row,
				new ArrayList<String>());
		final View contentView = LayoutInflater.from(
				mActivity.getApplicationContext()).inflate(
				R.layout.menu_view, null);
		contentView.setBackgroundResource(R.mipmap.common_popup_bg);
		mMenu = new PopupWindow(mActivity.findViewById(R.id.mainLayout));
		mMenu.setContentView(contentView);
		mMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView listView = (ListView) contentView.findViewById(R.id.list);
		listView.setAdapter(mMenuAdapter);
		// Dispatch goes by the row's text, not its position, because the same adapter holds
		// different item lists for each menu.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onMenuClick(mMenuAdapter.getItem(position), view);
			}
		});
		listView.setOnKeyListener(mKeyLis);
		mMenu.setFocusable(true); // 设置允许在外点击消失
		mMenu.setOutsideTouchable(true);
		// Giving the popup a non-null background is what lets touches outside it and the Back key
		// dismiss it.
		mMenu.setBackgroundDrawable(new BitmapDrawable());
		// Any dismissal, by outside touch, key or item choice, clears the title-button highlight.
		final PopupWindow.OnDismissListener l = new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				unselectBtns();
			}
		};
		mMenu.setOnDismissListener(l);
	}
	private void unselectBtns(){
		mViewBtn.setSelected(false);
		mEditBtn.setSelected(false);
		mFileBtn.setSelected(false);
		mMoreBtn.setSelected(false);
		mHelpBtn.setSelected(false);
	}

	/**
	 * Matches the chosen text against each resource string in turn with separate ifs, so exactly
	 * one action fires for a given item. An empty string just closes the menu.
	 */
	private void onMenuClick(String s, View view) {
		if (TextUtils.isEmpty(s)) {
			mMenu.dismiss();
			return;
		}

		// These File actions and the following Edit and dialog-opening actions sit outside the
		// nesting below, so they run before the popup is closed at the end.
		if (s.equals(mActivity.getResources().getString(R.string.new_tab))) {
			mActivity.newTab();
		}
		if (s.equals(mActivity.getResources().getString(R.string.open))) {
			mActivity.onOpenClick();
		}
		if (s.equals(mActivity.getResources().getString(R.string.save))) {
			mActivity.onSaveClick(-1,false);
		}
		if (s.equals(mActivity.getResources().getString(R.string.save_as))) {
			mActivity.onSaveAsClick();
		}
		// Print, undo, redo and the clipboard actions are skipped silently when no editor is open.
		if (s.equals(mActivity.getResources().getString(R.string.print))
				&& mHosts.getCurrentEditor() != null) {
			mActivity.printDocument(mHosts.getCurrentEditor());
		}
		if (s.equals(mActivity.getResources().getString(R.string.quit))) {
			mHosts.closeAll();
		}

		if (s.equals(mActivity.getResources().getString(R.string.undo))
				&& mHosts.getCurrentEditor() != null) {
			mHosts.getCurrentEditor().unDo();
		}
		if (s.equals(mActivity.getResources().getString(R.string.redo))
				&& mHosts.getCurrentEditor() != null) {
			mHosts.getCurrentEditor().reDo();
		}
		// Search, replace, jump, charset and line-break each hide the title bar first and then
		// show their own panel from the activity.
		if (s.equals(mActivity.getResources().getString(R.string.search))) {
			mActivity.hideTitleView();
			mActivity.mSearchViewHandler.showSearch();
		}
		if (s.equals(mActivity.getResources().getString(R.string.replace))) {
			mActivity.hideTitleView();
			mActivity.mSearchViewHandler.showReplace();
		}
		if (s.equals(mActivity.getResources().getString(R.string.jump_menu))) {
			mActivity.hideTitleView();
			mActivity.mJumpViewHandler.showView();
		}

		if (mActivity.getResources().getString(R.string.change_charset).equals(
				s)) {
			mActivity.hideTitleView();
			mActivity.mEncodeViewHandler.showView();
		}
		if (mActivity.getResources().getString(R.string.change_linebreak).equals(
				s)) {
			mActivity.hideTitleView();
			mActivity.mLinebreakHandler.showView();
		}
		// Auto-resize and line-number rows are driven by their switches in MenuListAdapter, so
		// tapping the row text does nothing here and the popup stays open.
		if (!s.equals(mActivity.getResources().getString(R.string.auto_resize)) && !s.equals(mActivity.getResources().getString(R.string.line_num))) {
			
		// Font size is in pixels and changes in 4 px steps. At 148 a tap sets 152, and the next
		// tap sees 152 >= 150 and shows the largest-font toast instead.
		if (s.equals(mActivity.getResources().getString(R.string.inc_font))
				&& mHosts.getCurrentEditor() != null) {
			MelsaVioEditText e = mHosts.getCurrentEditor();
			float size = e.getTextSize();
			if (size >= 150) {
				mSizeMax = true;
				view.setSelected(false);
				ToastUtils.showToast(mActivity, mActivity.getResources()
						.getString(R.string.toust_largest_font));
			} else {
				// Passing COMPLEX_UNIT_PX keeps the new size in the same unit that getTextSize
				// returned, so no density scaling is applied twice.
				e.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 4);
			}
		}
		if (s.equals(mActivity.getResources().getString(R.string.di_font))
				&& mHosts.getCurrentEditor() != null) {
			MelsaVioEditText e = mHosts.getCurrentEditor();
			float size = e.getTextSize();
			// Shrinking stops at 14 px or below. At 16 a tap sets 12, and the next tap shows the
			// smallest-font toast.
			if (size <= 14) {
				mSizeMin = true;
				view.setSelected(false);
				ToastUtils.showToast(mActivity ,mActivity.getResources()
						.getString(R.string.toust_smallest_font));
			} else {
				e.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 4);
			}
		}

		if (s.equals(mActivity.getResources().getString(R.string.about))) {
			Intent i = new Intent(mActivity, AboutActivityV2.class);
			mActivity.startActivity(i);
		}
		// The status-bar row is also switch-driven, so for it none of the following actions run
		// and the menu is not dismissed.
		if (!s.equals(mActivity.getResources().getString(R.string.status_bar))) {
			if (s.equals(mActivity.getResources().getString(R.string.response))) {
				// Opens the feedback screen for the feedback library's default conversation,
				// passing its id as the conversation_id extra.
				FeedbackAgent agent = new FeedbackAgent(mActivity);
				String id = agent.getDefaultConversation().getId();
				Intent intent = new Intent(mActivity, FeedbackAvtivity.class);
				intent.putExtra("conversation_id", id);
				mActivity.startActivity(intent);
			}
			if (s.equals(mActivity.getResources().getString(R.string.update))) {
				UpdateHelper.manuallyCheckUpdate(mActivity);
			}
			if (mActivity.getResources().getString(R.string.paste).equals(s)
					&& mHosts.getCurrentEditor() != null) {
				mHosts.getCurrentEditor().paste();

			}
			if (mActivity.getResources().getString(R.string.shotcut).equals(s)) {
				Intent i = new Intent(mActivity,
						MyShotcutKeyMappingActivity.class);
				mActivity.startActivity(i);

			}
			if (mActivity.getResources().getString(R.string.select_all).equals(s)
					&& mHosts.getCurrentEditor() != null) {
				mHosts.getCurrentEditor().selectAll();
			}
			if (mActivity.getResources().getString(R.string.copy).equals(s)
					&& mHosts.getCurrentEditor() != null) {
				mHosts.getCurrentEditor().copy();
			}
			if (mActivity.getResources().getString(R.string.cut).equals(s)
					&& mHosts.getCurrentEditor() != null) {
				mHosts.getCurrentEditor().cut();
			}
			// Opens the system input-method picker so the user can switch keyboards.
			if (mActivity.getResources().getString(R.string.change_IME).equals(s)) {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showInputMethodPicker();
			}
			
			    // Font rows keep the menu open so the size can be stepped several times in a row;
			    // every other item closes it here.
			    if (!(s.equals(mActivity.getResources().getString(R.string.inc_font)))
					&& !(s.equals(mActivity.getResources().getString(R.string.di_font)))) {
				mMenu.dismiss();
			}
		}
	}
	}
	/**
	 * Inner class so rows can read the current editor through mHosts and update mStatusView.
	 */
	private class MenuListAdapter extends ArrayAdapter<String> {

		/**
		 * Rows whose text is in this list (redo, paste, replace, print, decrease font) get a
		 * visible separator line below them, marking the end of a group in their menu. The field
		 * initializer reads mActivity, which is already set because the adapter is only created
		 * from initPopWindow.
		 */
		private String[] mMenulistStrings = { getString(R.string.redo),
				getString(R.string.paste), getString(R.string.replace),
				getString(R.string.print), getString(R.string.di_font), };
		private List<String> tempList = Arrays.asList(mMenulistStrings);
		private Context mContext;

		public MenuListAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			mContext = context;
		}

		/**
		 * A new row is inflated on every call and convertView is ignored, so a switch listener
		 * from one row is never reused for another item.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			String text = getItem(position);
			if (tempList.contains(text)) {
				view = android.view.View.inflate(mContext,
						R.layout.dialog_list_row, null);
				View menulineView = view.findViewById(R.id.menu_lienview);
				TextView textView = (TextView) view.findViewById(R.id.textView1);
				View mySwitch = view
						.findViewById(R.id.switch_btn);
				mySwitch.setVisibility(View.GONE);
				textView.setText(text);
				menulineView.setVisibility(View.VISIBLE);
			} else {
				view = android.view.View.inflate(mContext,
						R.layout.dialog_list_row, null);
				final TextView textv = (TextView) view
						.findViewById(R.id.textView1);
				SwitchCompat mSwitch = (SwitchCompat) view
						.findViewById(R.id.switch_btn);
				mSwitch.setTextOff("");
				mSwitch.setTextOn("");
				mSwitch.setTrackResource(R.drawable.switch_track);
				mSwitch.setThumbResource(R.mipmap.thumb_enable);
				textv.setText(text);
				// The switch reflects the current editor's auto-resize setting, or on when no tab
				// is open. Toggling applies to whichever editor is current at that moment.
				if (text.equals(mActivity.getResources().getString(R.string.auto_resize))) {
					mSwitch.setVisibility(View.VISIBLE);
					MelsaVioEditText e = mHosts.getCurrentEditor();
					boolean value;
					if(e==null){
						value = true;
					}else{
						value = e.getAutoResize();
					}
					mSwitch.setChecked(value);
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							MelsaVioEditText e = mHosts.getCurrentEditor();
							if(e!=null){
								e.setAutoResize(isChecked);
							}
							
						}
					});
				} else if(text.equals(mActivity.getResources().getString(R.string.line_num))){
					mSwitch.setVisibility(View.VISIBLE);
					MelsaVioEditText e = mHosts.getCurrentEditor();
					boolean value;
					if(e==null){
						value = false;
					}else{
						value = e.getShownLineNumber();
					}
					mSwitch.setChecked(value);
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							MelsaVioEditText e = mHosts.getCurrentEditor();
							if(e!=null){
								e.setShownLineNumber(isChecked);
								setJumpVisiblity();
							}
						}
					});
				}else if(text.equals(mActivity.getResources().getString(R.string.status_bar))){
					mSwitch.setVisibility(View.VISIBLE);
					// Reads the persisted flag with true as default. Each toggle both shows or
					// hides the bottom bar and saves the new value, so the choice outlasts the
					// popup.
					boolean value = (Boolean) SPUtils.get(mContext, STATUSBAR , true);
					mSwitch.setChecked(value);
							mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								mStatusView.setVisibility(View.VISIBLE);
								SPUtils.put(mContext, STATUSBAR, isChecked);
							} else {
								mStatusView.setVisibility(View.GONE);
								SPUtils.put(mContext, STATUSBAR, isChecked);
							}
						}
					});
				}else if(text.equals(mActivity.getResources().getString(R.string.jump_menu))){
					// The Jump row is kept unfocused and unselected.
					view.setFocusable(false);
					view.setSelected(false);
				}else{
					mSwitch.setVisibility(View.GONE);
				}
			}
			return view;
		}

		private String getString(int id) {
			return mActivity.getResources().getString(id);
		}

	}
	
	/**
	 * Keeps the Jump item present exactly when the current editor shows line numbers. mViewsData
	 * and the adapter are changed together so both lists stay in step.
	 */
	private void setJumpVisiblity(){
		MelsaVioEditText e = mHosts.getCurrentEditor();
		boolean v;
		if(e==null){
			v = false;
		}else{
			v = e.getShownLineNumber();
		}
		String jump_menu = mActivity.getResources().getString(R.string.jump_menu); 
		if(v){
			if(!mViewsData.contains(jump_menu)){
				// Index 2 matches the position in initViewsData, right after the auto-resize and
				// line-number rows. The contains check prevents a second copy when line numbers
				// are already on.
				mViewsData.add(2, jump_menu);
				mMenuAdapter.insert(jump_menu, 2);
			}
		}else{
			// Removes by value, so it works whatever position Jump currently holds.
			if(mViewsData.contains(jump_menu)){
				mViewsData.remove(jump_menu);
				mMenuAdapter.remove(jump_menu);
			}
		}
	}

}
