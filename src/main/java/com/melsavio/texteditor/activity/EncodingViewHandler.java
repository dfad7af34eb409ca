/*
 * Shows an encoding bar inside a given container: a hidden panel that slides in from the top,
 * shows the current editor's charset, and lets the user pick another from a popup list. initView
 * wires the panel's views, refills the shared encoding list and rebuilds the popup, so it must run
 * whenever the panel is inflated again. Confirming applies the choice through the tab host only
 * when it is one of the listed encodings.
 */
package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.util.EncodingList;
import com.melsavio.texteditor.widget.MelsaVioTabHosts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("InflateParams")
public class EncodingViewHandler {

    private Activity mActivity;
    private LinearLayout mContainer;
    private View mView;
    private TextView currentEncode;
    private PopupWindow mMenu = null;
    private EncodeingAdaper mMenuAdapter;
    private LayoutInflater mInflater;
    private MelsaVioTabHosts mHosts;
    private List<String> encodeList = new ArrayList<String>();
    private TextView encodeSpinner;

    /**
     * The panel starts GONE and is added to the container once; showView reveals it later.
     */
    public EncodingViewHandler(Activity activity, LinearLayout container, MelsaVioTabHosts hosts) {
        mActivity = activity;
        mContainer = container;
        mHosts = hosts;
        mInflater = mActivity.getLayoutInflater();
        mView = mInflater.inflate(R.layout.title_encode, null);
        mView.setVisibility(View.GONE);
        initView();
        mContainer.addView(mView);

    }

    /**
     * Inflates the layout again so it picks up resources for the new configuration and keeps the
     * panel's visibility; the old view is removed first so the container never holds two copies.
     */
    public void onConfigChanged() {
        boolean isEncodeShown = false;
        if (mView != null && mView.getVisibility() == View.VISIBLE) {
            isEncodeShown = true;
        }
        if (mView != null) {
            mContainer.removeView(mView);
        }
        mView = mInflater.inflate(R.layout.title_encode, null);
        mContainer.addView(mView);
        initView();
        mView.setVisibility(isEncodeShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Falls back to UTF-8 when no editor is open; both labels are refreshed before the slide-in,
     * and the animation is skipped if the panel is already visible.
     */
    public void showView() {
        String charSet = "UTF-8";
        if (mHosts.getCurrentEditor() != null) {
            charSet = mHosts.getCurrentEditor().getCharset();
        }
        encodeSpinner.setText(charSet);
        currentEncode.setText(charSet);
        slidinFromTop(mView);

    }

    /**
     * Hides at once without the slide animation, and returns true only if the panel was visible.
     */
    public boolean hideSelf() {
        if (mView.getVisibility() == View.VISIBLE) {
            mView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void initView() {
        currentEncode = (TextView) mView.findViewById(R.id.current_encode);
        String charSet = "UTF-8";
        if (mHosts.getCurrentEditor() != null) {
            charSet = mHosts.getCurrentEditor().getCharset();
        }
        // The list is cleared before refilling so repeated calls from onConfigChanged add no
        // duplicate entries; the adapter built in initPopWindow holds this same list.
        encodeList.clear();
        Collections.addAll(encodeList, EncodingList.list);

        encodeSpinner = (TextView) mView.findViewById(R.id.encode_spinner);
        encodeSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenu.showAsDropDown(encodeSpinner);
            }
        });
        TextView encodeOk = (TextView) mView.findViewById(R.id.encode_ok);
        encodeOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The panel slides out in every case; changeEncode is called only when the shown
                // text matches an entry of the list, so an unchanged label still reapplies the
                // current charset.
                String encode = (String) encodeSpinner.getText();
                slidoutFromTop(mView);
                if (encodeList.contains(encode)) {
                    mHosts.changeEncode(encode);
                }

            }
        });
        encodeSpinner.setText(charSet);
        currentEncode.setText(charSet);

        View encodeClose = mView.findViewById(R.id.title_encode_close);
        encodeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidoutFromTop(mView);
            }
        });
        initPopWindow();
    }

    /**
     * Moves up 50 px over 200 ms; the visibility guard stops a repeat call from replaying the
     * animation.
     */
    private void slidoutFromTop(View v) {
        if (v.getVisibility() != View.GONE) {
            TranslateAnimation anima = new TranslateAnimation(0, 0, 0, -50);
            anima.setDuration(200);
            v.setVisibility(View.GONE);
            v.startAnimation(anima);
        }

    }

    /**
     * Mirror of slidoutFromTop: starts 50 px above and settles in place over 200 ms, and runs only
     * when the panel is not already visible.
     */
    private void slidinFromTop(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            TranslateAnimation anima = new TranslateAnimation(0, 0, -50, 0);
            anima.setDuration(200);
            v.setVisibility(View.VISIBLE);
            v.startAnimation(anima);
        }

    }

    /**
     * Builds a new popup each time initView runs; being focusable and outside-touchable with a
     * background lets a touch outside it, or the back key, dismiss it.
     */
    private void initPopWindow() {
        mMenuAdapter = new EncodeingAdaper(mActivity, encodeList);
        View contentView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(
                R.layout.menu_view, null);
        contentView.setBackgroundResource(R.mipmap.common_popup_bg);
        mMenu = new PopupWindow(mActivity.findViewById(R.id.mainLayout));
        mMenu.setContentView(contentView);
        mMenu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) contentView.findViewById(R.id.list);
        listView.setAdapter(mMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                onMenuClick(mMenuAdapter.getItem(pos));
            }
        });
        mMenu.setFocusable(true);
        mMenu.setOutsideTouchable(true);
        mMenu.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Only updates the label; the encoding is applied when the OK button is pressed.
     */
    private void onMenuClick(String text) {
        encodeSpinner.setText(text);
        mMenu.dismiss();
    }

    private class EncodeingAdaper extends BaseAdapter {

        private Context mContext;

        private List<String> mList;

        public EncodeingAdaper(Context activity, List<String> objects) {
            mList = objects;
            mContext = activity;
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public String getItem(int position) {
            return this.mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag; only new rows are
         * inflated and have their text size set to 12 sp.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(mContext, R.layout.encoding_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.textView1);
                holder.text.setTextSize(12f);
                convertView.setTag(holder);
            }
            String text = this.getItem(position);
            holder.text.setText(text);
            return convertView;
        }

        private class ViewHolder {
            public TextView text;
        }
    }
}
