package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.widget.MelsaVioEditText;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;
import com.melsavio.texteditor.widget.SearchHelper;

/**
 * The search bar, and in replace mode the search-and-replace bar. The searching itself is done by
 * the current editor's SearchHelper; this class only feeds it the typed words.
 */
@SuppressLint("InflateParams")
class SearchViewHandler {

    private TextEditorMainActivity mActivity;
    private LinearLayout mContainer;
    private MelsaVioTabHosts mHosts;
    private LayoutInflater mInflater;
    private View mView;
    private View mReplaceLayout;
    private EditText mSearchEditor;
    private EditText mReplaceEditor;

    public SearchViewHandler(TextEditorMainActivity activity, LinearLayout container,
                             MelsaVioTabHosts hosts) {
        mActivity = activity;
        mContainer = container;
        mHosts = hosts;
        mInflater = mActivity.getLayoutInflater();
        mView = mInflater.inflate(R.layout.title_search, null);
        mView.setVisibility(View.GONE);
        initView("", "", false);
        // Keeps the hidden fields from holding focus.
        mSearchEditor.clearFocus();
        mContainer.addView(mView);
    }

    /**
     * Re-inflates the bar for the new configuration, keeping both words, the replace row and the
     * visibility.
     */
    public void onConfigChanged() {
        boolean isShown = mView != null && mView.getVisibility() == View.VISIBLE;
        boolean isReplace = mReplaceLayout != null && mReplaceLayout.getVisibility() == View.VISIBLE;
        String find = "";
        String replace = "";
        if (mSearchEditor != null) {
            find = mSearchEditor.getText().toString();
            replace = mReplaceEditor.getText().toString();
        }
        if (mView != null) {
            mContainer.removeView(mView);
        }
        mView = mInflater.inflate(R.layout.title_search, null);
        mContainer.addView(mView);
        initView(find, replace, isReplace);
        mView.setVisibility(isShown ? View.VISIBLE : View.GONE);
        if (!isShown) {
            mSearchEditor.clearFocus();
        }
    }

    public void showSearch() {
        showView(false);
    }

    public void showReplace() {
        showView(true);
    }

    /**
     * Hides at once without animation and ends the search, which removes its highlights. Returns
     * true only if the bar was showing.
     */
    public boolean hideSelf() {
        if (mView.getVisibility() == View.VISIBLE) {
            mView.setVisibility(View.GONE);
            cancelSearch();
            return true;
        }
        return false;
    }

    private void showView(boolean replace) {
        mReplaceLayout.setVisibility(replace ? View.VISIBLE : View.GONE);
        slidinFromTop(mView);
        mSearchEditor.requestFocus();
        mSearchEditor.selectAll();
    }

    private void initView(String find, String replace, boolean isReplace) {
        mSearchEditor = (EditText) mView.findViewById(R.id.search_edit_text);
        mReplaceEditor = (EditText) mView.findViewById(R.id.replace_edit_text);
        mReplaceLayout = mView.findViewById(R.id.replace_layout);
        mSearchEditor.setText(find);
        mReplaceEditor.setText(replace);
        mReplaceLayout.setVisibility(isReplace ? View.VISIBLE : View.GONE);

        // A hardware Enter reports both its down and its up here. Only the down searches, or a
        // second press would skip a match.
        mSearchEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    doSearch();
                }
                return true;
            }
        });

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.title_search_close) {
                    slidoutFromTop(mView);
                    return;
                }
                MelsaVioEditText editor = mHosts.getCurrentEditor();
                String find = mSearchEditor.getText().toString();
                // An empty word or no open editor leaves everything as it is.
                if (editor == null || TextUtils.isEmpty(find)) {
                    return;
                }
                String replace = mReplaceEditor.getText().toString();
                if (id == R.id.search_next) {
                    editor.gotoSearchNext(find);
                } else if (id == R.id.search_pre) {
                    editor.gotoSearchPre(find);
                } else if (id == R.id.replace_one) {
                    // SearchHelper shows the Snackbar whose action undoes it.
                    editor.replaceOne(find, replace, mReplaceCallBack);
                } else if (id == R.id.replace_all) {
                    editor.replaceAll(find, replace, mReplaceCallBack);
                }
            }
        };
        mView.findViewById(R.id.title_search_close).setOnClickListener(l);
        mView.findViewById(R.id.search_next).setOnClickListener(l);
        mView.findViewById(R.id.search_pre).setOnClickListener(l);
        mView.findViewById(R.id.replace_one).setOnClickListener(l);
        mView.findViewById(R.id.replace_all).setOnClickListener(l);
    }

    private void doSearch() {
        MelsaVioEditText editor = mHosts.getCurrentEditor();
        String find = mSearchEditor.getText().toString();
        if (editor == null || TextUtils.isEmpty(find)) {
            return;
        }
        // Searching the same word again moves on to the next match.
        editor.doSearch(find, mSearchCallBack);
    }

    private SearchHelper.SearchCallBack mSearchCallBack = new SearchHelper.SearchCallBack() {
        @Override
        public void onSearchFinished() {
            showCount();
        }

        @Override
        public void gotoNextFinished() {
        }
    };

    private SearchHelper.ReplaceCallBack mReplaceCallBack = new SearchHelper.ReplaceCallBack() {
        @Override
        public void onReplaceOneFinished() {
        }

        /**
         * Also called after a successful replace-all, before its results are cleared, so a count
         * of 0 here means there was nothing to replace.
         */
        @Override
        public void onReplaceAllFinish() {
            if (mHosts.couldDoReplace(mSearchEditor.getText().toString()) <= 0) {
                showCount();
            }
        }
    };

    private void showCount() {
        int count = mHosts.couldDoReplace(mSearchEditor.getText().toString());
        String msg = count > 0 ? mActivity.getString(R.string.search_count, count)
                : mActivity.getString(R.string.search_not_found);
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }

    private void cancelSearch() {
        MelsaVioEditText editor = mHosts.getCurrentEditor();
        if (editor != null) {
            editor.cancelSearch();
        }
    }

    /**
     * Slides 50 px up over 200 ms and ends the search. Does nothing when the view is already GONE.
     */
    private void slidoutFromTop(View v) {
        if (v.getVisibility() != View.GONE) {
            TranslateAnimation anima = new TranslateAnimation(0, 0, 0, -50);
            anima.setDuration(200);
            v.setVisibility(View.GONE);
            v.startAnimation(anima);
            cancelSearch();
        }
    }

    private void slidinFromTop(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            TranslateAnimation anima = new TranslateAnimation(0, 0, -50, 0);
            anima.setDuration(200);
            v.setVisibility(View.VISIBLE);
            v.startAnimation(anima);
        }
    }
}
