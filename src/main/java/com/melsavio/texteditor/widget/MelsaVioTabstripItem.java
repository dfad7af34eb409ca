/*
 * Wraps one inflated tab view holding a title, a change marker and a close button, and passes
 * close presses and change-state updates to an OnRightButtonPressedInterface callback. setTitle
 * and setChanged store the value and post an empty message to a Handler bound to the looper of the
 * thread that created the item. The handler applies the latest stored value when the message is
 * handled, while setTitleFromUI sets the text directly.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsavio.texteditor.R;

public class MelsaVioTabstripItem {
    private final View mView;
    private final View mChangeDot;
    private final TextView mText;
    private final ImageButton mRightButton;
    private static final int MSG_SET_TITLE = 301;
    private static final int MSG_SET_CHANGE = 302;
    private String mTitleString = "";
    /**
     * onRightButtonPressed serves the close button and onRightButtonPressedWithoutSave serves
     * closeSelf, and both boolean results are ignored here; onStatusChanged follows each change
     * state that is applied.
     */
    public interface OnRightButtonPressedInterface {
        public boolean onRightButtonPressedWithoutSave(MelsaVioTabstripItem tab);

        public boolean onRightButtonPressed(MelsaVioTabstripItem tab);

        public void onStatusChanged(boolean changed);
    }

    private OnRightButtonPressedInterface mCallBack;

    private boolean mIsChaged = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TITLE:
                    // Messages carry no data, so several quick calls apply only the last stored
                    // title or state.
                    setTitleIner(mTitleString);
                    break;
                case MSG_SET_CHANGE:
                    setChangedIner(mIsChaged);
                    break;
                default:
                    break;
            }
        }
    };

    public MelsaVioTabstripItem(Context ctx, ViewGroup root) {
        mView = ((LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.tab_indicator, root, false);

        mChangeDot = mView.findViewById(R.id.tabbar_item_title_ch);

        final TextView title = mText = (TextView) mView.findViewById(R.id.tabbar_item_title);
        title.setTextColor(Color.BLACK);
        title.setSingleLine(true);
        mRightButton = (ImageButton) mView.findViewById(R.id.tabbar_item_close);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null)
                    mCallBack.onRightButtonPressed(MelsaVioTabstripItem.this);
            }
        });
    }

    public void setOnRightButtonPressedListener(OnRightButtonPressedInterface listener) {
        this.mCallBack = listener;

    }

    public void setSelect(boolean selected) {
        mView.setSelected(selected);
    }

    public View getMainView() {
        return mView;
    }

    public void setTitle(String title) {
        mTitleString = title;
        mHandler.sendEmptyMessage(MSG_SET_TITLE);
    }
    public void setTitleFromUI(String title) {
        mTitleString = title;
        mText.setText(mTitleString);
    }
    /**
     * @return text from tab view.
     */
    public String getTitle() {
        // Reads the text view, so a title passed to setTitle shows here only after its message is
        // handled.
        return mText.getText().toString();
    }

    public View getmChangeDot() {
        return mChangeDot;
    }


    public void setChanged(boolean isChanged) {
        mIsChaged = isChanged;
        mHandler.sendEmptyMessage(MSG_SET_CHANGE);
    }

    public void closeSelf() {
        // The listener is called without a null check, so one must be set before closeSelf.
        mCallBack.onRightButtonPressedWithoutSave(this);
    }

    public void setTitleIner(String title) {
        mText.setText(title);
    }
    private void setChangedIner(boolean isChanged) {
        if (isChanged) {
            // INVISIBLE, unlike GONE, keeps the marker's layout space while it is hidden.
            mChangeDot.setVisibility(View.VISIBLE);
        } else {
            mChangeDot.setVisibility(View.INVISIBLE);
        }

        if (mCallBack != null)
            mCallBack.onStatusChanged(isChanged);
    }
}
