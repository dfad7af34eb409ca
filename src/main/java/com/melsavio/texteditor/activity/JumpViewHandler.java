/*
 * Manages a go-to-line bar that is inflated from a layout and added, hidden, to a container the
 * activity supplies. showView slides the bar in, then focuses and selects the typed text. The OK
 * button or any editor action on the field passes that text to the current tab's editor through
 * jumpToLine, then slides the bar out; the close button only slides it out. onConfigChanged
 * replaces the view with a fresh inflate and keeps the typed text and visibility, so initView must
 * bind the listeners again each time.
 */
package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

@SuppressLint("InflateParams")
class JumpViewHandler {
	private EditText mJumpEditor = null;
	private Activity mActivity = null;
	private LinearLayout mContainer = null;
	private MelsaVioTabHosts mHosts = null;
	private View mView = null;
	private LayoutInflater mInflater = null;

	public JumpViewHandler(Activity activity, LinearLayout container,
			MelsaVioTabHosts hosts) {
		mActivity = activity;
		mContainer = container;
		mHosts = hosts;

		mInflater = mActivity.getLayoutInflater();
		mView = mInflater.inflate(R.layout.title_jump, null);
		mView.setVisibility(View.GONE);
		// initView has to run before clearFocus because it is what assigns mJumpEditor; the empty
		// string leaves the field's text untouched.
		initView("");
		mJumpEditor.clearFocus();
		mContainer.addView(mView);
	}

	public void onConfigChanged() {
		boolean isJumpShown = false;
		if (mView != null && mView.getVisibility() == View.VISIBLE) {
			isJumpShown = true;
		}

		// The text is read before the old view is removed so it survives the rebuild; initView
		// only copies it in when it is non-empty.
		String linenum = "";
		if (mJumpEditor != null)
			linenum = mJumpEditor.getText().toString();

		if (mView != null)
			mContainer.removeView(mView);
		mView = mInflater.inflate(R.layout.title_jump, null);
		mContainer.addView(mView);
		initView(linenum);

		mView.setVisibility(isJumpShown ? View.VISIBLE : View.GONE);
		if (!isJumpShown)
			mJumpEditor.clearFocus();
	}

	public void showView() {
		slidinFromTop(mView);
		if (mJumpEditor != null) {
			mJumpEditor.requestFocus();
			mJumpEditor.selectAll();
		}
	}

	/**
	 * Hides with no animation and returns true only if the bar was visible; false means nothing
	 * changed.
	 */
	public boolean hideSelf() {
		boolean result = false;
		if (mView.getVisibility() == View.VISIBLE) {
			mView.setVisibility(View.GONE);
			result = true;
		}
		return result;
	}

	private void initView(String linenum) {
		mJumpEditor = (EditText) mView.findViewById(R.id.jump_edit_text);
		if (!TextUtils.isEmpty(linenum))
			mJumpEditor.setText(linenum);
		// Every editor action, whatever its actionId, jumps and closes the bar; returning true
		// marks the action as handled.
		mJumpEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// With no open editor nothing jumps, but the bar still closes.
				MelsaVioEditText editor = mHosts.getCurrentEditor();
				if (editor != null) {
					String line = mJumpEditor.getText().toString();
					editor.jumpToLine(line);
				}

				slidoutFromTop(mView);
				return true;
			}
		});
		TextView jumpOK = (TextView) mView.findViewById(R.id.jump_ok);
		View jumpClose = mView.findViewById(R.id.title_jump_close);
		jumpClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidoutFromTop(mView);
			}
		});
		jumpOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MelsaVioEditText editor = mHosts.getCurrentEditor();
				if (editor != null) {
					String line = mJumpEditor.getText().toString();
					editor.jumpToLine(line);
				}

				slidoutFromTop(mView);
			}
		});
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
	 * Makes the view visible and moves it down from 50 px above into place over 200 ms; if it is
	 * already visible nothing animates, so showView on a shown bar only refocuses and reselects.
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
}
