/*
 * Stores tracking entries in one SQLite table, using tableName both as the database file name and
 * as the table name. Entries are written with a timestamp and JSON text, read back in batches
 * capped at maxCount, deleted by id or all at once, and trimmed by truncate once the row count
 * reaches maxCount. Each public method first checks that the open helper was built. Each one
 * catches database exceptions and returns a fallback (-1, an empty list or 0) instead of throwing.
 */
package com.linecorp.trackingservice.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
    // Logging
    private static final String TAG = "TrackingService." + DatabaseHelper.class.getSimpleName();

    /**
     * onUpgrade drops and recreates the table, so raising this version discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Column order ID, TIMESTAMP, JSONDATA must match the CREATE TABLE below, because getEntries
     * reads columns by index 0, 1 and 2.
     */
    public static final String KEY_ID = "ID";
    public static final String KEY_TIMESTAMP = "TIMESTAMP";
    public static final String KEY_JSONDATA = "JSONDATA";

    private final String tableName;

    // database helper
    private SQLiteOpenHelper dbOpenHelper;

    /**
     * Caps the rows getEntries returns and is the row count at which truncate starts deleting.
     */
    private int maxCount = 2048;
    /**
     * Extra rows truncate removes beyond the overflow, so the table drops below maxCount instead
     * of hovering at it.
     */
    private int truncateCount = 100;

    /**
     * A null or empty tableName throws. Any exception while building the helper is swallowed and
     * leaves dbOpenHelper null, after which every method does nothing.
     */
    public DatabaseHelper(Context context, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName");
        }
        this.tableName = tableName;
        try {
            this.dbOpenHelper = new SQLiteOpenHelper(context, tableName, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    try {
                        // The table name is concatenated straight into the SQL, so it must be a
                        // valid SQLite identifier; AUTOINCREMENT keeps ids rising and never reuses
                        // deleted ones.
                        final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TIMESTAMP + " LONG NOT NULL," + KEY_JSONDATA + " TEXT NOT NULL" + ")";
                        db.execSQL(CREATE_TABLE_QUERY);
                        Log.d(TAG, "create table : " + tableName);
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    try {
                        // Upgrading simply drops all rows and recreates the empty table.
                        db.execSQL("DROP TABLE IF EXISTS " + tableName);
                        onCreate(db);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            };
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Returns the new row id, or -1 when the helper is missing or the insert fails, since
     * SQLiteDatabase.insert also returns -1 on error.
     */
    public synchronized long insertEntry(Entry entry) {
        long id = -1L;
        if (!isNotAvailable()) {
            try {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

                ContentValues row = new ContentValues();
                row.put(KEY_TIMESTAMP, entry.timestamp);
                row.put(KEY_JSONDATA, entry.jsonString());

                id = db.insert(tableName, null, row);
            } catch (Exception e) {
                Log.d(TAG, "exception : " + e.getMessage());
            }
        }

        return id;
    }

    public List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<Entry>();
        if (!isNotAvailable()) {
            try {
                // There is no ORDER BY; LIMIT only bounds how many rows one call loads.
                final String SELECT_QUERY = "SELECT * FROM " + tableName + " LIMIT " + maxCount;

                SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(SELECT_QUERY, null);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Index 0 is ID, 1 is TIMESTAMP and 2 is JSONDATA, following the
                            // table's column order under SELECT *.
                            long id = cursor.getLong(0);
                            long timestamp = cursor.getLong(1);
                            String jsonData = cursor.getString(2);

                            Entry entry = new Entry(id, timestamp, jsonData);
                            entries.add(entry);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "exception : " + e.getMessage());
            }

            Log.d(TAG, "getEntries (" + tableName + ") : " + entries.size());
        }

        return entries;
    }

    public void deleteEntries(List<Long> idList) {
        if (!isNotAvailable()) {
            try {
                // The ids become a literal IN list, e.g. [3, 7] gives "ID IN (3, 7)".
                String ids = TextUtils.join(", ", idList);
                Log.d(TAG, "deleteEntries (" + tableName + ") : " + idList.size());

                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                String whereClause = KEY_ID + " IN (" + ids + ")";
                db.delete(tableName, whereClause, null);
            } catch (Exception e) {
                Log.d(TAG, "exception : " + e.getMessage());
            }
        }
    }

    public void deleteAllEntries() {
        if (!isNotAvailable()) {
            try {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                db.delete(tableName, null, null);

                Log.d(TAG, "deleteAllEntries (" + tableName + ")");
            } catch (Exception e) {
                Log.d(TAG, "exception : " + e.getMessage());
            }
        }
    }

    public void truncate() {
        if (!isNotAvailable()) {
            int currentCount = count();
            // Does nothing below maxCount; a count of 0 from a failed count() also skips deletion.
            if (currentCount >= maxCount) {
                try {
                    // Removes the overflow plus truncateCount. With maxCount 2048 and
                    // truncateCount 100, a count of 2100 gives 52 + 100 = 152, leaving 1948; a
                    // count of exactly 2048 gives 100, also leaving 1948.
                    final int limit = Math.max(0, currentCount - maxCount) + truncateCount;

                    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                    // The subquery has no ORDER BY, so the deleted ids are the first limit rows
                    // SQLite returns.
                    String whereClause = KEY_ID + " IN (SELECT "
                            + KEY_ID + " FROM " + tableName
                            + " LIMIT " + limit
                            + " )";
                    db.delete(tableName, whereClause, null);

                    Log.d(TAG, "truncate (" + tableName + ") : " + limit);
                    Logger.debug("Truncate", "truncate count " + limit, Log.getLocation(new Throwable()));
                } catch (Exception e) {
                    Log.d(TAG, "exception : " + e.getMessage());
                }
            }
        }
    }

    public int count() {
        int count = 0;
        if (!isNotAvailable()) {
            try {
                SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
                // queryNumEntries returns a long, which is narrowed to int here.
                count = (int) DatabaseUtils.queryNumEntries(db, tableName);
            } catch (Exception e) {
                Log.d(TAG, "exception : " + e.getMessage());
            }
        }
        return count;
    }

    /**
     * The value is not validated and takes effect on the next getEntries or truncate call.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setTruncateCount(int truncateCount) {
        this.truncateCount = truncateCount;
    }

    /**
     * True only when the constructor failed to create the open helper.
     */
    private boolean isNotAvailable() {
        return this.dbOpenHelper == null;
    }
}
