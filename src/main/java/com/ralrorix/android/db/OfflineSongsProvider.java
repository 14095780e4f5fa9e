/*
 * Exposes an offline database's songs, albums and playlists tables to other components through
 * content URIs. onCreate builds the database helper and registers two patterns per table: the bare
 * path for the whole table, and the path plus a numeric segment for one row. query, insert, delete
 * and update each match the URI to one of those codes, pick the table, and for single-row codes
 * add an equality test on that table's id column. Every method is synchronized on the provider, so
 * calls run one at a time. query registers its URI for change notification, and each write
 * notifies the URI it was given, so cursors opened through the provider can see later writes.
 */
package com.ralrorix.android.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrorix.android.utils.Logger;

public class OfflineSongsProvider extends ContentProvider {
    /**
     * Created in onCreate; every query and write method gets its database from this helper, so
     * none of them can run before onCreate has set it.
     */
    OfflineDbHelper mOfflineDbHelper;
    // used for the UriMatcher
    private static final int SONGS = 1;
    private static final int ALBUMS = 2;
    private static final int PLAYLISTS = 3;
    /**
     * Codes 4 to 6 are the single-row forms of codes 1 to 3. They are registered with a "/#"
     * suffix, so they match only when the last segment is all digits, for example ".../songs/42"
     * but not ".../songs/abc".
     */
    private static final int SONG_ID = 4;
    private static final int ALBUM_ID = 5;
    private static final int PLAYLIST_ID = 6;
    /**
     * A ContentResolver routes a URI to this provider only when its authority is this string, so
     * every pattern and public URI below is built from it.
     */
    private static final String AUTHORITY = "com.ralrorix.android.OfflineSongsProvider";

    private static final String SONG_PATH = "songs";
    private static final String ALBUM_PATH = "albums";
    private static final String PLAYLIST_PATH = "playlists";

    public static final Uri ALL_ALBUM_URI = Uri.parse("content://"+AUTHORITY+ "/" + ALBUM_PATH);

    public static final Uri ALL_PLAYLIST_URI = Uri.parse("content://"+AUTHORITY+ "/" + PLAYLIST_PATH);


    public static final Uri ALL_SONGS_URI = Uri.parse("content://"+AUTHORITY+ "/" + SONG_PATH);

    private static final String BASE_PATH = "content://"+AUTHORITY+ "/";

