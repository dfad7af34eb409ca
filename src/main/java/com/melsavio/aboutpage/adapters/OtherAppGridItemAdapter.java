/*
 * Backs a grid of other apps on the about page. Each row shows an image, a title and an
 * introduction taken from parallel lists indexed by position, plus one button whose label and
 * action depend on whether the row's package is installed. The constructor and
 * notifyDataSetChanged fill a per-position Boolean install table. getView binds rows through
 * ViewHolder and stores the package name and position as button tags. onClick reads those tags
 * back, looks up the same table, and either launches the app, loads the row's URL inside the host
 * browser, or fires an ACTION_VIEW intent, logging a statistics event in the last two cases; the
 * Context must be an AboutPageActivity, since it is cast to one.
 */
package com.melsavio.aboutpage.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.aboutpage.R;
import com.melsavio.aboutpage.activities.AboutPageActivity;
import com.melsavio.aboutpage.utils.BrowserUtils;
import com.melsavio.statisticsconfig.IStatsLogger;
import com.melsavio.statisticsconfig.StatisticsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 其他应用列表单元段的Adapter
 */
public class OtherAppGridItemAdapter extends BaseAdapter implements View.OnClickListener {

    // 传进来的一些参数和上下文
    private List<String> mStringsAppTitles;
    /**
     * These lists are all read with the same position, so each must have at least getCount()
     * entries, which is the size of the titles list.
     */
    private List<String> mStringsAppIntroductions;
    private List<String> mStringsAppPackageNames;
    private List<String> mStringsAppURLs;

    private List<Integer> mIntsAppImageResources;
    /**
     * Event name suffixes from the events array resource; onClick uses them only to build
     * statistics event names.
     */
    private List<String> mStringsAPPEvent;
    private Context mContext;
    IStatsLogger mLogger;

    // Item是否已安装, 初始化值为null
    private Boolean[] mIsAppInstalled;

    private LayoutInflater layoutInflater;

