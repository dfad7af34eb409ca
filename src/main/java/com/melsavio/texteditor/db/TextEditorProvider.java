/*
 * Exposes the editor table through one content URI, and keeps static helpers that reach it by
 * going through the ContentResolver. query and delete run whatever SQL the caller passes as
 * selection or rawSql. update runs the SQL held in the values, and insert writes one record per
 * filename by updating it if it exists and adding it otherwise. For example, saveToDB goes to
 * insert, then insertToDB, then isExist, which queries back through this same provider before the
 * insert or update runs. Failures are swallowed throughout and show up only as null, false or 0
 * results.
 */
package com.melsavio.texteditor.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Random;

import org.json.JSONArray;

public class TextEditorProvider extends ContentProvider {

    private static final String TAG = "DBProvider";

    private static final boolean DEBUG = false;

    /**
     * The code UriMatcher returns for the single table path; any other URI matches nothing, and
     * the operation does nothing.
     */
    private static final int URI_MATCH_FLOW_CODE = 100001;

    private Context mAppContext;

    private UriMatcher mUriMatcher;

    private final static String AUTHORITY = "com.melsavio.widget.TextEditorProvider";

    private final static String PATH_FLOW = "chao_zhuo_text_editor_flow";

    @Override
    public boolean onCreate() {
        //注意这里一定要使用getApplicationContext()
        mAppContext = getContext().getApplicationContext();
        initUrimatcher();
        return false;
    }

    /**
     * Builds the same authority and path that the matcher registers, so every helper below is
     * routed to the table case.
     */
    public static Uri getUriTableRaw() {
        return Uri.parse("content://" + AUTHORITY + "/" + PATH_FLOW);
    }

    /**
     * Each entry point calls this first, so the matcher exists even if onCreate has not set it up
     * yet.
     */
    private void initUrimatcher() {
        if (mUriMatcher == null) {
            mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mUriMatcher.addURI(AUTHORITY, PATH_FLOW, URI_MATCH_FLOW_CODE);
        }
    }

    //selection 为完整的 SQL 查询语句
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unmatched URI or a failing statement returns null, so callers have to check the
        // cursor before using it.
        initUrimatcher();
        int code = mUriMatcher.match(uri);
        Cursor cursor = null;
        switch (code) {
            case URI_MATCH_FLOW_CODE:
                try {
                    // The writable handle is also used for reads, and it comes from the shared
                    // helper, so every operation uses the same connection.
                    SQLiteDatabase db = TextEditorDataDB.getInstance(mAppContext).getWritableDatabase();
                    cursor = db.rawQuery(selection, selectionArgs);
                } catch (Exception e) {
                }
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        initUrimatcher();
        int code = mUriMatcher.match(uri);
        switch (code) {
            case URI_MATCH_FLOW_CODE:
                insertToDB(values);
                break;
        }
        // No row URI is ever returned, so callers cannot tell whether the write took place.
        return null;
    }

    //rawSql 为完整的 SQL 删除语句
    @Override
    public int delete(Uri uri, String rawSql, String[] args) {
        initUrimatcher();
        int code = mUriMatcher.match(uri);
        switch (code) {
            case URI_MATCH_FLOW_CODE:
                SQLiteDatabase db = TextEditorDataDB.getInstance(mAppContext).getWritableDatabase();
                try {
                    // The statement is compiled from the caller's SQL, and each arg is bound as a
                    // string to placeholders 1 to n. executeUpdateDelete returns the number of
                    // rows affected.
                    SQLiteStatement statement = db.compileStatement(rawSql);
                    if (args != null) {
                        statement.bindAllArgsAsStrings(args);
                    }
                    return statement.executeUpdateDelete();
                } catch (Exception e) {
                }
                break;
        }
        // Reached for an unmatched URI or after a failure, so 0 covers both "nothing deleted" and
        // "error".
        return 0;
    }

