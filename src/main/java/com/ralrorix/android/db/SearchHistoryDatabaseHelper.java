package com.ralrorix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's recent search queries in RalrorixSearchHistory.db, one row per query (searching
 * again moves it to the top), newest first and at most MAX_HISTORY of them. Each public method
 * opens the database, does its work and closes it again.
 */
public class SearchHistoryDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "RalrorixSearchHistory.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "SearchHistoryTable";
    private static final String QUERY = "search_query";
    private static final String TIMESTAMP = "timestamp";

    /** Older queries beyond this many are dropped when a new one is added. */
    private static final int MAX_HISTORY = 10;

    private SQLiteDatabase db;

    public SearchHistoryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The query text is the key, so a repeated search replaces its row instead of adding one.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + QUERY + " TEXT PRIMARY KEY,"
                + TIMESTAMP + " INTEGER" + ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void open() throws SQLException {
        db = this.getWritableDatabase();
    }

    @Override
    public void close() {
        if (db != null) {
            db.close();
        }
        super.close();
    }

    /**
     * Records a search that was run. Surrounding blanks are trimmed and an empty query is not
     * kept.
     */
    public void insertHistory(String query) {
        String trimmed = query.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        open();
        ContentValues values = new ContentValues();
        values.put(QUERY, trimmed);
        values.put(TIMESTAMP, System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Keeps the newest MAX_HISTORY rows.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + QUERY + " NOT IN (SELECT " + QUERY + " FROM " + TABLE_NAME
                + " ORDER BY " + TIMESTAMP + " DESC LIMIT ?)", new Object[]{MAX_HISTORY});
        close();
    }

    /** The recent queries, newest first; empty when there are none. */
    public List<String> getHistoryList() {
        List<String> historyList = new ArrayList<>();
        open();
        Cursor cursor = db.query(TABLE_NAME, new String[]{QUERY}, null, null, null, null, TIMESTAMP + " DESC");
        while (cursor.moveToNext()) {
            historyList.add(cursor.getString(0));
        }
        cursor.close();
        close();
        return historyList;
    }
}
