/*
 * Keeps inbox messages in one local SQLite table keyed by timestamp plus title and turns rows back
 * into InboxMessage objects. Every reading, updating and deleting method calls open(), which
 * stores a writable handle in the shared db field, runs its statement, then calls close();
 * insertNotification does neither, so its caller must open() before it and close() after. Viewed
 * and opened flags go in as 1 or 0 and come back as true when the stored value is above zero. Any
 * version change drops the table, so stored messages do not survive an upgrade.
 */
package com.ralrorix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrorix.android.data.InboxMessage;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

public class InboxDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME                   =   "UserInboxTable";

    private static final String DATABASE_NAME               =   "RalrorixInbox.db";
    /**
     * Raising this number makes onUpgrade run on installed copies, which wipes every stored
     * message.
     */
    private static final int DATABASE_VERSION               =   4;
    private static final String TIMESTAMP                   =   "timestamp";
    private static final String TITLE                       =   "title";
    private static final String MESSAGE                     =   "message";
    private static final String IMAGE                       =   "image";
    private static final String LAUNCH_URL                  =   "launchUrl";
    private static final String NOTIFICATION_TYPE           =   "notification_type";
    private static final String SOURCE_TYPE                 =   "source_type";
    private static final String SOURCE_ID                   =   "source_id";
    private static final String MESSAGE_TYPE                =   "message_type";
    private static final String IS_VIEWED                   =   "isViewed";
    private static final String IS_OPENED                   =   "isOpened";
    /**
     * One handle shared by every method of an instance: close() closes it, so two operations on
     * the same instance must not overlap or the first may find its handle closed.
     */
    private SQLiteDatabase db;

    public InboxDbHelper() {
        // Takes its Context from App.getInstance(), so an instance can be created without one
        // being passed in.
        super(App.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key makes timestamp plus title unique, so two messages that differ only in
        // body still count as duplicates. Every column, including the flags and the timestamp, has
        // TEXT affinity.
        String CREATE_TABLE     =   "CREATE TABLE " + TABLE_NAME +
                                    "(" +
                                        TIMESTAMP+" TEXT," +
                                        TITLE + " TEXT," +
                                        MESSAGE + " TEXT," +
                                        IMAGE + " TEXT," +
                                        LAUNCH_URL + " TEXT," +
                                        NOTIFICATION_TYPE + " TEXT," +
                                        MESSAGE_TYPE + " TEXT," +
                                        SOURCE_TYPE + " TEXT," +
                                        SOURCE_ID + " TEXT," +
                                        IS_VIEWED + " TEXT," +
                                        IS_OPENED + " TEXT," +
                                        " PRIMARY KEY (" +
                                                    TIMESTAMP +
                                                    "," + TITLE + ")" + ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops instead of migrating, so all rows are lost before onCreate rebuilds an empty
        // table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    public void open() throws SQLException {
        super.onOpen(db);
        // Fetches the writable database afresh on every call; since each operation closes it
        // again, the handle lives only for that operation.
        db = this.getWritableDatabase();
    }

    @Override
    public void close() {
        // db is used without a null check, so this needs an earlier open() on the same instance.
        db.close();
        super.close();
    }

    /**
     * Every exception, including one from a missing or closed handle, is caught and printed, so
     * the caller gets no sign that the row was not stored.
     */
    public void insertNotification(InboxMessage message) {
        try {
            ContentValues values = new ContentValues();
            values.put(TITLE, message.getMsgTitle());
            values.put(MESSAGE, message.getMsgDesc());
            values.put(IMAGE, message.getMsgImg());
            values.put(LAUNCH_URL, message.getMsgLink());
            values.put(TIMESTAMP, message.getMsgTimestamp());
            values.put(NOTIFICATION_TYPE, message.getNotificationType());
            values.put(MESSAGE_TYPE, message.getMessageType());
            values.put(SOURCE_TYPE, message.getMsgSourceType());
            values.put(SOURCE_ID, message.getMsgSourceId());
            // Storing 1 or 0 lets the readers' greater-than-zero test map the value back to a
            // boolean.
            if(message.getMsgIsViewed()){
                values.put(IS_VIEWED, 1);
            }else {
                values.put(IS_VIEWED, 0);
            }
            if(message.getMsgIsOpened()){
                values.put(IS_OPENED, 1);
            }else {
                values.put(IS_OPENED, 0);
            }
            // CONFLICT_IGNORE keeps the existing row when timestamp and title already exist, so
            // reinserting a message that was marked viewed leaves it viewed instead of resetting
            // the flag.
            db.insertWithOnConflict(TABLE_NAME, null, values,SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by timestamp alone, so every row sharing that timestamp, whatever its title, gets
     * the same two flags.
     */
    public void updateInboxOpenState(InboxMessage message) {
        open();
        final ContentValues values = new ContentValues();
        if(message.getMsgIsViewed()){
            values.put(IS_VIEWED, 1);
        }else {
            values.put(IS_VIEWED, 0);
        }
        if(message.getMsgIsOpened()){
            values.put(IS_OPENED, 1);
        }else {
            values.put(IS_OPENED, 0);
        }
        db.update(TABLE_NAME, values, TIMESTAMP + " = ? ", new String[]{String.valueOf(message.getMsgTimestamp())});
        close();
    }

    /**
     * senderid goes into bound LIKE patterns, so a % or _ inside it acts as a wildcard rather than
     * a literal character.
     */
    public void updateFriendRequestState(String senderid) {
        open();
        final ContentValues values = new ContentValues();
        values.put(MESSAGE_TYPE, 9);
        values.put(LAUNCH_URL, senderid);
        // Rows with message_type 4 whose launch URL ends with "senderid=<id>" or contains
        // "senderid=<id>&" become type 9, and
        // their launch URL is replaced by the bare id. The affected row count is logged.
        Logger.t("updateFriendRequestState",db.update(TABLE_NAME, values, MESSAGE_TYPE + " = ? AND ("+LAUNCH_URL+" LIKE ? OR "+LAUNCH_URL+" LIKE ?)", new String[]{String.valueOf(4), "%senderid=" + senderid, "%senderid=" + senderid + "&%"}));
        close();
    }

    /**
     * Deletes every row but keeps the table, the same end state as deleteAllNotifications below.
     */
    public void deleteNotificationTable() {
        open();
        db.delete(TABLE_NAME, null, null);
        close();
    }

    public void deleteAllNotifications() {
        open();
        String sqlQry = "delete from "+ TABLE_NAME;
        db.execSQL(sqlQry);
        close();
    }

    /**
     * The int type means only a number can be spliced into the SQL. Rows come newest timestamp
     * first, and this row-to-object mapping is repeated in getRecentNotifications, so a column
     * change must be made in both.
     */
    public ArrayList<InboxMessage> getNotificationByType(int notificationType) {
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + NOTIFICATION_TYPE + " = " + notificationType + " ORDER BY " + TIMESTAMP + " DESC";
        ArrayList<InboxMessage> notificationList = new ArrayList<>();
        open();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst is false for an empty result, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                InboxMessage notification = new InboxMessage();
                // Read back with getLong although the column has TEXT affinity; SQLite converts
                // the stored text to a number.
                notification.setMsgTimestamp(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));
                notification.setMsgTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                notification.setMsgDesc(cursor.getString(cursor.getColumnIndex(MESSAGE)));
                notification.setMsgImg(cursor.getString(cursor.getColumnIndex(IMAGE)));
                notification.setMsgLink(cursor.getString(cursor.getColumnIndex(LAUNCH_URL)));
                notification.setNotificationType(cursor.getInt(cursor.getColumnIndex(NOTIFICATION_TYPE)));
                notification.setMessageType(cursor.getInt(cursor.getColumnIndex(MESSAGE_TYPE)));
                notification.setMsgSourceType(cursor.getString(cursor.getColumnIndex(SOURCE_TYPE)));
                notification.setMsgSourceId(cursor.getString(cursor.getColumnIndex(SOURCE_ID)));
                if(cursor.getInt(cursor.getColumnIndex(IS_VIEWED)) > 0){
                    notification.setMsgIsViewed(true);
                }else {
                    notification.setMsgIsViewed(false);
                }
                if(cursor.getInt(cursor.getColumnIndex(IS_OPENED)) > 0){
                    notification.setMsgIsOpened(true);
                }else {
                    notification.setMsgIsOpened(false);
                }
                notificationList.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        close();
        return  notificationList;
    }

    /**
     * Unlike getNotificationByType, the type is fixed at 1 and LIMIT 2 caps the result, so at most
     * the two newest such messages come back.
     */
    public ArrayList<InboxMessage> getRecentNotifications() {
        ArrayList<InboxMessage> notificationList = new ArrayList<>();
        open();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + NOTIFICATION_TYPE + " = 1 ORDER BY " + TIMESTAMP + " DESC LIMIT 2";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                InboxMessage notification = new InboxMessage();
                notification.setMsgTimestamp(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));
                notification.setMsgTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                notification.setMsgDesc(cursor.getString(cursor.getColumnIndex(MESSAGE)));
                notification.setMsgImg(cursor.getString(cursor.getColumnIndex(IMAGE)));
                notification.setMsgLink(cursor.getString(cursor.getColumnIndex(LAUNCH_URL)));
                notification.setNotificationType(cursor.getInt(cursor.getColumnIndex(NOTIFICATION_TYPE)));
                notification.setMessageType(cursor.getInt(cursor.getColumnIndex(MESSAGE_TYPE)));
                notification.setMsgSourceType(cursor.getString(cursor.getColumnIndex(SOURCE_TYPE)));
                notification.setMsgSourceId(cursor.getString(cursor.getColumnIndex(SOURCE_ID)));
                if(cursor.getInt(cursor.getColumnIndex(IS_VIEWED)) > 0){
                    notification.setMsgIsViewed(true);
                }else {
                    notification.setMsgIsViewed(false);
                }
                if(cursor.getInt(cursor.getColumnIndex(IS_OPENED)) > 0){
                    notification.setMsgIsOpened(true);
                }else {
                    notification.setMsgIsOpened(false);
                }
                notificationList.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        close();
        return  notificationList;
    }

    /**
     * Counts unviewed rows across all notification types. count(*) always returns exactly one row,
     * so reading column 0 is valid even when the table is empty, giving 0.
     */
    public int showInboxBadge() {
        open();
        String countQuery = "SELECT " + "count(*)" + " FROM " + TABLE_NAME + " WHERE " + IS_VIEWED + " = " + 0 + " ORDER BY " + TIMESTAMP + " DESC";
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int badgeCount = cursor.getInt(0);
        cursor.close();
        close();
        return badgeCount;
    }

}