    /**
     * match() returns NO_MATCH (-1) for any URI not registered in onCreate; each method below
     * handles that code differently.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    @Override
    public synchronized boolean onCreate() {
        mOfflineDbHelper = new OfflineDbHelper(getContext());
        mUriMatcher.addURI(AUTHORITY, SONG_PATH, SONGS);
        mUriMatcher.addURI(AUTHORITY, ALBUM_PATH, ALBUMS);
        mUriMatcher.addURI(AUTHORITY, PLAYLIST_PATH, PLAYLISTS);

        mUriMatcher.addURI(AUTHORITY, SONG_PATH + "/#", SONG_ID);
        mUriMatcher.addURI(AUTHORITY, ALBUM_PATH + "/#", ALBUM_ID);
        mUriMatcher.addURI(AUTHORITY, PLAYLIST_PATH + "/#", PLAYLIST_ID);
        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Logs the call and its URI before anything else, so even URIs that fall to the default
        // branch are recorded.
        Logger.method("QUERY",uri);
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The match code picks the table and, for the single-row codes, the id column used in the
        // extra WHERE term.
        int uriType = mUriMatcher.match(uri);
        switch (uriType) {
            case SONGS:
                queryBuilder.setTables("OfflineSongsTable");
                break;
            case ALBUMS:
                queryBuilder.setTables("OfflineAlbumsTable");
                break;
            case PLAYLISTS:
                queryBuilder.setTables("OfflinePlaylistsTable");
                break;
            case SONG_ID:
                queryBuilder.setTables("OfflineSongsTable");
                // SQLiteQueryBuilder joins the appended term to the caller's selection with AND.
                // For ".../songs/42" with selection "language=?", the query runs with WHERE
                // (songId=42) AND (language=?). The "#" pattern ensures the appended segment is
                // digits only.
                queryBuilder.appendWhere("songId" + "="
                        + uri.getLastPathSegment());
                break;
            case ALBUM_ID:
                queryBuilder.setTables("OfflineAlbumsTable");
                queryBuilder.appendWhere("albumID" + "="
                        + uri.getLastPathSegment());
                break;
            case PLAYLIST_ID:
                queryBuilder.setTables("OfflinePlaylistsTable");
                queryBuilder.appendWhere("playlistId" + "="
                        + uri.getLastPathSegment());
                break;
            // Any URI that matched no pattern, including NO_MATCH, reads the whole songs table
            // with no extra filter, unlike insert, which throws.
            default:
                queryBuilder.setTables("OfflineSongsTable");
                break;
        }
        // A writable database is used for reads too. The cursor reads from it after this method
        // returns.
        SQLiteDatabase db = mOfflineDbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Only the three table-wide URIs are accepted. Single-row URIs and unknown ones reach the
        // default branch and throw before anything is written or notified.
        int uriType = mUriMatcher.match(uri);
        SQLiteDatabase sqlDB = mOfflineDbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; either value
        // ends up in the returned URI.
        long id = 0;
        switch (uriType)
        {
            case SONGS:
                id = sqlDB.insert("OfflineSongsTable", null, values);
                break;
            case ALBUMS:
                id = sqlDB.insert("OfflineAlbumsTable", null, values);
                break;
            case PLAYLISTS:
                id = sqlDB.insert("OfflinePlaylistsTable", null, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the table URI are told about the new row, including cursors returned by
        // query for that same URI.
        getContext().getContentResolver().notifyChange(uri, null);
        // Builds the row URI from the table URI and row id, so an insert into ".../songs" that
        // gets row id 15 returns ".../songs/15".
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = mUriMatcher.match(uri);
        SQLiteDatabase sqlDB = mOfflineDbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        // Only the single-row cases use this value. For table-wide URIs it holds the table path,
        // such as "songs", and goes unused.
        String id = uri.getLastPathSegment();
        // A URI that matches none of these cases falls out of the switch with rowsDeleted still 0.
        // No row is deleted, but the notification below still fires.
        switch (uriType) {
            case SONGS:
                rowsDeleted = sqlDB.delete("OfflineSongsTable", selection,
                        selectionArgs);
                break;
            case ALBUMS:
                rowsDeleted = sqlDB.delete("OfflineAlbumsTable", selection,
                        selectionArgs);
                break;
            case PLAYLISTS:
                rowsDeleted = sqlDB.delete("OfflinePlaylistsTable", selection,
                        selectionArgs);
                break;
            case SONG_ID:

                // The id clause has no placeholders, so selectionArgs are passed only with a
                // caller selection. For .../songs/42 with selection "language=?", the clause
                // becomes "songId=42 and (language=?)".
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("OfflineSongsTable",
                            "songId" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("OfflineSongsTable",
                            "songId" + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            // Same rule as the song case: the album id is always in the clause, and the caller's
            // selection and arguments are added only when a selection is given.
            case ALBUM_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("OfflineAlbumsTable",
                            "albumID" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("OfflineAlbumsTable",
                            "albumID" + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            // Playlist form of the same id-plus-optional-selection clause, keyed on playlistId.
            case PLAYLIST_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("OfflinePlaylistsTable",
                            "playlistId" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("OfflinePlaylistsTable",
                            "playlistId" + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
            }
            break;
        }
        // Notifies even when no row was removed, so observers also see calls with a zero count.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = mUriMatcher.match(uri);
        SQLiteDatabase sqlDB = mOfflineDbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        // As in delete, this is the row id for single-row URIs and the table path otherwise.
        String id = uri.getLastPathSegment();

        // There is no default branch: an unknown URI updates nothing and returns 0, but still
        // notifies below.
        switch (uriType) {
            case SONGS:
                rowsUpdated = sqlDB.update("OfflineSongsTable",
                        values, selection,
                        selectionArgs);
                break;
            case ALBUMS:
                rowsUpdated = sqlDB.update("OfflineAlbumsTable",
                        values, selection,
                        selectionArgs);
                break;
            case PLAYLISTS:
                rowsUpdated = sqlDB.update("OfflinePlaylistsTable",
                        values, selection,
                        selectionArgs);
                break;
            case SONG_ID:

                // Builds the same clause shape as delete. For ".../albums/3" with selection
                // "language=?" in the album case, the update runs on albumID=3 and (language=?)
                // with the caller's arguments.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            sqlDB.update(
                                    "OfflineSongsTable",
                                    values,
                                    "songId" + "=" + id,
                                    null);
                } else {
                    rowsUpdated =
                            sqlDB.update(
                                    "OfflineSongsTable",
                                    values,
                                    "songId" + "=" + id
                                            + " and "
                                            + "(" + selection + ")",
                                    selectionArgs);
                }
                break;
            case ALBUM_ID:

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            sqlDB.update(
                                    "OfflineAlbumsTable",
                                    values,
                                    "albumID" + "=" + id,
                                    null);
                } else {
                    rowsUpdated =
                            sqlDB.update(
                                    "OfflineAlbumsTable",
                                    values,
                                    "albumID" + "=" + id
                                            + " and "
                                            + "(" + selection + ")",
                                    selectionArgs);
                }
                break;

            case PLAYLIST_ID:

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            sqlDB.update(
                                    "OfflinePlaylistsTable",
                                    values,
                                    "playlistId" + "=" + id,
                                    null);
                } else {
                    rowsUpdated =
                            sqlDB.update(
                                    "OfflinePlaylistsTable",
                                    values,
                                    "playlistId" + "=" + id
                                            + " and "
                                            + "(" + selection + ")",
                                    selectionArgs);
                }
                break;

        }

        // Sent after the switch whatever the row count, so observers also hear about updates that
        // changed nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
