/*
 * Keeps one SQLite table of per-file editor state: the text, the shown text, undo and redo lists,
 * two 0/1 display flags and an extra field, with one row per saved file keyed by filename.
 * getInstance hands out a single shared helper. When the stored version differs from
 * DATABASE_VERSION in either direction, all rows are deleted and the "last_file_list" preference
 * is blanked. clear closes the database and drops the shared helper, so the next getInstance
 * builds a new one.
 */
package com.melsavio.texteditor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsavio.texteditor.helper.SPHelper;

public class TextEditorDataDB extends SQLiteOpenHelper {

    private static final String TAG = "DB";

    private static final boolean DEBUG = false;

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "melsavio_text_editor_data";

    public static final String TABLE_NAME = "melsavio_text_editor_data_table";
    /**
     * Both flag columns hold 0 or 1 and default to 0, and id defaults to 0. No column is unique,
     * so uniqueness by filename rests on the provider's insert-or-update logic.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME +
            " (id INTEGER DEFAULT 0," +
            "filename TEXT," +
            "tempdes TEXT," +
            "showntempdes TEXT," +
            "undolist TEXT," +
            "redolist TEXT," +
            "isshowlinenumber INTEGER DEFAULT 0," +
            "isautosize INTEGER DEFAULT 0," +
            "extra TEXT)";


    private static TextEditorDataDB sInstance = null;
    private Context mContext;

    /**
     * Synchronized so that concurrent first calls still create only one helper.
     */
    public static synchronized TextEditorDataDB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TextEditorDataDB(context);
        }
        return sInstance;
    }

    public TextEditorDataDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Only the application context is kept, so the helper does not hold on to the caller's
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDBTable(db, createFlowTableSql(), TABLE_NAME);
    }

    /**
     * The table argument is not used, and a failing statement is swallowed, so a table that could
     * not be created goes unreported.
     */
    private void createDBTable(SQLiteDatabase db, String create_table, String table) {
        try {
            db.execSQL(create_table);
        } catch (Exception e) {
        }
    }

    private String createFlowTableSql() {
        return CREATE_TABLE;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only rows are removed and onCreate is not run again, so the existing table layout is
        // kept as it is.
        String sql = "delete from " + TABLE_NAME;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
        //清空上次打开的文件列表
        SPHelper.getInstance(mContext).putString("last_file_list", "");
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "delete from " + TABLE_NAME;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
        //清空上次打开的文件列表
        SPHelper.getInstance(mContext).putString("last_file_list", "");
    }

    /**
     * getWritableDatabase may first open or create the file just so it can be closed.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
        sInstance = null;
    }

}
