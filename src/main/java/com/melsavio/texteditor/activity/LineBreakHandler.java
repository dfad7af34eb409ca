/*
 * Manages a line-break bar that shows the current editor's line-break style and lets the user pick
 * MAC, UNIX or WINDOWS from a popup list. A name's position in the list is the integer the
 * editor's getLineBreak returns and setLineBreak takes. When OK is pressed, the label text is
 * mapped back to that integer by name. initView binds the views, refills the name list and builds
 * a new popup each time it runs: once at construction and again on every configuration change,
 * when the bar is re-inflated. showView refreshes both labels from the editor before sliding the
 * bar in.
 */
package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("InflateParams")
class LineBreakHandler {
	private PopupWindow mMenu = null;
	private LinearLayout mContainer = null;
	private MelsaVioTabHosts mHosts = null;

	private Activity mActivity = null;
	private View mView = null;
	private LayoutInflater mInflater = null;

	/**
	 * Backs both the popup rows and the label lookups; initView clears it before refilling it from
	 * LINEBREAKNAME, so a rebuild never duplicates entries.
	 */
	private List<String> mLineBreakList = new ArrayList<String>();
	/**
	 * The order is the mapping to line-break codes, e.g. code 1 shows UNIX and code 2 shows
	 * WINDOWS.
	 */
	private static String[] LINEBREAKNAME = { "MAC", "UNIX", "WINDOWS" };
	private ArrayAdapter<String> mMenuAdapter = null;

	private TextView linebreakSpinner;
	private TextView currentLineBreak;

	public LineBreakHandler(Activity activity, LinearLayout container,
			MelsaVioTabHosts hosts) {
		mActivity = activity;
		mContainer = container;
		mHosts = hosts;

		mInflater = mActivity.getLayoutInflater();
		mView = mInflater.inflate(R.layout.title_linebreak, null);
		mView.setVisibility(View.GONE);
		initView();
		mContainer.addView(mView);
	}

