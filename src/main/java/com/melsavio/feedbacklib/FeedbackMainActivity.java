/*
 * Feedback form screen: the user picks a question type from a spinner filled by a network fetch,
 * writes a description and a contact, and submits it on a background thread. Worker code started
 * through Async.run never touches views; it posts message codes to mHandler, which updates the
 * panels on the main thread and records the outcome in SharedPreferencesUtil. onCreate reads that
 * record through initViewSubmit to reopen on the last result screen. The type fetch keeps the raw
 * JSON in mJSONcontent so getType can later map the chosen label back to its key for the submit
 * payload. A connectivity receiver registered in onCreate refetches the types when a connection is
 * present and is unregistered in onDestroy.
 */
package com.melsavio.feedbacklib;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.feedbacklib.util.Async;
import com.melsavio.feedbacklib.util.ConstantUtil;
import com.melsavio.feedbacklib.util.NoDoubleClickListenner;
import com.melsavio.feedbacklib.util.SharedPreferencesUtil;
import com.melsavio.feedbacklib.util.Utils;
import com.melsavio.feedbacklib.view.QuestionTypeSpinner;
import com.melsavio.updateconfig.CZUpdateHelper;
import com.melsavio.updateconfig.CZUpdateQuery;
import com.melsavio.updateconfig.ReturnParams;
import com.melsavio.updateconfig.UploadParams;
import com.melsavio.utils.ui.ToastUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FeedbackMainActivity extends Activity implements TextWatcher, View.OnClickListener,
        View.OnTouchListener {

    private Button mSubmit;

    private static final String CZapp = "CZapp";
    /**
     * Message codes handled by mHandler; ERR and ERR_NETWORK both show a toast, but only ERR also
     * switches to the error panel and persists the error record.
     */
    private static final int MSG_UPDATA_SUCCESS = 0;
    private static final int MSG_UPDATA_ERR = 1;
    private static final int MSG_UPDATA_ERR_NETWORK = 2;
    private static final int MSG_UPDATA_TYPE = 3;
    private QuestionTypeSpinner mTypeSpinner;
    List<String> mDataSet = new LinkedList<String>();
    /**
     * Replaced on the main thread by MSG_UPDATA_TYPE with the list a fetch produced.
     */
    List<String> mNetDateType = new LinkedList<String>();
    private TextView mCommonProblem;
    private TextView typeError;
    private TextView decriptionError;
    private TextView informationError;
    private TextView explanation;
    private EditText mTextCount;
    private EditText mContactInformation;
    /**
     * Latest description text, set by onTextChanged; it stays null until the first edit, which
     * initErrorTextView treats as an invalid description.
     */
    private String mCountText;
    private RelativeLayout mRelativeSubmitOver;
    private RelativeLayout mRelativeSubmitOverErr;
    private LinearLayout mLinearSubmitMain;
    private Button mResubmit;
    private String mJSONcontent;
    private ImageView mAnimationIco;
    private SpannableString spanableInfo;
    private Context mContext;
    SharedPreferencesUtil mSpUtil;
    /**
     * Defaults to 0, which equals View.VISIBLE; initView applies it on devices where
     * Utils.isAllWinner() is false.
     */
    private int mCommonProblemVisibility;
    /**
     * Each string serves as both the preference key and the stored value, so initViewSubmit
     * compares the stored value with its own key.
     */
    private String ERR = "error";
    private String SUCCESS = "success";
    private BroadcastReceiver mBroadcastReceiver;
    OnProblemURLClickListener mOnProblemURL;


    /**
     * animateArrow rotates the icon between 0 and this angle.
     */
    private static final int ARROW_UP_DEGREES = 180;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Status bar coloring needs Lollipop or later; any failure is swallowed and leaves the
        // default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setStatusBarColor(getResources().getColor(R.color.item_num_bg));
            } catch (Exception e) {
            }
        }
        // The no-title feature has to be requested before setContentView, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_activity_main);
        // mSpUtil must exist before initViewSubmit reads the stored outcome.
        mSpUtil = new SharedPreferencesUtil(mContext);
        // initView resets the panels to show only the form, so initViewSubmit has to run after it
        // to switch to a stored result panel.
        initView();
        initViewSubmit();

        registerReceiver();
    }

    /**
     * Also called again from the resubmit button and the error span; each call repeats all view
     * lookups and listener setup and returns the screen to the form panel.
     */
    private void initView() {
        mCommonProblem = (TextView) findViewById(R.id.bt_common_problem);
        explanation = (TextView) findViewById(R.id.tv_explanation);
        // On these devices the common-problem link is hidden and the alternate explanation text is
        // shown, the same pairing setCommonProblemVisibility uses for View.GONE.
        if (Utils.isAllWinner()) {
            mCommonProblem.setVisibility(View.GONE);
            explanation.setText(R.string.top_explanation_double);

        } else {
            mCommonProblem.setVisibility(mCommonProblemVisibility);
            explanation.setText(R.string.top_explanation);

        }

        mRelativeSubmitOver = (RelativeLayout) findViewById(R.id.rl_main_submit_over);
        mRelativeSubmitOver.setVisibility(View.GONE);
        mRelativeSubmitOverErr = (RelativeLayout) findViewById(R.id.rl_main_submit_over_error);
        mRelativeSubmitOverErr.setVisibility(View.GONE);
        mLinearSubmitMain = (LinearLayout) findViewById(R.id.ll_main_submit);
        mLinearSubmitMain.setVisibility(View.VISIBLE);
        mAnimationIco = (ImageView) findViewById(R.id.animation_ico);

        mTypeSpinner = (QuestionTypeSpinner) findViewById(R.id.qts_type_spinner);
        mTypeSpinner.setOnClickListener(this);

        mSubmit = (Button) findViewById(R.id.bt_submit);
        mResubmit = (Button) findViewById(R.id.resubmit);
        mResubmit.setOnClickListener(this);

        TextView spannableTextview = (TextView) findViewById(R.id.tv_spannable_string);
        TextView spannableTextviewErr = (TextView) findViewById(R.id.tv_spannable_error_string);

        typeError = (TextView) findViewById(R.id.tv_type_error);
        decriptionError = (TextView) findViewById(R.id.tv_description_error);
        informationError = (TextView) findViewById(R.id.tv_contact_information_error);
        mTextCount = (EditText) findViewById(R.id.et_textcount);
        mContactInformation = (EditText) findViewById(R.id.et_contact_information);

        mTextCount.setOnTouchListener(this);

        mTextCount.addTextChangedListener(this);

        mCommonProblem.setOnClickListener(this);

        mSubmit.setOnClickListener(noDoubleClickListenner);

        spannableTextview.setText(mContext.getResources().getString(R.string.submit_over));
        // The textInfo argument is not used; the span text is rebuilt from submit_over, and
        // tapping it opens the feedback list URL.
        spannableTextview.setText(getClickableSpan(ConstantUtil.getmFeedbackListURL(), getResources().getString(R.string.submit_over)));
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        spannableTextview.setMovementMethod(LinkMovementMethod.getInstance());

        spannableTextviewErr.setText(getResources().getString(R.string.submit_over_err));
        // The no-argument overload makes the span reset the form instead of opening a URL.
        spannableTextviewErr.setText(getClickableSpan());
        spannableTextviewErr.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * If both records are stored, the error panel wins because it is checked first; with neither
     * record the form stays visible.
     */
    private void initViewSubmit() {
        if (ERR.equals(mSpUtil.read(ERR))) {
            mRelativeSubmitOverErr.setVisibility(View.VISIBLE);
            mLinearSubmitMain.setVisibility(View.GONE);
        } else if (SUCCESS.equals(mSpUtil.read(SUCCESS))) {
            mRelativeSubmitOver.setVisibility(View.VISIBLE);
            mLinearSubmitMain.setVisibility(View.GONE);
        }

    }

    /**
     * Each fetch hands its own list to MSG_UPDATA_TYPE, which sets mNetDateType on the main
     * thread.
     */
    private void asyncNet() {

        Async.run(new Runnable() {
            @Override
            public void run() {
                // 网络请求部分
                List<String> types = initType();
                // A null list (offline or unparsable response) or an empty list is dropped, so the
                // spinner keeps its previous data.
                if (types != null && types.size() > 0) {
                    mHandler.obtainMessage(MSG_UPDATA_TYPE, types).sendToTarget();
                }

            }
        });

    }

    /**
     * Runs on a worker thread; when offline it posts the network toast message and returns null,
     * otherwise it returns the parsed type labels.
     */
    private List<String> initType() {
        List<String> netDateType = null;
        if (!isNetworkConnected(mContext)) {
            mHandler.sendEmptyMessage(MSG_UPDATA_ERR_NETWORK);
        } else {
            CZUpdateQuery query = new CZUpdateQuery();
            String queryText = query.toJsonString(mContext);

            UploadParams upload = new UploadParams();
            upload.mAPI = ConstantUtil.mTypeURL;
            // The request body is the query JSON encoded with the platform default charset.
            upload.mSendData = queryText.getBytes();

            ReturnParams ret = CZUpdateHelper.update(upload);

            // handleUpTypeResult also stores the raw response in mJSONcontent, which getType
            // depends on.
            return netDateType = handleUpTypeResult(ret);
        }


        return netDateType;


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mCountText = s.toString();

        // The live check only flags text that is too long, for example 1001 characters; the
        // minimum length is enforced only at submit.
        if (mCountText.length() > 1000) {
            decriptionError.setVisibility(View.VISIBLE);
        } else {
            decriptionError.setVisibility(View.GONE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onDestroy() {
        // Clears messages already queued so that pending worker results do not touch views of a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        try {
            // After a recorded success, all stored state is cleared so the next launch starts on
            // an empty form; an error record without a success is kept. Any exception from reading
            // or clearing is logged and ignored.
            if (!mSpUtil.read(SUCCESS).isEmpty()) {
                mSpUtil.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pairs with the registration done in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Resets the form and clears the stored outcome, so a later launch also opens on the form.
        if (v.getId() == R.id.resubmit) {
            initView();
            mTextCount.setText("");
            try {
                mSpUtil.deleteAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.bt_common_problem) {
            String url;
            // A listener supplied by the host overrides the default URL; if its setURL returns
            // null, the architecture-based default is used.
            if (mOnProblemURL != null) {
                url = setCommonProblemURL(mOnProblemURL.setURL());
            } else {
                url = setCommonProblemURL(null);
            }
            // Inside the host browser variants, the URL is loaded in their own tab and this screen
            // closes; otherwise an ACTION_VIEW intent is sent, and a toast is shown when no
            // activity can handle it.
            if (Utils.isFromBrowserPhone(mContext)) {
                Utils.loadCurrentTab(url);
                finish();
            } else if (Utils.isFromBrowserPhoneLite(mContext)) {
                Utils.loadCurrentTab2BrowserLite(url);
                finish();
            } else if (Utils.isFromBrowserPad(mContext)) {
                Utils.loadCurrentTabBrowserPad(mContext, url);
                finish();
            } else {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    mContext.startActivity(intent);
                } catch (Exception mE2) {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.error_need_browser)
                            + "\n"
                            + mContext.getString(R.string.error_access_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.qts_type_spinner) {
            // The arrow rotates up only when the spinner reports its popup as shown at this point.
            boolean popuWindowIsShow = mTypeSpinner.isPopupWindowShow();

            if (popuWindowIsShow) {
                animateArrow(true);
            }
            // PopupWindow holds a single dismiss listener, so setting it on every click replaces
            // the earlier one.
            mTypeSpinner.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // while popup window close, change the arrow direction
                    animateArrow(false);
                }
            });

            // Types are fetched lazily, only while online and while no type has been chosen yet.
            if (isNetworkConnected(mContext) && TextUtils.isEmpty(mTypeSpinner.getText())) {
                // 网络请求下来类别
                asyncNet();
            }


        }
    }

    public void setCommonProblemURLListener(OnProblemURLClickListener mOPU) {
        this.mOnProblemURL = mOPU;
    }

    /**
     * If    getArchitecture is x86 ,jump to the following x86 URL
     * else                             jump to the following xArm URL
     */
    public String setCommonProblemURL(String customUrl) {
        // A non-null customUrl is returned unchanged, even if it is empty; if getArchitecture
        // throws, the xarm URL is used.
        String URL = "";

        try {
            if (customUrl == null) {
                if (Utils.getArchitecture().equals("x86")) {
                    URL = ConstantUtil.mCommonProblemURL_x86;
                } else {
                    URL = ConstantUtil.mCommonProblemURL_xarm;
                }
            } else {
                URL = customUrl;
            }
        } catch (Exception mE) {
            URL = ConstantUtil.mCommonProblemURL_xarm;
        }
        return URL;
    }


    /**
     * Submit handler: validation runs on the UI thread and the upload runs on a worker thread.
     */
    private NoDoubleClickListenner noDoubleClickListenner = new NoDoubleClickListenner() {

        @Override
        protected void onNoDoubleClick(View view) {

            if (initErrorTextView()) {

                Async.run(new Runnable() {
                    @Override
                    public void run() {
                        if (isNetworkConnected(mContext)) {
                            upData();
                        } else {
                            mHandler.sendEmptyMessage(MSG_UPDATA_ERR_NETWORK);
                        }
                    }
                });

            } else {
                // For an invalid form, when online the user gets a fill-in toast; when offline
                // MSG_UPDATA_ERR is posted, which switches to the error panel and persists the
                // error record.
                if (isNetworkConnected(mContext)) {
                    ToastUtils.showToast(mContext, getResources().getString(R.string.submit_toast));
                } else {
                    mHandler.sendEmptyMessage(MSG_UPDATA_ERR);
                }
            }

        }
    };

    /**
     * Runs on a worker thread; the anonymous query adds the description, type key, contact and
     * locale to the JSON that toJsonString builds.
     */
    private void upData() {
        try {
            CZUpdateQuery query = new CZUpdateQuery() {

                @Override
                protected void injectExtraData(JSONObject jsonObj) {

                    try {
                        jsonObj.put("content", mCountText);
                        // getType returns the key whose label matches the spinner text, or null if
                        // none matches.
                        jsonObj.put("feedback_type", getType());
                        jsonObj.put("contact", mContactInformation.getText().toString());
                        Locale locale = getResources().getConfiguration().locale;
                        // For example, English in the United States gives "en_US"; a locale with
                        // no country gives "en_".
                        String language = locale.getLanguage() + "_" + locale.getCountry();
                        jsonObj.put("lang", language);
                    } catch (JSONException e) {
                        // A put failure only posts the network toast message from inside the
                        // payload builder.
                        mHandler.sendEmptyMessage(MSG_UPDATA_ERR_NETWORK);
                    }

                }

            };

            String queryText = query.toJsonString(mContext);
            UploadParams upload = new UploadParams();
            upload.mAPI = ConstantUtil.mSubmitURL;
            upload.mSendData = queryText.getBytes();
            ReturnParams ret = CZUpdateHelper.update(upload);

            // A server success shows the success panel and any other response shows the error
            // panel; an exception only shows a toast and leaves the form visible.
            if (handleUploadResult(ret)) {
                mHandler.sendEmptyMessage(MSG_UPDATA_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(MSG_UPDATA_ERR);
            }

        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_UPDATA_ERR_NETWORK);

        }

    }

    /**
     * Returns true only when the body, decoded with the default charset, parses as JSON whose
     * "success" field reads as true; a null result, a missing key or unparsable text all give
     * false.
     */
    private boolean handleUploadResult(ReturnParams ret) {
        if (ret != null) {

            String content = new String(ret.mRetData);
            try {

                JSONObject jsonObj = new JSONObject(content);
                if (jsonObj.getBoolean("success")) {
                    return true;
                } else {
                    return false;

                }
            } catch (Exception me) {
                return false;
            }
        }
        return false;
    }

    /**
     * true animates from 0 to 180 and false from 180 to 0, always starting from a fixed angle
     * rather than the icon's current rotation.
     */
    private void animateArrow(boolean shouldRotateUp) {
        int start = ARROW_UP_DEGREES;
        int end = 0;

        if (shouldRotateUp) {
            start = 0;
            end = ARROW_UP_DEGREES;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(mAnimationIco, "rotation", start, end);
        animator.start();
    }

    /**
     * Checks all three fields without stopping early, so every error label is updated in a single
     * pass, and returns true only if all of them pass.
     */
    private boolean initErrorTextView() {
        boolean allValid = true;
        boolean mdecriptionError;
        boolean contactValid;

        boolean mTypeError = mTypeSpinner.getText().toString().isEmpty();
        if (mTypeError) {
            typeError.setVisibility(View.VISIBLE);
        } else {
            typeError.setVisibility(View.GONE);
        }

        // The trimmed text needs at least 5 characters and the raw text at most 1000; for example,
        // "  abcd  " trims to 4 characters and is rejected.
        if (mCountText == null || mCountText.isEmpty() || mCountText.trim().length() <= 4 || mCountText.length() > 1000) {
            mdecriptionError = true;

        } else {
            mdecriptionError = false;
        }

        if (mdecriptionError) {
            decriptionError.setVisibility(View.VISIBLE);
        } else {
            decriptionError.setVisibility(View.GONE);

        }


        String mContactInfortionText = mContactInformation.getText().toString();
        // The full-width at sign is normalized so that emails typed with it still match isEmail.
        mContactInfortionText = mContactInfortionText.replace("＠", "@");


        // The contact must be an email or a QQ number; an empty contact fails both checks.
        if (isEmail(mContactInfortionText) || isQQ(mContactInfortionText)) {
            contactValid = true;
        } else {
            contactValid = false;
        }

        if (contactValid) {
            informationError.setVisibility(View.GONE);
        } else {
            informationError.setVisibility(View.VISIBLE);
        }


        if (mTypeError || mdecriptionError || !contactValid) {
            allValid = false;
        }

        return allValid;
    }

    private boolean isEmail(String mail) {
        Pattern pattern = Pattern
                .compile("^[A-Za-z0-9]([\\w\\._]*[a-zA-Z0-9])?@([A-Za-z0-9-_]+\\.)+([A-Za-z]{2,})");
        Matcher mc = pattern.matcher(mail);
        return mc.matches();
    }

    private boolean isQQ(String aQQ) {
        // Accepts 5 to 11 digits with no leading zero: "12345" passes, "01234" and "1234" fail.
        Pattern pattern = Pattern.compile("^[1-9][0-9]{4,10}$");
        Matcher matcher = pattern.matcher(aQQ);
        return matcher.matches();
    }

    /**
     * Tapping the span opens info, either in the host browser tab or through an ACTION_VIEW
     * intent.
     */
    private SpannableString getClickableSpan(final String info, String textInfo) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFromBrowserPhone(mContext)) {
                    Utils.loadCurrentTab(info);
                    finish();
                } else {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(info));
                        mContext.startActivity(intent);
                    } catch (Exception mE2) {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.error_need_browser)
                                + "\n"
                                + mContext.getString(R.string.error_access_fail),
                                Toast.LENGTH_SHORT).show();

                    }
                }
            }
        };

        String strInfo = getResources().getString(
                R.string.submit_over);
        // The text between the first and last "$" becomes clickable once the markers are removed.
        // For "ab$cd$", start is 2 and end is 5; the text becomes "abcd" and the span covers
        // [2,4), "cd". end - 1 corrects for the shift caused by removing the first marker.
        int start = strInfo.indexOf("$");
        int end = strInfo.lastIndexOf("$");

        strInfo = strInfo.replace("$", "");
        spanableInfo = new SpannableString(strInfo);
        spanableInfo.setSpan(new Clickable(listener), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spanableInfo;
    }

    /**
     * Same "$" marker rule as the other overload, but tapping the span resets the form and clears
     * the stored outcome instead of navigating.
     */
    private SpannableString getClickableSpan() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                initView();
                try {
                    mSpUtil.deleteAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        String strInfo = getResources().getString(
                R.string.submit_over_err);
        int start = strInfo.indexOf("$");
        int end = strInfo.lastIndexOf("$");

        strInfo = strInfo.replace("$", "");
        spanableInfo = new SpannableString(strInfo);
        spanableInfo.setSpan(new Clickable(listener), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spanableInfo;
    }


    /**
     * While a finger is down on the description field, the scrolling parent is told not to
     * intercept, so the field can scroll its own text; returning false still lets the EditText
     * handle the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.et_textcount) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Adapts a View.OnClickListener to ClickableSpan; updateDrawState draws the link in the
     * spinner text color without an underline.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.text_spianner));
            ds.setUnderlineText(false);
        }

    }

    /**
     * Reverse lookup in the stored type JSON: returns the first key whose value equals the trimmed
     * spinner text. For example, {"1":"Crash"} with "Crash" selected gives "1". Returns null on no
     * match or a parse error.
     */
    public String getType() {
        try {
            JSONObject jsonObject = new JSONObject(mJSONcontent);
            for (Iterator iterator = jsonObject.keys(); iterator
                    .hasNext(); ) {
                String mKeyValue = (String) iterator.next();
                if (mTypeSpinner.getText().toString().trim()
                        .equals(jsonObject.getString(mKeyValue))) {
                    return mKeyValue;
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Each connectivity broadcast triggers a type fetch when a network is present, or a network
     * toast when none is.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isNetworkConnected(mContext)) {
                    mHandler.sendEmptyMessage(MSG_UPDATA_ERR_NETWORK);
                } else {
                    asyncNet();
                }
            }
        };
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Uses isAvailable on the active network; a null context or no active network gives false.
     */
    public boolean isNetworkConnected(Context mContext) {
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Same availability check, applied to the Wi-Fi network only.
     */
    public boolean isWifiConnected(Context mContext) {
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Same availability check, applied to the mobile network only.
     */
    public boolean isMobileConnected(Context mContext) {
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Touches views, so it must be called after onCreate has run initView. The stored value is
     * reapplied whenever initView runs again on devices where isAllWinner is false; for example,
     * View.GONE also selects the alternate explanation text.
     */
    protected void setCommonProblemVisibility(int ViewVisibility) {
        mCommonProblemVisibility = ViewVisibility;
        mCommonProblem.setVisibility(ViewVisibility);
        explanation.setText(ViewVisibility == View.GONE ? R.string.top_explanation_double : R.string.top_explanation);
    }

    public interface OnProblemURLClickListener {
        String setURL();
    }

    /**
     * Returns null when there is no response; otherwise it stores the raw body for getType and
     * parses the labels from it.
     */
    private List<String> handleUpTypeResult(ReturnParams ret) {

        List<String> mTypes = null;
        if (ret != null) {
            mJSONcontent = new String(ret.mRetData);

            mTypes = paresJSON(mJSONcontent);
        }
        return mTypes;
    }

    /**
     * Collects the non-empty values in key iteration order; the keys themselves are kept only in
     * mJSONcontent. Any JSON error makes it return null rather than a partial list.
     */
    private List<String> paresJSON(String mTypeJSON) {
        List<String> mPaseDataSet = null;
        try {
            mPaseDataSet = new LinkedList<String>();
            JSONObject mBj = new JSONObject(mTypeJSON);
            for (Iterator iterator = mBj.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                String value = mBj.getString(key);
                if (value != null && !TextUtils.isEmpty(value) && value != "") {
                    mPaseDataSet.add(value);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            mPaseDataSet = null;
        }


        return mPaseDataSet;
    }

    /**
     * Created during construction on the main thread, so it processes messages on the main looper
     * and can safely update views.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_UPDATA_SUCCESS:
                    mSpUtil.save(SUCCESS, "success");
                    mRelativeSubmitOver.setVisibility(View.VISIBLE);
                    mLinearSubmitMain.setVisibility(View.GONE);
                    break;
                case MSG_UPDATA_ERR:
                    mSpUtil.save(ERR, "error");
                    mRelativeSubmitOverErr.setVisibility(View.VISIBLE);
                    mLinearSubmitMain.setVisibility(View.GONE);

                    ToastUtils.showToast(mContext,
                            getResources().getString(R.string.submit_network_connected));
                    break;
                case MSG_UPDATA_ERR_NETWORK:
                    ToastUtils.showToast(mContext,
                            getResources().getString(R.string.submit_network_connected));
                    break;

                case MSG_UPDATA_TYPE:
                    // The list comes from asyncNet's worker, which posts only non-null, non-empty
                    // lists.
                    mNetDateType = (List<String>) msg.obj;
                    mTypeSpinner.attachDataSource(mNetDateType);
                    break;
            }

        }

        ;
    };


    /**
     * Gives other code this same handler, so it can post the message codes above.
     */
    public Handler getHandler() {
        return mHandler;
    }
}
