/*
 * Runs a chat-style feedback screen on top of a feedback SDK conversation, listing the user's
 * messages and developer replies with opposite alignment at half the screen width. Sending adds a
 * user reply, refreshes the list and syncs. Sync callbacks post an empty Message to mHandler,
 * which refreshes the adapter and scrolls to the newest entry on the main thread. Opening the
 * screen also cancels the new-reply notification, and Chinese-language locales get extra forum and
 * help-center links.
 */
package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.util.UMengConstants;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;
import java.util.Locale;

public class FeedbackAvtivity extends Activity {

    /**
     * Notification id that onCreate cancels when the screen opens.
     */
    public static final int NOTIFICATION_ID_NEW_FEEDBACK_REPLY = 1;
    /**
     * Created during construction on the main thread, so handleMessage runs there even when a sync
     * callback sends from another thread; it relies on adapter and the conversation, which
     * onCreate sets before any message is sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
            mListView.setSelection(mComversation.getReplyList().size() - 1);
        }
    };
    private ReplyAdapter adapter;
    private EditText inputEdit;
    private Button sendBtn;
    private FeedbackAgent mAgent;
    private ListView mListView;
    private Conversation mComversation;
    private Context mContext;
    private int mItemWidth;

    /**
     * Order matters: the item width and views must exist before the adapter is attached, and the
     * conversation must be set before sync or any getView call reads its reply list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        mContext = this;
        calculateItemWidth();
        initView();
        mAgent = new FeedbackAgent(this);

        mComversation = mAgent.getDefaultConversation();

        adapter = new ReplyAdapter();
        mListView.setAdapter(adapter);

        sync();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID_NEW_FEEDBACK_REPLY);

    }

    /**
     * Recomputes the half-screen row width for the new orientation; rows use it the next time
     * getView binds them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        calculateItemWidth();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking runs only when the constant flag is on, and is paired with
        // the call in onPause.
        if (UMengConstants.ENABLED) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        if (UMengConstants.ENABLED) {
            MobclickAgent.onPause(this);
        }
        super.onPause();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.fb_reply_list);
        sendBtn = (Button) findViewById(R.id.fb_send_btn);
        inputEdit = (EditText) findViewById(R.id.fb_send_content);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is cleared even for empty input; an empty message is neither added nor
                // synced.
                String content = inputEdit.getText().toString();
                inputEdit.getEditableText().clear();
                if (!TextUtils.isEmpty(content)) {
                    mComversation.addUserReply(content);
                    mHandler.sendMessage(new Message());
                    sync();
                }
            }
        });

        TextView tvGoToBbs = (TextView) findViewById(R.id.tv_go_to_bbs);
        tvGoToBbs.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.feedback_tips));
        ssb.append("\n");

        Configuration con = getResources().getConfiguration();
        Locale current = con.locale;
        String co = current.getLanguage();

        // Locale.getLanguage returns lowercase codes, so "zh" matches Chinese locales; only those
        // get the two linked lines, and each span covers its whole label.
        if (co.startsWith("zh") || co.startsWith("ZH")) {
            SpannableString ss = new SpannableString(getString(R.string.feedback_go_to_bbs));
            ss.setSpan(new URLSpan(getString(R.string.feedback_link_bbs)), 0, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss).append("\n");

            SpannableString ss1 = new SpannableString(getString(R.string.feedback_go_to_help_center));
            ss1.setSpan(new URLSpan(getString(R.string.feedback_link_help_center)), 0,
                    ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss1);
        }
        tvGoToBbs.setText(ssb);
        final View back = findViewById(R.id.back);
        final View backRight = findViewById(R.id.back_right);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackAvtivity.this.finish();
            }
        });

        backRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackAvtivity.this.finish();
            }
        });
    }

    /**
     * Half the display width in pixels, e.g. a display 1080 px wide gives 540; used as the fixed
     * width of each row.
     */
    private void calculateItemWidth() {
        mItemWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.5);
    }

    /**
     * Sent replies need no handling; received developer replies trigger a refresh only when at
     * least one arrived.
     */
    private void sync() {
        mComversation.sync(new SyncListener() {

            @Override
            public void onSendUserReply(List<Reply> replyList) {
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                if (replyList != null && replyList.size() >= 1) {
                    mHandler.sendMessage(new Message());
                }
            }
        });
    }

    class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mComversation.getReplyList().size();
        }

        @Override
        public Object getItem(int position) {
            return mComversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.feedback_list_item, null);
                tv = (TextView) convertView.findViewById(R.id.fb_reply_item);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }

            // The width is reset on every bind so recycled rows follow the latest
            // calculateItemWidth value.
            tv.getLayoutParams().width = mItemWidth;
            Reply reply = mComversation.getReplyList().get(position);

            String content;
            // A reply whose type is "dev_reply" (any suffix of that string also passes this test)
            // is right-aligned as a received message; every other reply is left-aligned as a sent
            // one.
            if ("dev_reply".endsWith(reply.type)) {
                ((LinearLayout.LayoutParams) tv.getLayoutParams()).gravity = Gravity.RIGHT;
                content = getString(R.string.feedback_recv_message, reply.content);
            } else {
                ((LinearLayout.LayoutParams) tv.getLayoutParams()).gravity = Gravity.LEFT;
                content = getString(R.string.feedback_sent_message, reply.content);
            }
            tv.setText(content);
            // requestLayout is needed because the width and gravity were changed on the existing
            // LayoutParams object rather than set anew.
            tv.requestLayout();

            return convertView;
        }
    }
}