    //SQL 语句取自 values 的 "sql"，参数取自 "jsonarray" 中的 JSON 数组
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // selection and selectionArgs are ignored, and 0 is returned even when the statement
        // succeeds.
        initUrimatcher();
        int code = mUriMatcher.match(uri);
        switch (code) {
            case URI_MATCH_FLOW_CODE:
                SQLiteDatabase db = TextEditorDataDB.getInstance(mAppContext).getWritableDatabase();
                String sql = values.getAsString("sql");
                String jsonArray = values.getAsString("jsonarray");
                String[] args = parseSqlArgsToStringArray(jsonArray);
                try {
                    // A missing, empty, malformed or "[]" argument string gives null, so the SQL
                    // runs with no bound arguments.
                    if (args == null) {
                        db.execSQL(sql);
                    } else {
                        db.execSQL(sql, args);
                    }
                } catch (Exception e) {
                }
                break;
        }
        return 0;
    }

    /**
     * Writes the record as an insert or an update, keyed by filename. Saving "a.txt" twice inserts
     * one row the first time and overwrites the row(s) for "a.txt" the second time. An empty or
     * null filename makes isExist return false, so such records are always inserted.
     */
    private void insertToDB(ContentValues contentValues) {
        String filename = contentValues.getAsString("filename");
        //首先判断该文件的记录是否已经存在
        boolean isExist = isExist(mAppContext, filename);
        String sql = "insert into " + TextEditorDataDB.TABLE_NAME +
                " (id,filename,tempdes,showntempdes,undolist,redolist,isshowlinenumber,isautosize,extra)" +
                " values(?,?,?,?,?,?,?,?,?)";
        // The array order has to match the placeholder order. In the update branch filename moves
        // to the end because it feeds the where clause.
        Object[] bindAargs;

        if (!isExist) {
            bindAargs = new Object[]{contentValues.getAsString("id"),
                    filename,
                    contentValues.getAsString("tempdes"),
                    contentValues.getAsString("showntempdes"),
                    contentValues.getAsString("undolist"),
                    contentValues.getAsString("redolist"),
                    contentValues.getAsInteger("isshowlinenumber"),
                    contentValues.getAsInteger("isautosize"),
                    contentValues.getAsString("extra"),
            };
        } else {
            sql = "update " + TextEditorDataDB.TABLE_NAME + " set " +
                    "id=?," +
                    "tempdes=?," +
                    "showntempdes=?," +
                    "undolist=?," +
                    "redolist=?," +
                    "isshowlinenumber=?," +
                    "isautosize=?," +
                    "extra=?" +
                    " where " +
                    "filename=?";

            bindAargs = new Object[]{contentValues.getAsString("id"),
                    contentValues.getAsString("tempdes"),
                    contentValues.getAsString("showntempdes"),
                    contentValues.getAsString("undolist"),
                    contentValues.getAsString("redolist"),
                    contentValues.getAsInteger("isshowlinenumber"),
                    contentValues.getAsInteger("isautosize"),
                    contentValues.getAsString("extra"),
                    filename,
            };

        }

        SQLiteDatabase db = TextEditorDataDB.getInstance(mAppContext).getWritableDatabase();
        try {
            db.execSQL(sql, bindAargs);
        } catch (Exception e) {
        }

    }

    /**
     * Turns a JSON array string into bind arguments. For example, '["x","y"]' gives {"x","y"}, and
     * Android's getString coerces non-string items, so [1] gives {"1"}. An empty input, an empty
     * array or unparsable text gives null.
     */
    private static String[] parseSqlArgsToStringArray(String bindAargsJsonarrayStr) {
        String[] bindAargs = null;
        if (!TextUtils.isEmpty(bindAargsJsonarrayStr)) {
            try {
                JSONArray jsonArray = new JSONArray(bindAargsJsonarrayStr);
                if (jsonArray.length() > 0) {
                    bindAargs = new String[jsonArray.length()];
                    for (int i = 0; i < bindAargs.length; ++i) {
                        bindAargs[i] = jsonArray.getString(i);
                    }
                }
            } catch (Exception e) {
                bindAargs = null;
            }
        }
        return bindAargs;
    }

    /**
     * Queries through the provider and looks only at the first matching row, returning true only
     * when its filename equals the argument exactly. An empty name, a null cursor or any error
     * gives false.
     */
    public boolean isExist(Context context, String filename) {
        boolean exist = false;
        if (!TextUtils.isEmpty(filename)) {
            String sql = "select * from " + TextEditorDataDB.TABLE_NAME +
                    " where filename=?";
            String[] selectionArgs = new String[]{filename};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(getUriTableRaw(), null, sql, selectionArgs, null);
            } catch (Exception e) {
            }

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        int filenameCol = cursor.getColumnIndex("filename");
                        String flowFilename = cursor.getString(filenameCol);
                        if (filename.equals(flowFilename)) {
                            exist = true;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            }
        }
        return exist;
    }

    /**
     * Sends an unconditional delete through the provider; args is null, so nothing is bound.
     */
    public static void clearDB(Context context) {
        String sql = "delete from " + TextEditorDataDB.TABLE_NAME;
        try {
            context.getContentResolver().delete(getUriTableRaw(), sql, null);
        } catch (Exception e) {
        }
    }

    /**
     * Converts the booleans to 1 and 0 and gives each save a fresh id, then passes everything to
     * the provider's insert, which chooses between insert and update.
     */
    public static void saveToDB(Context context, String filename, String tempdes, String shownTempdes, String undolist, String redolist, boolean isshowlinenumber, boolean isautosize, String extra) {
        String id = createId(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("filename", filename);
        values.put("tempdes", tempdes);
        values.put("showntempdes", shownTempdes);
        values.put("undolist", undolist);
        values.put("redolist", redolist);
        values.put("isshowlinenumber", isshowlinenumber ? 1 : 0);
        values.put("isautosize", isautosize ? 1 : 0);
        values.put("extra", extra);
        try {
            context.getContentResolver().insert(getUriTableRaw(), values);
        } catch (Exception e) {
        }
    }

    /**
     * Seeds Random with the given time and returns its first long as a decimal string. Two calls
     * with the same millisecond produce the same id.
     */
    private static String createId(long time) {
        Random random = new Random(time);
        long rand = random.nextLong();
        return String.valueOf(rand);
    }

    /**
     * Returns the number of rows the provider reports as deleted. An empty name or a failure
     * returns 0. dumpDB then runs a full-table query and closes it.
     */
    public static int deleteFromDB(Context c, String filename) {
        int count = 0;
        String sql = null;
        if (!TextUtils.isEmpty(filename)) {
            sql = "delete from " + TextEditorDataDB.TABLE_NAME +
                    " where filename=?";
            String[] selectionArgs = new String[]{filename};
            try {
                count = c.getContentResolver().delete(getUriTableRaw(), sql, selectionArgs);
            } catch (Exception e) {
            }
            dumpDB(c);
        }
        return count;
    }

    /**
     * Renames by writing straight to the shared database instead of going through the provider.
     * Both names must be non-empty, and every row with orgName is changed.
     */
    public static void updateDB(Context c, String orgName, String newName) {
        String sql = null;
        if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(newName)) {
            sql = "update " + TextEditorDataDB.TABLE_NAME + " set " +
                    "filename=? where " +
                    "filename=?";
            String[] args = new String[]{newName, orgName};
            SQLiteDatabase db = TextEditorDataDB.getInstance(c).getWritableDatabase();

            try {
                db.execSQL(sql, args);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each matching row replaces the values built so far, so the last row wins. The id column is
     * not copied. An empty name or no match gives null. A null cursor throws inside the try, which
     * also leads to null.
     */
    public static ContentValues getValuesFromDB(Context c, String filename) {
        ContentValues values = null;
        Cursor cursor = null;
        if (!TextUtils.isEmpty(filename)) {
            String sql = "select * from " + TextEditorDataDB.TABLE_NAME +
                    " where filename=?";
            String[] ags = new String[]{filename};
            try {
                cursor = c.getContentResolver().query(getUriTableRaw(), null, sql, ags, null);
                if (cursor.moveToFirst()) {
                    int filenameCol = cursor.getColumnIndex("filename");
                    int tempdesCol = cursor.getColumnIndex("tempdes");
                    int shownTempdesCol = cursor.getColumnIndex("showntempdes");
                    int undoCol = cursor.getColumnIndex("undolist");
                    int redoCol = cursor.getColumnIndex("redolist");
                    int isshowCol = cursor.getColumnIndex("isshowlinenumber");
                    int isautoCol = cursor.getColumnIndex("isautosize");
                    int extraCol = cursor.getColumnIndex("extra");
                    do {
                        values = new ContentValues();
                        values.put("filename", cursor.getString(filenameCol));
                        values.put("tempdes", cursor.getString(tempdesCol));
                        values.put("showntempdes", cursor.getString(shownTempdesCol));
                        values.put("undolist", cursor.getString(undoCol));
                        values.put("redolist", cursor.getString(redoCol));
                        values.put("isshowlinenumber", cursor.getInt(isshowCol));
                        values.put("isautosize", cursor.getInt(isautoCol));
                        values.put("extra", cursor.getString(extraCol));

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                values = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return values;
    }

    /**
     * Selects every row and closes the cursor without reading it. Exceptions from the query are
     * not caught here.
     */
    public static void dumpDB(Context c) {
        String sql = "select * from " + TextEditorDataDB.TABLE_NAME;
        Cursor cursor = c.getContentResolver().query(getUriTableRaw(), null, sql, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }
}
