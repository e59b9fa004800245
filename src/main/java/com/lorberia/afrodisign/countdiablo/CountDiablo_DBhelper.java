/*
 * Stores alarm records in one SQLite table, "alarm", and offers insert, delete, query and update
 * calls on it. A nested SQLiteOpenHelper creates the table when the database is first created.
 * reset reuses the helper's upgrade path to drop and rebuild the table, which erases every row.
 * Call open before any other method, because the helper and database fields stay null until then,
 * and call close when done. Deletes and single-row fetches match on the pending_id column, while
 * updates match on the autoincrement id column.
 */
package com.lorberia.afrodisign.countdiablo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CountDiablo_DBhelper {

    public static final String DATABASE_NAME = "count_diable_alarm.db";
    
    public static final int FIND_BY_NAME = 0;
    public static final int FIND_BY_SCORE = 1;

    //テーブル単位で変数をまとめておく
    //表
    private static final String ALARM_TABLE = "alarm";
    //項目
    public static final String KEY_ID = "id";
    public static final String KEY_EVENT = "event";
    public static final String KEY_TITLE = "title";
    public static final String KEY_YEAR = "year";
    public static final String KEY_MONTH = "month";
    public static final String KEY_DAY = "day";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_BELL = "bell";
    public static final String KEY_SNOOZE = "snooze";
    public static final String KEY_PENDING_ID = "pending_id";
    public static final String KEY_DAY_OF_WEEK = "day_of_week";
    public static final String KEY_SNOOZE_COUNT = "snooze_count";

    //テーブル作成
    private static final String CREATE_ALARM_TABLE =
        "create table " + ALARM_TABLE + " (" +
                                            KEY_ID + " integer primary key autoincrement, " +
                                            KEY_EVENT + " integer not null, " +
                                            KEY_TITLE + " text not null, " +
                                            KEY_YEAR + " integer not null, " +
                                            KEY_MONTH + " integer not null, " +
                                            KEY_DAY + " integer not null, " +
                                            KEY_HOUR + " integer not null, " +
                                            KEY_MINUTE + " integer not null, " +
                                            KEY_BELL + " integer not null, " +
                                            KEY_SNOOZE + " integer not null, " +
                                            KEY_PENDING_ID + " integer not null, " +
                                            KEY_DAY_OF_WEEK + " text not null, " +
                                            KEY_SNOOZE_COUNT + " integer not null);";

    private static final String TAG = "DBhelper";
    /**
     * The helper receives this number; raising it makes onUpgrade run on existing databases, and
     * that discards all stored alarms.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase mSQLiteDatabase;
    private DatabaseHelper mDatabaseHelper;
    private final Context mContext;

    /**
     * SQLiteOpenHelper calls onCreate only when the database is created, so the table is built
     * once per database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            //テーブル構成
            sqLiteDatabase.execSQL(CREATE_ALARM_TABLE);
        }
        /**
         * Drops the table and rebuilds it empty, so every existing row is lost; reset calls this
         * directly with equal old and new versions to clear the data on demand.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldv, int newv) {
            //テーブル削除
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE);
            onCreate(sqLiteDatabase);
        }
    }
    public CountDiablo_DBhelper(Context context) { mContext = context; }

    //データベース初期化系
    public void reset() { mDatabaseHelper.onUpgrade(mSQLiteDatabase, DATABASE_VERSION, DATABASE_VERSION); }
    /**
     * Each call builds a fresh helper. The first getWritableDatabase on a device creates the file
     * and runs onCreate. Returning this lets construction and opening be chained.
     */
    public CountDiablo_DBhelper open() throws SQLException {
        mDatabaseHelper = new DatabaseHelper(mContext);
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        return this;
    }
    /**
     * Closes the database opened through the helper; call open again before any later insert,
     * query or update.
     */
    public void close() { mDatabaseHelper.close(); }

    //データベース操作系
    //INSERT
    public long insertDB(int event, String title, int year, int month, int day, int hour, int minute,
                         int bell, int snooze, int pending_id, String week, int snooze_count) {
        // id is left out so SQLite assigns the next autoincrement value.
        ContentValues cv = new ContentValues();
        cv.put(KEY_EVENT, event);
        cv.put(KEY_TITLE, title);
        cv.put(KEY_YEAR, year);
        cv.put(KEY_MONTH, month);
        cv.put(KEY_DAY, day);
        cv.put(KEY_HOUR, hour);
        cv.put(KEY_MINUTE, minute);
        cv.put(KEY_BELL, bell);
        cv.put(KEY_SNOOZE, snooze);
        cv.put(KEY_PENDING_ID, pending_id);
        cv.put(KEY_DAY_OF_WEEK, week);
        cv.put(KEY_SNOOZE_COUNT, snooze_count);
        // Returns the new row id, or -1 if the insert failed, for example when title or week is
        // null, since every column is declared not null.
        return mSQLiteDatabase.insert(ALARM_TABLE, null, cv);
    }
    //DELETE
    public boolean deleteDB(long pendingId) {
        // Matches pending_id, not id, so every row sharing that pending_id is removed; returns
        // true when at least one row went.
        return mSQLiteDatabase.delete(ALARM_TABLE, KEY_PENDING_ID + "=" + pendingId, null) > 0;
    }
    //SELECT
    public Cursor fetchAllDefaultDB() {
        // With no ORDER BY, rows come back in whatever order SQLite yields them.
        return mSQLiteDatabase.query(ALARM_TABLE, new String[]
                {KEY_ID, KEY_EVENT, KEY_TITLE, KEY_YEAR, KEY_MONTH, KEY_DAY,
                 KEY_HOUR, KEY_MINUTE, KEY_BELL, KEY_SNOOZE, KEY_PENDING_ID, KEY_DAY_OF_WEEK, KEY_SNOOZE_COUNT},
                null, null, null, null, null);
    }
    public Cursor fetchAllDB() {
        // Sorted by year only, newest first; rows in the same year have no defined order by month,
        // day or time.
        return mSQLiteDatabase.query(ALARM_TABLE, new String[]
                {KEY_ID, KEY_EVENT, KEY_TITLE, KEY_YEAR, KEY_MONTH, KEY_DAY,
                 KEY_HOUR, KEY_MINUTE, KEY_BELL, KEY_SNOOZE, KEY_PENDING_ID, KEY_DAY_OF_WEEK, KEY_SNOOZE_COUNT},
                null, null, null, null, KEY_YEAR + " desc");
    }
    //FETCH
    public Cursor fetchDB(long rowId) throws SQLException {
        // The argument is compared with pending_id. distinct is set, but id is among the columns,
        // so no two rows ever collapse into one.
        Cursor mCursor = mSQLiteDatabase.query(true, ALARM_TABLE, new String[]
                {KEY_ID, KEY_EVENT, KEY_TITLE, KEY_YEAR, KEY_MONTH, KEY_DAY,
                 KEY_HOUR, KEY_MINUTE, KEY_BELL, KEY_SNOOZE, KEY_PENDING_ID, KEY_DAY_OF_WEEK, KEY_SNOOZE_COUNT},
                KEY_PENDING_ID + "=" + rowId, null, null, null, null, null);
        // Placing the cursor on the first row lets callers read columns at once. With no match the
        // cursor is empty and moveToFirst returns false, so check getCount before reading.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    //UPDATE
    public boolean updateDB(long rowId, int event, String title, int year, int month, int day,
                            int hour, int minute, int bell, int snooze, int pending_id, String week, int snooze_count) {
        // Every column is overwritten, pending_id included, so callers must pass the whole record
        // and not just the changed fields.
        ContentValues cValues = new ContentValues();
        cValues.put(KEY_EVENT, event);
        cValues.put(KEY_TITLE, title);
        cValues.put(KEY_YEAR, year);
        cValues.put(KEY_MONTH, month);
        cValues.put(KEY_DAY, day);
        cValues.put(KEY_HOUR, hour);
        cValues.put(KEY_MINUTE, minute);
        cValues.put(KEY_BELL, bell);
        cValues.put(KEY_SNOOZE, snooze);
        cValues.put(KEY_PENDING_ID, pending_id);
        cValues.put(KEY_DAY_OF_WEEK, week);
        cValues.put(KEY_SNOOZE_COUNT, snooze_count);
        // Unlike deleteDB and fetchDB, the row is matched by id; returns true when at least one
        // row changed.
        return mSQLiteDatabase.update(ALARM_TABLE, cValues, KEY_ID + "=" + rowId, null) > 0;
    }
}