    public OtherAppGridItemAdapter(List<String> stringsAppTitles,
                                   List<String> stringsAppIntroductions,
                                   List<String> stringsAppPackageNames,
                                   List<String> stringsAppURLs,
                                   List<Integer> intsAppImageResources,
                                   Context context) {
        mContext = context;
        // Logger taken from the application context with the argument 1; each click that opens a
        // URL logs through it.
        mLogger= StatisticsManager.getStatsLogger(mContext.getApplicationContext(), 1);
        mStringsAppTitles = stringsAppTitles;
        mStringsAppIntroductions = stringsAppIntroductions;
        mStringsAppPackageNames = stringsAppPackageNames;
        mStringsAppURLs = stringsAppURLs;
        mIntsAppImageResources = intsAppImageResources;
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // throw on the remove below.
        mStringsAPPEvent  =  new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.events)));
        // When the activity's mPositionNotShow is not -1, that entry is removed from the event
        // list, so later event names shift down by one place.
        if (((AboutPageActivity) mContext).mPositionNotShow != -1) {
            mStringsAPPEvent.remove(((AboutPageActivity) mContext).mPositionNotShow);
        }
        // One slot per package name. A slot stays null when its package name is the string "null",
        // which makes the row show the to_understand label and sends its click down the
        // no-install-info branch.
        mIsAppInstalled = new Boolean[mStringsAppPackageNames.size()];

        // 初始化：判断是否含有本应用，只有含有本应用时才显示“打开应用”
        mIsAppInstalled[0] = true;      // 第一项永远视为已经安装

        layoutInflater = LayoutInflater.from(mContext);
        // Must run after the array is created; it also overwrites slot 0 unless package 0 is the
        // string "null".
        initInstallInfo();
    }

    /**
     * Marks each row installed or not by asking PackageManager for its package, where
     * NameNotFoundException means not installed; rows named "null" are skipped and keep their
     * previous value.
     */
    private void initInstallInfo() {
        for (int i = 0; i < mStringsAppPackageNames.size(); i++) {
            String pName = mStringsAppPackageNames.get(i);
            if (!pName.equals("null")) {
                try {
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(pName, 0);
                    mIsAppInstalled[i] = true;
                } catch (PackageManager.NameNotFoundException e) {
                    mIsAppInstalled[i] = false;
                }
            }
        }
    }

    /**
     * Refreshes install states before the list redraws, so the buttons reflect packages installed
     * or removed since the last check.
     */
    @Override
    public void notifyDataSetChanged() {
        initInstallInfo();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStringsAppTitles.size();
    }

    /**
     * Returns null; rows are bound by position instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows already carry their ViewHolder as a tag; new rows are inflated without
        // attaching to the parent and get a holder attached.
        if (convertView != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            initializeViews(position, viewHolder);
        } else {
            convertView = layoutInflater.inflate(R.layout.other_app_grid_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
            initializeViews(position, viewHolder);
        }

        return convertView;
    }

    protected class ViewHolder {
        private ImageView imageInGridviewItem;
        private TextView titleInGridviewItem;
        private TextView introduceInGridviewItem;
        private Button buttonInGridviewItem;

        public ViewHolder(View view) {
            imageInGridviewItem = (ImageView) view.findViewById(R.id.image_in_gridview_item);
            titleInGridviewItem = (TextView) view.findViewById(R.id.title_in_gridview_item);
            introduceInGridviewItem =
                    (TextView) view.findViewById(R.id.introduce_in_gridview_item);
            buttonInGridviewItem = (Button) view.findViewById(R.id.button_in_gridview_item);
        }
    }

    /**
     * Tags are set on every bind because a recycled button still holds the tags of the row it
     * showed before.
     */
    private void initializeViews(int position, ViewHolder viewHolder) {
        viewHolder.imageInGridviewItem.setImageResource(mIntsAppImageResources.get(position));
        viewHolder.titleInGridviewItem.setText(mStringsAppTitles.get(position));
        viewHolder.introduceInGridviewItem.setText(mStringsAppIntroductions.get(position));

        // 为buttonInGridviewItem设置相应包名和相应位置的标记（tag）
        viewHolder.buttonInGridviewItem.setTag(R.id.app_package_name, mStringsAppPackageNames.get(position));
        viewHolder.buttonInGridviewItem.setTag(R.id.item_position, position);

        // 判断是否设置，如果判断结果为null，说明其已安装的情况未进行设置
        if (mIsAppInstalled[position] != null) {
            if (mIsAppInstalled[position]) {                                        // 已安装-则按钮显示：“打开应用”
                viewHolder.buttonInGridviewItem.setText(R.string.open_other_app);
                viewHolder.buttonInGridviewItem.setTag(R.id.is_app_already_installed, true);
            } else {                                                                // 未安装-则按钮显示：“下载应用”
                viewHolder.buttonInGridviewItem.setText(R.string.download_other_app);
                viewHolder.buttonInGridviewItem.setTag(R.id.is_app_already_installed, false);
            }
        } else {
            viewHolder.buttonInGridviewItem.setText(R.string.to_understand);
        }

        // 为buttonInGridviewItem设置相同的onClick监听器
        viewHolder.buttonInGridviewItem.setOnClickListener(this);
    }

    /**
     * The adapter itself is the listener for all buttons, so it identifies the row from the tags
     * set in initializeViews. Example: a row whose event name is abc, whose app is not installed,
     * and which is opened outside any host browser logs "ABOUT:DOWNLOAD:ABC" and starts
     * ACTION_VIEW on its URL.
     */
    @Override
    public void onClick(View v) {
        try{
            Button button = (Button) v;
            // 获取监听该button的相应包名和相应位置
            String packageName = (String) button.getTag(R.id.app_package_name);
            int position = (int) button.getTag(R.id.item_position);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 判断是否设置，如果判断结果为null，说明其已安装的情况未进行设置
            if (mIsAppInstalled[position] != null) {
                if (mIsAppInstalled[position]) {                                            // 已安装-则启动相应应用
                    // The launch intent for the package replaces the ACTION_VIEW intent built
                    // above, and no event is logged on this path.
                    intent.setAction(null);
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                } else {
                    // Inside a host browser the URL is loaded into the browser's own tab, the
                    // about activity is finished, and the method returns before startActivity.
                    if (BrowserUtils.isFromBrowserPhone(mContext)) {
                        BrowserUtils.loadCurrentTab(mStringsAppURLs.get(position));
                        ((AboutPageActivity) mContext).finish();
                        String downLoadEvent = "ABOUT:DOWNLOAD:" + mStringsAPPEvent.get(position).toUpperCase();
                        mLogger.logEvent(downLoadEvent, "", "", 0);
                        return;
                    } else if (BrowserUtils.isFromBrowserPhoneLite(mContext)) {
                        BrowserUtils.loadCurrentTab2BrowserLite(mStringsAppURLs.get(position));
                        ((AboutPageActivity) mContext).finish();
                        String downLoadEvent = "ABOUT:DOWNLOAD:" + mStringsAPPEvent.get(position).toUpperCase();
                        mLogger.logEvent(downLoadEvent, "", "", 0);
                        return;
                    } else if (BrowserUtils.isFromBrowserPad(mContext)) {
                        BrowserUtils.loadCurrentTabBrowserPad(mContext,mStringsAppURLs.get(position));
                        ((AboutPageActivity) mContext).finish();
                        String downLoadEvent = "ABOUT:DOWNLOAD:" + mStringsAPPEvent.get(position).toUpperCase();
                        mLogger.logEvent(downLoadEvent, "", "", 0);
                        return;
                    }
                    // 未安装-则启动下载
                    intent.setData(Uri.parse(mStringsAppURLs.get(position)));

                    // 统计
                    String downLoadEvent = "ABOUT:DOWNLOAD:" + mStringsAPPEvent.get(position).toUpperCase();
                    mLogger.logEvent(downLoadEvent, "", "", 0);
                }
            } else {
                // Without install info, only phone and lite hosts get the in-browser load; pad
                // hosts fall through to the ACTION_VIEW intent.
                if (BrowserUtils.isFromBrowserPhone(mContext)) {
                    BrowserUtils.loadCurrentTab(mStringsAppURLs.get(position));
                    // 统计
                    String downLoadEvent = "ABOUT:RECOM:VIEW:" + mStringsAPPEvent.get(position).toUpperCase();
                    mLogger.logEvent(downLoadEvent, "", "", 0);
                    ((AboutPageActivity) mContext).finish();
                    return;
                } else if (BrowserUtils.isFromBrowserPhoneLite(mContext)) {
                    BrowserUtils.loadCurrentTab2BrowserLite(mStringsAppURLs.get(position));
                    // 统计
                    String downLoadEvent = "ABOUT:RECOM:VIEW:" + mStringsAPPEvent.get(position).toUpperCase();
                    mLogger.logEvent(downLoadEvent, "", "", 0);
                    ((AboutPageActivity) mContext).finish();
                    return;
                }
                intent.setData(Uri.parse(mStringsAppURLs.get(position)));

                // 统计
                String downLoadEvent = "ABOUT:RECOM:VIEW:" + mStringsAPPEvent.get(position).toUpperCase();
                mLogger.logEvent(downLoadEvent, "", "", 0);
            }

            // 调用系统应用启动应用
            mContext.startActivity(intent);
        }
        catch (Exception e){
            // Any exception in the handler ends here with a short toast built from two strings,
            // including ActivityNotFoundException from startActivity.
            Toast.makeText(mContext, mContext.getString(R.string.error_need_browser)+ "\n" + mContext.getString(R.string.error_access_fail), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Unlike initInstallInfo, which queries one package at a time, this fetches the full installed
     * list with GET_UNINSTALLED_PACKAGES and compares names one by one.
     */
    public boolean seachForPackage(Context context, String packageName) {
        PackageManager pacMan = context.getPackageManager();
        List<PackageInfo> packageInfos = pacMan.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (PackageInfo packageInfo : packageInfos) {
            if (packageName.equals(packageInfo.packageName)) return true;
        }
        return false;
    }
}
