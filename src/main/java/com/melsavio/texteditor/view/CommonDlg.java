/*
 * Builds a modal dialog from one inflated layout that holds a title, a content text and up to
 * three buttons, and places that layout either in this Dialog or in a second Dialog created by
 * reflection. The constructor inflates the layout and asks createPhoenixDialog for the second
 * dialog. If one comes back, the layout goes into it with the title row hidden and a fixed width;
 * otherwise it goes into this dialog with a popup background and wrap-content size. Callers then
 * set text, buttons and listeners, and show, dismiss and setTitle forward to whichever dialog
 * holds the layout. Both static helpers look up classes by name, and any lookup failure yields no
 * second dialog and a switch reported as off.
 */
package com.melsavio.texteditor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.texteditor.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class CommonDlg extends Dialog {

    /**
     * Second dialog that hosts mView in place of this one; it stays null when the switch is off or
     * construction fails, and every later use checks it for null first.
     */
    private Dialog mPhoenixDialog = null;
    private View mTitle;
    private TextView mTitleTxt;
    private View mTitleDiver;
    protected TextView mContentTxt;
    /**
     * Root of the inflated layout; the title, content and button views are all looked up inside
     * it, whichever dialog ends up displaying it.
     */
    private View mView;

    protected LinearLayout mLLContent;
    private TextView left;
    private TextView middle;
    private TextView right;

    /**
     * Listeners are kept as well as set on the views so that onKeyDown can fire the right button's
     * listener for the Enter key.
     */
    private View.OnClickListener leftListener;
    private View.OnClickListener middleListener;
    private View.OnClickListener rightListener;

    public CommonDlg(Context context) {
        super(context, R.style.common_dialog);
        // Inflated with a null parent, so the layout params passed to setContentView below decide
        // its size.
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.common_dlg, null, false);
        mTitle = mView.findViewById(R.id.common_ll_title);
        mTitleDiver = mView.findViewById(R.id.common_ll_title_diver);

        mPhoenixDialog = createPhoenixDialog(context);
        if (mPhoenixDialog == null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mView.setBackgroundResource(R.mipmap.common_popup_bg);
            setContentView(mView, params);
            setCanceledOnTouchOutside(false);
        } else {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) context.getResources()
                    .getDimension(R.dimen.common_dlg_w),
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The second dialog gets its title through its own setTitle, so the in-layout title
            // row and divider are hidden to keep the title from showing twice.
            mTitle.setVisibility(View.GONE);
            mTitleDiver.setVisibility(View.GONE);
            mView.setBackgroundColor(context.getResources().getColor(R.color.white));
            mPhoenixDialog.setContentView(mView, params);
        }

        // Must run after inflation; the title-taking constructor and every setter rely on the
        // views found there.
        initView();
    }

    public CommonDlg(Context context, CharSequence title, CharSequence content) {
        this(context);

        // Sets the in-layout title, plus the second dialog's title when it exists; unlike
        // setTitle, this dialog's own window title is left unchanged here.
        mTitleTxt.setText(title);
        mContentTxt.setText(content);
        if (mPhoenixDialog != null) {
            mPhoenixDialog.setTitle(title);
        }
    }

    private void initView() {
        mTitleTxt = (TextView) mView.findViewById(R.id.common_txt_title);
        mContentTxt = (TextView) mView.findViewById(R.id.common_txt_content);
        mLLContent = (LinearLayout) mView.findViewById(R.id.common_ll_content);

        left = (TextView) mView.findViewById(R.id.btn_left);
        // All three buttons start hidden, so a button appears only after its matching set...Button
        // call.
        left.setVisibility(View.GONE);
        middle = (TextView) mView.findViewById(R.id.btn_m);
        middle.setVisibility(View.GONE);
        right = (TextView) mView.findViewById(R.id.btn_right);
        right.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleTxt.setText(title);
        if (mPhoenixDialog != null) {
            mPhoenixDialog.setTitle(title);
        }
    }

    public void setContent(String msg) {
        mContentTxt.setText(msg);
    }

    public void setLeftButton(String leftText) {
        left.setText(leftText);
        left.setVisibility(View.VISIBLE);
    }

    public void setMiddleButton(String middleText) {
        middle.setText(middleText);
        middle.setVisibility(View.VISIBLE);
    }

    public void setRightButton(String rightText) {
        right.setText(rightText);
        right.setVisibility(View.VISIBLE);
    }

    public void setRightSelect() {

    }

    public void setLeftBtnClickListener(View.OnClickListener listener) {
        this.leftListener = listener;
        left.setOnClickListener(listener);
    }

    public void setMiddleBtnClickListener(View.OnClickListener listener) {
        this.middleListener = listener;
        middle.setOnClickListener(listener);
    }

    public void setRightBtnClickListener(View.OnClickListener listener) {
        this.rightListener = listener;
        right.setOnClickListener(listener);
    }

    @Override
    public void show() {
        // Every failure during show is swallowed, so a failed show leaves the dialog hidden with
        // nothing reported to the caller.
        try {
            Context c = getContext();
            // Skips showing when the owning Activity is finishing or this dialog already reports
            // showing; isShowing here refers to this dialog, not the second one.
            if ((c != null && c instanceof Activity && ((Activity) c).isFinishing()) || isShowing()) {
                return;
            }
            setRightSelect();

            // The switch is read again at show time, so a second dialog built while it was on is
            // used only if it is still on.
            if (mPhoenixDialog != null && isPhoenixMainSwitchOn()) {
                mPhoenixDialog.show();
            } else {
                super.show();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void dismiss() {
        try {
            Context c = getContext();
            // When the Activity is finishing, dismiss returns without closing either dialog.
            if (c != null && (c instanceof Activity && ((Activity) c).isFinishing())) {
                return;
            }

            // Without a second dialog, super.dismiss runs only while showing; with one, only the
            // second dialog is dismissed.
            if (mPhoenixDialog == null) {
                if (isShowing()) {
                    super.dismiss();
                }
            } else {
                mPhoenixDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter and Back/Escape are reported as handled; other keys defer to Dialog's own
        // handling.
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Enter acts like a tap on the right button when a listener was set for it,
                // passing the right button view as the clicked view.
                if (rightListener != null) {
                    rightListener.onClick(right);
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back and Escape cancel the dialog only when it is cancelable, and are reported
                // as handled.
                onBackPressed();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    public static Dialog createPhoenixDialog(Context ctx) {
        Dialog d = null;

        // Returns null without any reflection when the switch is off.
        if (isPhoenixMainSwitchOn()) {
            try {
                Class<?> clz = Class.forName("android.app.Dialog");

                // Uses the (Context, boolean) constructor looked up by reflection, passing true;
                // any exception, such as the constructor not being found, leaves d null.
                Constructor<?> constructor = clz.getConstructor(Context.class, boolean.class);
                d = (Dialog) constructor.newInstance(ctx, true);
            } catch (Exception e) {
            }
        }

        return d;
    }

    /**
     * @return 是否打开主开关
     * @Description: 根据产品特性，判断主开关是否打开
     */
    public static boolean isPhoenixMainSwitchOn() {
        try {
            // The class is resolved by name at run time, so when it is absent the exception is
            // caught below and the method returns false.
            Class<?> clz = Class.forName("com.melsavio.system.CZSwitchManager");
            if (clz != null) {
                Method method = clz.getMethod("isMainSwitchOnStatically");
                if (method != null) {
                    // Calls the static no-argument method and unboxes its result; a null or
                    // non-boolean result throws, is caught, and gives false.
                    return (boolean) method.invoke(null);
                }
            }
        } catch (Exception e) {
        }

        return false;
    }
}
