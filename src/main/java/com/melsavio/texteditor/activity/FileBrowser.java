/*
 * Lets the user pick a file to open, or a folder, file name and encoding to save as, and hands the
 * choice back to the caller through the launching intent. onCreate reads the request extras, sets
 * up the views for open or save-as mode, and calls showFileList. showFileList lists a folder,
 * builds the clickable path bar and adds shortcut entries. Folder rows and path buttons call
 * showFileList again, while file rows finish the activity or fill in the name field. A second tab
 * shows recent files, read from a JSON array stored through SPHelper under "recent_file_list".
 * mCurrentPath is shared by all of these and gives the folder for save-as results.
 */
package com.melsavio.texteditor.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.helper.SPHelper;
import com.melsavio.texteditor.util.EncodingList;
import com.melsavio.texteditor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FileBrowser extends ListActivity {

    /**
     * Primary external storage root. Paths under it count as internal storage, and showFileList
     * strips this prefix before it builds the path buttons.
     */
    public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath();
    public static final String MY_DOC = SD_CARD_PATH + "/Documents";
    private static final String MY_DOWN = SD_CARD_PATH + "/Download";
    private static final String MY_DESKTOP = "/storage/emulated/0/.desktop";
    /**
     * Static, so it keeps its value across instances. initStorages sets it to a storage root
     * outside SD_CARD_PATH, and it stays null when there is none. showFileList checks it for empty
     * before taking the external-card branch.
     */
    public static String mExternalSDCard;
    public static final String APP_TMP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/czettmp";
    /**
     * Binary unit sizes used as thresholds and divisors by byteCountToDisplaySize.
     */
    public static final double ONE_KB = 1024.0;
    public static final double ONE_MB = 1024.0 * 1024.0;
    public static final double ONE_GB = 1024.0 * 1024.0 * 1024.0;

    /**
     * Rebuilt by initRecentList each time the recent tab opens. It is the list behind the recent
     * adapter, so the clear button's clear() empties that view too.
     */
    private ArrayList<FileDes> mRecentFilesList = new ArrayList<>();

    private ArrayList<FileDes> mFilesList;
    private FileListAdapter mFileListAdapter;
    /**
     * Picks what OK, the editor action and file-row clicks do. It is read once from the intent in
     * onCreate and defaults to open.
     */
    private int mRequestMode = FILE_BROWSER_OPEN_CODE;
    private EditText mEditTextFilename;
    /**
     * Canonical folder currently listed. showFileList sets it, and save-as results join it with
     * the typed name.
     */
    private String mCurrentPath = "";
    private TextView mTitleBowserView;
    private View mTitleBowserViewBot;
    private TextView mTitleRecentView;
    private View mTitleRecentViewBot;
    private LinearLayout mPathLayout;
    private View mPathView;
    private View emptyView;
    private View clearBtn;
    /**
     * Row to reselect after a listing. It is only read and decremented inside showFileList.
     */
    private int mLastPos;
    private PopupWindow mMenu = null;
    private List<String> encodeList = new ArrayList<>();
    private TextView encodeSpinner;
    /**
     * The launching intent. Result extras are added to it and it is passed back with setResult, so
     * request extras travel back with the result.
     */
    private Intent mIntent;

    public static final String INTENT_REQUEST_KEY_FILE_NAME = "file_name";
    public static final String INTENT_REQUEST_KEY_FILE_ENCODE = "file_encode";
    public static final String INTENT_REQUEST_KEY_MODE = "request_mode";
    public static final String INTENT_RESULT_KEY_FILE_NAME = "result_file_name";
    public static final String INTENT_RESULT_KEY_FILE_FULL_NAME = "result_file_full_name";
    public static final String INTENT_RESULT_KEY_FILE_ENCODE = "result_file_encode";

    public static final int FILE_BROWSER_OPEN_CODE = 0;
    public static final int FILE_BROWSER_SAVEAS_CODE = 1;

    private EncodeingAdaper mMenuAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setBackgroundDrawableResource(R.mipmap.common_popup_bg);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_bowsers);
        getListView().setFastScrollEnabled(true);

        mPathLayout = (LinearLayout) findViewById(R.id.pathButtons);
        encodeSpinner=(TextView)findViewById(R.id.encode_spinner_saveas);
        // Shows the encoding popup with its top-left corner at the label's own screen position, so
        // the popup covers the label. mMenu is built by initPopWindow, which runs only in save-as
        // mode.
        encodeSpinner.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                int upPositionInScreen[] = new int[2];
                view.getLocationOnScreen(upPositionInScreen);
                mMenu.showAtLocation(view,Gravity.NO_GRAVITY,upPositionInScreen[0],upPositionInScreen[1]);
            }
        });

        mEditTextFilename = (EditText) findViewById(R.id.editTextFilename);
        mEditTextFilename.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action with a non-empty name returns the file in the current folder,
                // with the chosen encoding, as OK does. It returns true, so the action is consumed
                // even when the name is empty.
                String fileName = mEditTextFilename.getText().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    File file = new File(mCurrentPath, fileName);
                    mIntent.putExtra(INTENT_RESULT_KEY_FILE_FULL_NAME, file.getPath());
                    mIntent.putExtra(INTENT_RESULT_KEY_FILE_NAME, file.getName());
                    mIntent.putExtra(INTENT_RESULT_KEY_FILE_ENCODE, encodeSpinner.getText().toString());
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
                return true;
            }
        });

        initTitleView();

        mPathView = findViewById(R.id.horizontalScrollView1);
        mPathView.setVisibility(View.VISIBLE);

        emptyView = findViewById(R.id.empty);

        mIntent = getIntent();

        // Mode defaults to open when the caller sets no mode extra.
        String mDefaultFilename = mIntent.getStringExtra(INTENT_REQUEST_KEY_FILE_NAME);
        String defaultEncode = mIntent.getStringExtra(INTENT_REQUEST_KEY_FILE_ENCODE);
        mRequestMode = mIntent.getIntExtra(INTENT_REQUEST_KEY_MODE, FILE_BROWSER_OPEN_CODE);

        // Splits a default path into folder and name. For example "/x/Documents/a.txt" gives
        // mCurrentPath "/x/Documents" and the field "a.txt". In open mode mCurrentPath is then
        // replaced by MY_DOC below.
        if (!TextUtils.isEmpty(mDefaultFilename)) {
            File f = new File(mDefaultFilename);
            mCurrentPath = f.getParent();
            mEditTextFilename.setText(f.getName());
            encodeSpinner.setText(defaultEncode);
        }

        View saveAsView = findViewById(R.id.save_file_name);
        View saveAsEncodeVIew = findViewById(R.id.save_file_encode);
        // Default visibilities. The mode branch below then sets each view for the chosen mode.
        View okLinearLayout = findViewById(R.id.okLinearLayout);
        okLinearLayout.setVisibility(View.VISIBLE);
        saveAsView.setVisibility(View.GONE);
        saveAsEncodeVIew.setVisibility(View.GONE);

        TextView btnOK = (TextView) findViewById(R.id.btnOK);
        View SaveTitle = findViewById(R.id.title_Save);
        View OpenTitle = findViewById(R.id.title);

        // Open mode always starts in the Documents folder and creates it first if it is missing,
        // so the first listing has a folder to show.
        if (mRequestMode == FILE_BROWSER_OPEN_CODE) {
            mCurrentPath = MY_DOC;
            checkTopFileFolder(mCurrentPath);
            okLinearLayout.setVisibility(View.VISIBLE);
            saveAsView.setVisibility(View.GONE);
            saveAsEncodeVIew.setVisibility(View.INVISIBLE);
            SaveTitle.setVisibility(View.GONE);
            OpenTitle.setVisibility(View.VISIBLE);
        } else {

            // Selects the name up to the first dot, so typing replaces the base name but keeps the
            // extension. For example "notes.backup.txt" selects 0 to 5, "notes". ".bashrc" gives
            // an empty selection at the start.
            if (!TextUtils.isEmpty(mDefaultFilename)) {
                File f = new File(mDefaultFilename);
                mCurrentPath = f.getParent();
                String s = f.getName();
                mEditTextFilename.setText(s);
                mEditTextFilename.requestFocus();
                if (!TextUtils.isEmpty(s)) {
                    int stop = s.length();
                    if (s.contains("."))
                        stop = s.indexOf(".");
                    mEditTextFilename.setSelection(0, stop);
                }
            }
            saveAsView.setVisibility(View.VISIBLE);
            saveAsEncodeVIew.setVisibility(View.VISIBLE);
            SaveTitle.setVisibility(View.VISIBLE);
            OpenTitle.setVisibility(View.GONE);
            btnOK.setText(R.string.save);

            // Clearing first keeps repeated calls from doubling the entries. This must run before
            // initPopWindow, because the popup adapter holds this same list object.
            encodeList.clear();
            Collections.addAll(encodeList, EncodingList.list);
            initPopWindow();
        }

        btnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In open mode OK returns mIntent as it is. The file extras are only added when a
                // file row is tapped, in onListItemClick.
                if (mRequestMode == FILE_BROWSER_OPEN_CODE) {
                    //open file
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else {
                    //save as file
                    String fileName = mEditTextFilename.getText().toString();
                    if (!TextUtils.isEmpty(fileName)) {
                        File file = new File(mCurrentPath, fileName);
                        mIntent.putExtra(INTENT_RESULT_KEY_FILE_FULL_NAME, file.getPath());
                        mIntent.putExtra(INTENT_RESULT_KEY_FILE_NAME, file.getName());
                        String encode = "UTF-8";
                        try{
                            if(!TextUtils.isEmpty(encodeSpinner.getText()))
                                encode = encodeSpinner.getText().toString();
                        }catch(Exception e){

                        }
                        mIntent.putExtra(INTENT_RESULT_KEY_FILE_ENCODE, encode);

                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                }
            }
        });

        TextView btncancel = (TextView) findViewById(R.id.btncancel);
        btncancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both modes finish with RESULT_OK and no data intent, so the caller must handle a
                // null Intent on cancel.
                if (mRequestMode == FILE_BROWSER_OPEN_CODE) {
                    setResult(RESULT_OK, null);
                } else {
                    setResult(RESULT_OK, null);
                }
                finish();
            }
        });

        // The button is visible only on the recent tab, so mFileListAdapter is the recent adapter
        // here. Saving an empty string makes initRecentList skip parsing next time.
        clearBtn = findViewById(R.id.btnclean);
        clearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecentFilesList.clear();
                mFileListAdapter.clear();
                getListView().setEmptyView(emptyView);
                SPHelper.getInstance(FileBrowser.this).putString("recent_file_list", "");
            }
        });

        // Must run before showFileList, which uses mExternalSDCard to choose the root button and
        // the path prefix.
        initStorages(this);
        showFileList(new File(mCurrentPath));
    }

    /**
     * When several paths lie outside SD_CARD_PATH, the last one wins. If every path is internal,
     * the static field keeps whatever it held before.
     */
    private void initStorages(Context c) {
        ArrayList<String> list = FileUtils.getInternalAndExternalStoragePath(c);
        for (String s : list) {
            if (!s.startsWith(SD_CARD_PATH)) {
                mExternalSDCard = s;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The browser tab starts highlighted with blue text and a blue underline, and the recent tab
     * in black with a white underline. Both tabs share mTitleClick, which swaps these colours.
     */
    private void initTitleView() {
        View mTitleOpenBrowser = findViewById(R.id.title_open_bowser);
        mTitleBowserView = (TextView) findViewById(R.id.title_bowser);
        mTitleBowserViewBot = findViewById(R.id.title_bowser_bot);

        mTitleBowserView.setTextColor(getResources().getColor(R.color.text_blue));
        mTitleBowserViewBot.setBackgroundColor(getResources().getColor(R.color.line_blue));
        mTitleOpenBrowser.setOnClickListener(mTitleClick);

        View mTitleOpenRecent = findViewById(R.id.title_open_recent);
        mTitleRecentView = (TextView) findViewById(R.id.title_recent);
        mTitleRecentViewBot = findViewById(R.id.title_recent_bot);
        mTitleRecentView.setTextColor(getResources().getColor(R.color.text_black));
        mTitleRecentViewBot.setBackgroundColor(getResources().getColor(R.color.white));
        mTitleOpenRecent.setOnClickListener(mTitleClick);
    }

    /**
     * Parses the stored JSON array of paths, drops empty and repeated strings and keeps the order
     * of first appearance. Then only paths that still exist as regular files are kept. For example
     * ["/a.txt","/a.txt","/gone.txt"] gives one entry when gone.txt is missing. On a
     * JSONException, the paths read before the bad entry are still used.
     */
    private void initRecentList() {
        mRecentFilesList.clear();
        ArrayList<String> list = new ArrayList<>();

        String listString = SPHelper.getInstance(this).getString("recent_file_list", "");
        if (!TextUtils.isEmpty(listString)) {
            try {
                JSONArray o = new JSONArray(listString);
                int len = o.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        String s = o.getString(i);
                        if (!TextUtils.isEmpty(s) && !list.contains(s)) {
                            list.add(s);
                        }
                    }
                }
            } catch (JSONException e) {
            }

        }

        for (String s : list) {
            if (!TextUtils.isEmpty(s)) {
                File f = new File(s);
                if (f.exists() && f.isFile()) {
                    FileDes des = new FileDes(f);
                    mRecentFilesList.add(des);
                }
            }
        }
    }

    /**
     * Switching back to the browser tab lists mCurrentPath again. showFileList keeps that field up
     * to date, so the user returns to the last folder they viewed.
     */
    private OnClickListener mTitleClick = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.title_open_bowser) {
                mTitleBowserView.setTextColor(getResources().getColor(R.color.text_blue));
                mTitleBowserViewBot.setBackgroundColor(
                        getResources().getColor(R.color.line_blue));
                mTitleRecentView.setTextColor(getResources().getColor(R.color.text_black));
                mTitleRecentViewBot.setBackgroundColor(getResources().getColor(R.color.white));

                mPathView.setVisibility(View.VISIBLE);
                showFileList(new File(mCurrentPath));

            } else if (v.getId() == R.id.title_open_recent) {

                mTitleBowserView.setTextColor(getResources().getColor(R.color.text_black));
                mTitleBowserViewBot.setBackgroundColor(
                        getResources().getColor(R.color.white));
                mTitleRecentView.setTextColor(getResources().getColor(R.color.text_blue));
                mTitleRecentViewBot.setBackgroundColor(getResources().getColor(R.color.line_blue));

                // Hides the path bar, because recent files can come from many folders.
                mPathView.setVisibility(View.GONE);
                showRecentFiles();
            }

        }
    };

    /**
     * Empties the path bar and binds a new adapter over the shared recent list. The empty view is
     * attached only when the list is empty, and showFileList detaches it again.
     */
    private void showRecentFiles() {
        initRecentList();
        mPathLayout.removeAllViews();
        mFileListAdapter = new FileListAdapter(this, R.layout.file_list, mRecentFilesList);
        setListAdapter(mFileListAdapter);
        if (mRecentFilesList == null
                || mRecentFilesList.size() <= 0) {
            getListView().setEmptyView(emptyView);
        }
        clearBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the path is already a folder or is created now. It returns false when a
     * non-folder already uses the path or mkdir fails. mkdir creates only the last path level.
     * showFileList uses the result to decide whether to add the Documents and Download shortcuts.
     */
    public static boolean checkTopFileFolder(String filePath) {
        boolean res = false;
        File f = new File(filePath);

        if (f.exists() && f.isDirectory()) {
            res = true;
        } else if (!f.exists()) {
            res = f.mkdir();
        }
        return res;
    }

    @SuppressLint("InflateParams")
    private void showFileList(File path) {
        // Undoes the recent-tab state: hides the clear button and detaches the empty view, so an
        // empty folder shows a blank list instead of the empty message.
        clearBtn.setVisibility(View.GONE);
        getListView().setEmptyView(null);
        emptyView.setVisibility(View.GONE);
        String curPath;
        // The canonical path resolves ".." and links, so path buttons and the prefix checks below
        // see one spelling. The fallback only removes "/./" segments.
        try {
            curPath = path.getCanonicalPath();
        } catch (IOException e) {
            curPath = path.getPath().replace("/./", "/");
        }
        mCurrentPath = curPath;

        mPathLayout.removeAllViews();

        boolean isInternal = false;

        StringBuilder mStringBuilder = new StringBuilder();
        // Inside the external card, the root button shows the card folder's own name, and only the
        // part after the card root becomes path buttons.
        if (!TextUtils.isEmpty(mExternalSDCard) && mCurrentPath.startsWith(mExternalSDCard)) {
            FilePathBtn rootButton = new FilePathBtn(this);
            rootButton.setText(new File(mExternalSDCard).getName());
            rootButton.putString("path", mExternalSDCard);
            rootButton.setOnClickListener(new PathOnClickListener());
            mPathLayout.addView(rootButton);

            curPath = curPath.substring(mExternalSDCard.length());
            mStringBuilder.append(mExternalSDCard);

        }else {
            // A path outside both storage roots, such as "/system", is replaced by the Documents
            // folder, so the path buttons always start at a known root.
            if (!mCurrentPath.startsWith(SD_CARD_PATH)) {
                try {
                    curPath = new File(MY_DOC).getCanonicalPath();
                } catch (IOException e) {
                    curPath = MY_DOC.replaceAll("/./", "/");
                }
                mCurrentPath = curPath;
            }
            FilePathBtn rootButton = new FilePathBtn(this);
            rootButton.setText(R.string.internal_storage);
            rootButton.putString("path", SD_CARD_PATH);
            rootButton.setOnClickListener(new PathOnClickListener());
            mPathLayout.addView(rootButton);

            // Example: if SD_CARD_PATH were "/storage/emulated/0" and the path
            // "/storage/emulated/0/Documents/notes", curPath becomes "/Documents/notes". That
            // splits into "", "Documents" and "notes". The empty segment is skipped, and the
            // buttons get paths ending in "/Documents" and "/Documents/notes".
            curPath = curPath.substring(SD_CARD_PATH.length());
            mStringBuilder.append(SD_CARD_PATH);
            isInternal = true;

        }

        String[] paths = curPath.split(File.separator);


        for (String p : paths) {
            FilePathBtn mButton = new FilePathBtn(this);
            if (!TextUtils.isEmpty(p)) {

                mButton.setText(p);
                if (p.equals(File.separator)) {
                    mStringBuilder.append(File.separator);
                } else {
                    mStringBuilder.append(File.separator).append(p);

                }
                mButton.putString("path", mStringBuilder.toString());
                mButton.setOnClickListener(new PathOnClickListener());

                // The root button is always added first, so an arrow goes before every segment
                // button.
                if (mPathLayout.getChildCount() > 0) {
                    View v = getLayoutInflater().inflate(R.layout.arraw_image, null);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    mPathLayout.addView(v, params);
                }
                mPathLayout.addView(mButton);

            }
        }

        // getFileList returns null for an unreadable folder. The previous adapter then stays in
        // place while the path bar already shows the new path.
        mFilesList = getFileList(mCurrentPath);
        if (mFilesList != null) {

            // Called on every listing, so Documents and Download are created even when another
            // folder is shown. Each add(0) pushes the earlier shortcuts down. At the internal root
            // the order is external card (if any), Download, Documents, then folders, then files.
            // Both folders also appear again as ordinary rows.
            boolean needAddDoc = checkTopFileFolder(MY_DOC);
            boolean needAddDown = checkTopFileFolder(MY_DOWN);
            if (needAddDoc && mCurrentPath.equals(SD_CARD_PATH)) {
                File f = new File(MY_DOC);
                mFilesList.add(0, new FileDes(f, true));
            }

            if (needAddDown && mCurrentPath.equals(SD_CARD_PATH)) {
                File f = new File(MY_DOWN);
                mFilesList.add(0, new FileDes(f, true));
            }

            if (isInternal&&mCurrentPath.equals(SD_CARD_PATH) && !TextUtils.isEmpty(mExternalSDCard)) {
                File f = new File(mExternalSDCard);
                mFilesList.add(0, new FileDes(f, true));
            }

            // Inside the external branch, the card root gets a shortcut back to internal storage.
            if (!isInternal&&mCurrentPath.endsWith(mExternalSDCard)) {
                File f = new File(SD_CARD_PATH);
                mFilesList.add(0, new FileDes(f, true));
            }

            // Each new adapter decodes six bitmaps. If memory runs out, the error is caught and
            // the old adapter stays.
            try {
                mFileListAdapter = new FileListAdapter(this, R.layout.file_list, mFilesList);
                setListAdapter(mFileListAdapter);
                // Example: with mLastPos 5 and a new list of 5 rows, 5 > 5 fails, so mLastPos
                // drops to 4 and row 4 is selected.
                if (mLastPos > 0) {
                    if (mFilesList.size() > mLastPos) {
                        setSelection(mLastPos);
                    } else if (--mLastPos < mFilesList.size()) {
                        setSelection(mLastPos);
                    }
                }

            } catch (OutOfMemoryError e) {

            }
        }
    }

    /**
     * A folder row opens that folder. In open mode a file row returns its full path and name at
     * once. In save-as mode it only copies the name into the field, so the user can save over that
     * file.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {

        File file;
        file = mFileListAdapter.getItem(position).mFile;

        if (file.isDirectory()) {
            showFileList(file);
        } else {
            if (mRequestMode == FILE_BROWSER_OPEN_CODE) {
                mIntent.putExtra(INTENT_RESULT_KEY_FILE_FULL_NAME, file.getPath());
                mIntent.putExtra(INTENT_RESULT_KEY_FILE_NAME, file.getName());
                setResult(RESULT_OK, mIntent);
                finish();
            } else {
                mEditTextFilename.setText(file.getName());
            }
        }
    }

    /**
     * Widens to double so both overloads share one formatting path.
     */
    public static String byteCountToDisplaySize(long size) {
        return byteCountToDisplaySize((double) size);
    }

    /**
     * Each unit applies only when the size is strictly above one of that unit. For example 1536
     * gives "1.50 KB", exactly 1024 gives "1024.00 B" and 1048576 gives "1024.00 KB".
     * DecimalFormat uses the default locale's decimal separator.
     */
    public static String byteCountToDisplaySize(double size) {
        String displaySize;
        DecimalFormat df = new DecimalFormat("0.00");

        if ((size / ONE_GB) > 1) {
            size = size / ONE_GB;
            displaySize = " G";
        } else if ((size / ONE_MB) > 1) {
            size = size / ONE_MB;
            displaySize = " M";
        } else if ((size / ONE_KB) > 1) {
            size = size / ONE_KB;
            displaySize = " KB";
        } else {
            displaySize = " B";
        }

        return df.format(size) + displaySize;

    }

    /**
     * listFiles returns null when the path is not a readable folder, and that null is passed on to
     * the caller. Folders come before files, each group sorted by name ignoring case. Hidden
     * entries are kept.
     */
    public ArrayList<FileDes> getFileList(String path) {

        ArrayList<File> fileList = new ArrayList<>();
        ArrayList<File> folderList = new ArrayList<>();

        File base = new File(path);
        File[] files = base.listFiles();
        if (files == null) {
            return null;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                folderList.add(file);
            } else {
                fileList.add(file);
            }
        }

        Comparator<File> mComparator = new Comparator<File>() {
            @Override
            public int compare(File fl1, File fl2) {
                return fl1.getName().compareToIgnoreCase(fl2.getName());
            }
        };
        Collections.sort(fileList, mComparator);
        Collections.sort(folderList, mComparator);

        ArrayList<FileDes> list = new ArrayList<>();
        for (File f : folderList) {
            FileDes des = new FileDes(f);
            list.add(des);
        }

        for (File f : fileList) {
            FileDes des = new FileDes(f);
            list.add(des);
        }

        return list;
    }

    /**
     * Renders FileDes rows with an icon, a title and, for files, a size. Every instance decodes
     * its own icon set, so each new listing decodes the bitmaps again.
     */
    class FileListAdapter extends ArrayAdapter<FileDes> {

        private LayoutInflater mInflater;
        private ViewHolder holder;
        private Bitmap mIcon_file;
        private Bitmap mIcon_folder;
        private Bitmap mIcon_unknown;
        private Bitmap mIcon_my_doc;
        private Bitmap mIcon_my_down;
        private Bitmap mIcon_my_desktop;
        private static final String DESKTOP = ".desktop";

        /**
         * Only these exact suffixes count as text. Matching is case-sensitive, so ".Txt" or ".LOG"
         * files get the unknown icon.
         */
        private String[] type_text = new String[]{".txt", ".TXT", ".log"};

        public FileListAdapter(Context context, int Resource, List<FileDes> objects) {

            super(context, Resource, objects);
            mInflater = LayoutInflater.from(context);
            Resources res = context.getResources();
            mIcon_folder = BitmapFactory.decodeResource(res, R.mipmap.folder);
            mIcon_file = BitmapFactory.decodeResource(res, R.mipmap.tt);
            mIcon_unknown = BitmapFactory.decodeResource(res, R.mipmap.file);
            mIcon_my_doc = BitmapFactory.decodeResource(res, R.mipmap.folder_doc);
            mIcon_my_down = BitmapFactory.decodeResource(res, R.mipmap.folder_down);
            mIcon_my_desktop = BitmapFactory.decodeResource(res, R.mipmap.desktop);
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {

            FileDes des = getItem(position);
            File file = des.mFile;
            String title = file.getName();
            // Reuses a recycled row when one is given, and finds its child views through the
            // ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.file_list, null);
                holder = new ViewHolder();
                holder.f_title = (TextView) convertView.findViewById(R.id.f_title);
                holder.f_text = (TextView) convertView.findViewById(R.id.f_text);
                holder.f_icon = (ImageView) convertView.findViewById(R.id.f_icon);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String f_type = getMimeType(file.getName());
            holder.f_title.setText(title);
            boolean isDir = file.isDirectory();
            // A shortcut is recognised by its isShotCurt flag plus an exact path match. The same
            // folder listed as an ordinary row gets the plain folder icon and its real name. A
            // folder named ".desktop" gets the desktop icon wherever it appears.
            if (isDir) {
                if (des.isShotCurt && MY_DOC.equals(file.getPath())) {
                    holder.f_icon.setImageBitmap(mIcon_my_doc);
                    holder.f_title.setText(R.string.my_doc);
                } else if (des.isShotCurt && MY_DOWN.equals(file.getPath())) {
                    holder.f_icon.setImageBitmap(mIcon_my_down);
                    holder.f_title.setText(R.string.my_download);
                }else if (des.isShotCurt && SD_CARD_PATH.equals(file.getPath())) {
                    holder.f_icon.setImageBitmap(mIcon_my_doc);
                    holder.f_title.setText(R.string.internal_storage);
                }else if (des.isShotCurt && mExternalSDCard.equals(file.getPath())) {
                    holder.f_icon.setImageBitmap(mIcon_my_doc);
                    File f = new File(mExternalSDCard);
                    holder.f_title.setText(f.getName());
                }else if (title.equals(DESKTOP)) {
                    holder.f_icon.setImageBitmap(mIcon_my_desktop);
                    holder.f_title.setText(R.string.my_desktop);
                } else {
                    holder.f_icon.setImageBitmap(mIcon_folder);
                }
            } else if (("txt".equals(f_type))) {
                holder.f_icon.setImageBitmap(mIcon_file);
            } else {
                holder.f_icon.setImageBitmap(mIcon_unknown);
            }

            // Empty files show "0 B". The size text is built for every row but set only for files,
            // and folders get an empty string.
            StringBuilder textStringBuilder = new StringBuilder();
            if (!"..".equals(title)) {
                if (file.length() > 0) {
                    textStringBuilder.append(byteCountToDisplaySize(file.length()));
                } else {
                    textStringBuilder.append("0 B");
                }
            }
            holder.f_text.setText(!isDir ? textStringBuilder.toString() : "");
            return convertView;
        }

        private String getMimeType(final String file) {
            for (String ext : type_text) {
                if (file.endsWith(ext))
                    return "txt";

            }

            return "unknown";
        }

        private class ViewHolder {
            public TextView f_title;
            public TextView f_text;
            public ImageView f_icon;
        }
    }

    /**
     * Pairs a file with a flag marking entries that showFileList adds as shortcuts. The flag makes
     * getView show a special icon and label for them.
     */
    private class FileDes {
        File mFile;
        boolean isShotCurt = false;

        public FileDes(File f) {
            mFile = f;
            isShotCurt = false;
        }

        public FileDes(File f, boolean isShot) {
            mFile = f;
            isShotCurt = isShot;
        }
    }

    /**
     * One button of the path bar. Its text is cut with an ellipsis after 10 ems, and the folder it
     * opens is stored under the key "path" for PathOnClickListener.
     */
    class FilePathBtn extends TextView {
        private HashMap<String, String> mStrHashMap = new HashMap<String, String>();

        public FilePathBtn(Context context) {

            super(context);
            // This LayoutParams is LinearLayout's.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setSingleLine(true);
            setMaxEms(10);
            setEllipsize(TextUtils.TruncateAt.END);
            setLayoutParams(lp);
            setTextColor(context.getResources().getColor(R.color.text_black));

            float textsize = context.getResources().getDimension(R.dimen.path_btn_text_size);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);

            int padding = (int) context.getResources().getDimension(R.dimen.path_btn_padding_top);
            this.setPadding(padding, padding, padding, padding);
        }

        public void putString(String key, String value) {
            mStrHashMap.put(key, value);
        }

        public String getString(String key) {
            return mStrHashMap.get(key);
        }
    }

    /**
     * Opens the folder stored on the tapped path button. For root buttons that is SD_CARD_PATH or
     * mExternalSDCard.
     */
    private class PathOnClickListener implements OnClickListener {

        public void onClick(View v) {
            FilePathBtn mButton = (FilePathBtn) v;
            showFileList(new File(mButton.getString("path")));
        }
    }

    /**
     * Builds the save-as encoding popup over encodeList. Focusable plus outside-touchable, with a
     * non-null background drawable, lets a tap outside close the popup.
     */
    @SuppressLint("InflateParams")
    private void initPopWindow() {
        mMenuAdapter = new EncodeingAdaper(
                this, encodeList);
        View contentView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.menu_view, null);
        contentView.setBackgroundResource(R.mipmap.common_popup_bg);

        mMenu = new PopupWindow(findViewById(R.id.mainLayout));
        mMenu.setContentView(contentView);
        mMenu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) contentView.findViewById(R.id.list);
        listView.setAdapter(mMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                onMenuClick(mMenuAdapter.getItem(position));
            }
        });

        mMenu.setFocusable(true);
        mMenu.setOutsideTouchable(true);
        mMenu.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * The label text set here is what OK and the editor action return as the encoding.
     */
    private void onMenuClick(String s){
        encodeSpinner.setText(s);
        mMenu.dismiss();
    }

    /**
     * Wraps the list it is given without copying it, so it reflects whatever encodeList holds when
     * it draws.
     */
    private class EncodeingAdaper extends BaseAdapter {
        private List<String> mList;
        private Context mContext;

        public EncodeingAdaper(Context context, List<String> objects) {
            mList = objects;
            mContext = context;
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
            //reuse view.
            View view;
            ViewHolder holder;
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            } else {
                view = View.inflate(mContext, R.layout.encoding_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.textView1);
                // The size is in sp, the default unit of setTextSize, and is set once when the row
                // view is created.
                holder.text.setTextSize(12);
                view.setTag(holder);
            }
            String text = getItem(position);
            holder.text.setText(text);
            return view;
        }

        private class ViewHolder {
            public TextView text;
        }
    }
}