	/**
	 * The adapter shares mLineBreakList, so a refill in initView is what the popup lists.
	 */
	private void initPopWindow() {
		mMenuAdapter = new EncodeingAdaper(mActivity, R.layout.dialog_list_row,
				mLineBreakList);
		View contentView = LayoutInflater.from(
				mActivity.getApplicationContext()).inflate(R.layout.menu_view,
				null);
		contentView.setBackgroundResource(R.mipmap.common_popup_bg);
		mMenu = new PopupWindow(mActivity.findViewById(R.id.mainLayout));
		mMenu.setContentView(contentView);
		mMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView listView = (ListView) contentView.findViewById(R.id.list);
		listView.setAdapter(mMenuAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onMenuClick(mMenuAdapter.getItem(position));
			}
		});

		// With focusable and outside-touchable set and a background drawable present, a tap
		// outside the popup closes it.
		mMenu.setFocusable(true);
		mMenu.setOutsideTouchable(true);
		mMenu.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * A choice only changes the label and closes the popup; the editor is changed only when OK is
	 * pressed.
	 */
	private void onMenuClick(String s) {
		linebreakSpinner.setText(s);
		mMenu.dismiss();
	}

	public void onConfigChanged() {
		boolean isLineBreakShown = false;
		if (mView != null && mView.getVisibility() == View.VISIBLE) {
			isLineBreakShown = true;
		}

		if (mView != null)
			mContainer.removeView(mView);
		mView = mInflater.inflate(R.layout.title_linebreak, null);
		mContainer.addView(mView);
		initView();

		mView.setVisibility(isLineBreakShown ? View.VISIBLE : View.GONE);
	}

	public void showView() {
		if (mHosts.getCurrentEditor() != null) {
			// Both labels are refreshed here because the tab or its line break may have changed
			// since initView last ran.
			int lineBreak = mHosts.getCurrentEditor().getLineBreak();
			getLinebreakShownString(lineBreak);
			linebreakSpinner.setText(mLineBreakList.get(lineBreak));
			currentLineBreak.setText(mLineBreakList.get(lineBreak));
		}
		slidinFromTop(mView);
	}

	public boolean hideSelf() {
		boolean result = false;
		if (mView.getVisibility() == View.VISIBLE) {
			mView.setVisibility(View.GONE);
			result = true;
		}
		return result;
	}

	private void initView() {
		currentLineBreak = (TextView) mView
				.findViewById(R.id.current_linebreak);
		// Defaults to code 0, shown as MAC, when no editor is open.
		int lineBreak = 0;
		if (mHosts.getCurrentEditor() != null)
			lineBreak = mHosts.getCurrentEditor().getLineBreak();
		mLineBreakList.clear();
		Collections.addAll(mLineBreakList, LINEBREAKNAME);
		linebreakSpinner = (TextView) mView.findViewById(R.id.linebreak_spinner);
		linebreakSpinner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMenu.showAsDropDown(linebreakSpinner);
			}
		});
		TextView linebreakOk = (TextView) mView
				.findViewById(R.id.linebreak_ok);
		linebreakOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MelsaVioEditText editor;
				CharSequence select = linebreakSpinner.getText();
				if (select != null) {
					String lineBreakName = (String) select;
					// Only a listed name is applied; its index becomes the new code, e.g. WINDOWS
					// sets 2. The bar slides out whether or not anything was applied.
					if ((mHosts.getCurrentEditor() != null)
							&& (mLineBreakList.contains(lineBreakName))) {
						editor = mHosts.getCurrentEditor();
						editor.setLineBreak(getLineBreakNameIndex(lineBreakName));
					}
				}
				slidoutFromTop(mView);
			}
		});
		linebreakSpinner.setText(mLineBreakList.get(lineBreak));
		currentLineBreak.setText(mLineBreakList.get(lineBreak));
		View lineBreakClose = mView
				.findViewById(R.id.title_linebreak_close);
		lineBreakClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidoutFromTop(mView);
			}
		});
		// The popup is built last, after the list is filled; the label's click listener shows
		// mMenu, which this call replaces on every rebuild.
		initPopWindow();
	}

	/**
	 * Sets the view to GONE at once and starts a 200 ms upward move of 50 px on it; the early
	 * return makes repeated calls do nothing.
	 */
	private void slidoutFromTop(View v) {
		if (v.getVisibility() == View.GONE)
			return;
		int duration = 200;
		TranslateAnimation anima = new TranslateAnimation(0.0f, 0.0f, 0.0f,
				-50.0f);
		anima.setDuration(duration);
		v.setVisibility(View.GONE);
		v.startAnimation(anima);
	}

	/**
	 * Makes the view visible and moves it down from 50 px above into place over 200 ms; it does
	 * nothing if the view is already visible.
	 */
	private void slidinFromTop(View v) {
		if (v.getVisibility() == View.VISIBLE)
			return;
		int duration = 200;
		TranslateAnimation anima = new TranslateAnimation(0.0f, 0.0f, -50.0f,
				0.0f);
		anima.setDuration(duration);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(anima);
	}

	/**
	 * Maps a code to its name; any code outside 0 to 2, e.g. -1 or 5, falls back to MAC.
	 */
	private String getLinebreakShownString(int lineBreak) {
		String lineBreakString;

		if (lineBreak >= 0 && lineBreak < LINEBREAKNAME.length)
			lineBreakString = LINEBREAKNAME[lineBreak];
		else
			lineBreakString = LINEBREAKNAME[0];
		return lineBreakString;
	}

	/**
	 * Reverse lookup by exact name; an unknown name returns 0, the same MAC fallback as above.
	 */
	private int getLineBreakNameIndex(String s) {
		int i = 0;
		for (i = 0; i < LINEBREAKNAME.length; i++) {
			if (LINEBREAKNAME[i].equals(s))
				return i;
		}
		return 0;
	}

	/**
	 * Supplies the popup rows, inflating its own item layout rather than the row layout passed to
	 * the superclass.
	 */
	private class EncodeingAdaper extends ArrayAdapter<String> {
		private List<String> mList = null;
		private Context mContext;

		public EncodeingAdaper(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			this.mList = objects;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			String text = null;

			// A recycled row already carries its holder in its tag, so only new rows are inflated
			// and looked up.
			if (v != null) {
				holder = (ViewHolder) v.getTag();
			} else {
				v = View.inflate(mContext, R.layout.encoding_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.textView1);
				// A fresh row has its text size set to 12 once, and recycled rows keep that size.
				holder.text.setTextSize(12);
				v.setTag(holder);
			}

			text = getItem(position);
			holder.text.setText(text);
			return v;
		}

		private class ViewHolder {
			public TextView text;
		}
	}
}
