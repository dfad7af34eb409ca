package com.melsavio.feedbacklib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.feedbacklib.R;

import java.util.List;

/**
 * A TextView that drops down its own list of question types. A tap opens the list under the
 * view, and picking a row sets the text to it and closes the list. Until a row is picked the text
 * stays empty. The arrow beside it belongs to the layout and is turned by the activity.
 */
public class QuestionTypeSpinner extends TextView {
    public PopupWindow popupWindow;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    public QuestionTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mAdapter = new ArrayAdapter<String>(context, R.layout.spinner_list_item, R.id.tv_tinted_spinner);
        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(mAdapter.getItem(position));
                popupWindow.dismiss();
            }
        });

        // Focusable with a background, so a touch outside the list or Back closes it.
        popupWindow = new PopupWindow(mListView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_drawable));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Opens the list, or closes it if it is open, before the click listener runs, so the listener
     * sees the new state through isPopupWindowShow.
     */
    @Override
    public boolean performClick() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.setWidth(getWidth());
            popupWindow.showAsDropDown(this);
        }
        return super.performClick();
    }

    public boolean isPopupWindowShow() {
        return popupWindow.isShowing();
    }

    /**
     * Replaces the rows with a copy of data. The text is left as it is.
     */
    public void attachDataSource(List<String> data) {
        mAdapter.clear();
        mAdapter.addAll(data);
    }
}
