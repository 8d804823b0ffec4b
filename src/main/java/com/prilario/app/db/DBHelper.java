package com.prilario.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * The app's SQLite database with the tables chat, chatMsg, newComment and newFans, built from their
 * DatabaseColumn classes. One instance per application.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "prilario.db";

    /**
     * Raising this runs onUpgrade, which drops and recreates every table.
     */
    private static final int DB_VERSION = 1;

    /**
     * onCreate runs only for a new database, so a table added here without raising DB_VERSION
     * never appears on existing installs.
     */
    private static final DatabaseColumn[] TABLES = { new ChatColumn(), new ChatMsgColumn(), new NewCommentColumn(),
                                                     new NewFansColumn() };

    private static DBHelper instance;

    private final Context appContext;

    private DBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * The helper of the application the context belongs to.
     */
    public static synchronized DBHelper getInstance(Context context) {
        // Only the application context is kept, so a passed-in activity is not held by the static
        // instance.
        Context appContext = context.getApplicationContext();
        // The same application context reuses the helper; a different one gets a new helper.
        if (instance == null || instance.appContext != appContext) {
            instance = new DBHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseColumn table : TABLES) {
            // Example: columns id TEXT and msg TEXT in table t give "CREATE TABLE t (id TEXT, msg
            // TEXT)". Column order follows the map's iteration order.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getTableName() + " (");
            boolean first = true;
            for (Map.Entry<String, String> column : table.getTableMap().entrySet()) {
                if (!first) {
                    sql.append(", ");
                }
                sql.append(column.getKey()).append(" ").append(column.getValue());
                first = false;
            }
            sql.append(")");
            // Each table needs at least one column; an empty map would give "()".
            db.execSQL(sql.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DatabaseColumn table : TABLES) {
            // Every stored chat, message, comment and follower is lost; the tables come back
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
        }
        onCreate(db);
    }

    /**
     * @return the row id of the new row, or -1 on failure (for example a duplicate primary key)
     */
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Deletes the rows whose column equals value.
     */
    public int delete(String table, String column, String value) {
        // Only value is bound as an argument; table and column go into the SQL as given.
        return getWritableDatabase().delete(table, column + " = ?", new String[] { value });
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        // The caller closes the returned cursor.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, null);
    }

    /**
     * All columns of page pageIndex (from 0) of pageSize rows; selection and orderBy may be null.
     */
    public Cursor pageQuery(String table, String selection, String orderBy, int pageIndex, int pageSize) {
        // Example: pageIndex 2, pageSize 20 gives the limit "40,20", rows 41 to 60. The offset is
        // int arithmetic and wraps past Integer.MAX_VALUE.
        return getReadableDatabase().query(table, null, selection, null, null, null, orderBy,
                                           (pageIndex * pageSize) + "," + pageSize);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
