/*
 * Keeps the offline-download state in one SQLite file: a queue of songs waiting to download, the
 * downloaded songs, album and playlist rows that carry a running song count, most-played counts,
 * mood sections and a per-play report. bulkInsertDownloadingDB fills the queue, and
 * firstItemInDownloadQueue, setFetchId and setFetchStatus move items along it.
 * insertSongDownloadedDb then records a finished song and raises its album's and playlist's counts
 * through insertOrIncrement, while decreaseSongCount lowers them and drops rows that reach zero.
 * Nearly every method reassigns the shared database field from getWritableDatabase before using
 * it. Instance queries return open Cursors for the caller to close, whereas the static helpers
 * build their own helper, call open(), map rows into Song, Album or Playlist objects and close it
 * again.
 */
package com.ralrorix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.PlTags;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework calls onCreate when the database file has no tables yet and onUpgrade when the
 * stored schema version is lower than DATABASE_VERSION.
 */
public class OfflineDbHelper extends SQLiteOpenHelper {

    private static final String TAG = OfflineDbHelper.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 5;
    /**
     * All seven tables live in this one file, so every OfflineDbHelper instance, including the
     * short-lived ones the static helpers create, reads and writes the same data.
     */
    private static final String DATABASE_NAME = "RalrorixDownloads.db";

    /**
     * Songs waiting to be downloaded, one row per song id, with the fetch id and fetch status that
     * the download flow updates.
     */
    public static final String TABLE_DOWNLOAD_QUEUE = "DownloadQueueTable";

    /**
     * Songs whose download has finished, one row per song id.
     */
    public static final String TABLE_DOWNLOADED_SONGS = "OfflineSongsTable";
    /**
     * One row per album that has downloaded songs; its SONG_COUNT is raised by insertOrIncrement
     * and lowered by decreaseSongCount.
     */
    public static final String TABLE_DOWNLOADED_ALBUMS = "OfflineAlbumsTable";
    /**
     * One row per playlist that has downloaded songs, counted the same way as albums.
     */
    public static final String TABLE_DOWNLOADED_PLAY_LISTS = "OfflinePlaylistsTable";
    /**
     * Play events for reporting; the table has no key, so each play of the same song adds another
     * row.
     */
    public static final String TABLE_REPORT = "OfflinePlayReportTable";
    /**
     * Per-song play counts; the count column is TEXT and is cast to INTEGER when sorting.
     */
    public static final String TABLE_OFFLINE_MOST_PLAYED = "OfflineMostPlayTable";
    /**
     * Songs stored under a mood section title and type, one row per song id.
     */
    public static final String TABLE_OFFLINE_MOODS = "OfflineMoodsTable";


    /**
     * The column names are shared across tables, so the same constant works with getColumnIndex on
     * a cursor from any table that has that column.
     */
    public static final String SONG_ID = "songId";
    public static final String SONG_NAME = "songName";
    public static final String SONG_NAME_EN = "songNameEn";
    public static final String ALBUM_ID = "albumID";
    public static final String ALBUM_NAME = "albumName";
    public static final String ALBUM_NAME_EN = "albumNameEn";
    public static final String PLAYLIST_ID = "playlistId";
    public static final String PLAYLIST_NAME = "playlistName";
    public static final String ALBUM_ART = "albumArt";
    public static final String ALBUM_THUMB = "albumThumb";
    public static final String PL_IMAGE = "playListImage";
    public static final String PL_THUMB = "playListThumb";
    public static final String MUSIC = "music";
    public static final String MUSIC_EN = "musicEN";
    public static final String SINGERS = "singers";
    public static final String SINGERS_EN = "singersEN";
    public static final String LYRICIST_EN = "lyricistEN";
    public static final String LYRICIST = "lyricist";
    public static final String ARTISTS = "artists";
    public static final String ARTISTS_EN = "artistsEN";
    public static final String DURATION = "duration";
    public static final String FILE_URL = "fileURL";
    public static final String FILE_PATH = "filePath";
    public static final String LANG_ID = "langId";
    public static final String LABEL_ID = "labelId";
    public static final String TIMESTAMP = "timeStamp";
    public static final String SOURCE = "source";
    public static final String PLAYCOUNT = "playCount";
    public static final String SOURCE_ID = "sourceId";
    public static final String USER_NAME = "userName";
    public static final String SONG_COUNT = "songCount";
    /**
     * bulkInsertDownloadingDB writes "-1" here until setFetchId stores a real value.
     */
    public static final String FETCH_ID = "fetchId";
    /**
     * bulkInsertDownloadingDB starts every new row at 0, and firstItemInDownloadQueue skips rows
     * whose value is 6.
     */
    public static final String FETCH_STATUS = "fetchStatus";
    /**
     * Written as "1" or "0" by bulkInsertDownloadingDB from its isAllSongsSync flag.
     */
    public static final String IS_FROM_SYNC = "isFromSync";
    /**
     * The stored column names are the plain words "title" and "type", not the constant names.
     */
    public static final String SECTION_TITLE = "title";
    public static final String SECTION_TYPE = "type";


    /**
     * Column order here is part of the contract: bulkInsertDownloadingDB inserts by position with
     * 30 placeholders, from FETCH_ID at position 1 to FETCH_STATUS at 30. Adding, removing or
     * reordering a column shifts every later binding. IF NOT EXISTS lets onUpgrade and
     * deleteAllTablesData call onCreate again without failing.
     */
    private final String CREATE_DOWNLOAD_QUEUE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD_QUEUE
            + "(" + FETCH_ID + " TEXT,"
            + SONG_ID + " TEXT PRIMARY KEY,"
            + SONG_NAME + " TEXT,"
            + SONG_NAME_EN + " TEXT,"
            + MUSIC + " TEXT,"
            + MUSIC_EN + " TEXT,"
            + SINGERS + " TEXT,"
            + SINGERS_EN + " TEXT,"
            + LYRICIST + " TEXT,"
            + LYRICIST_EN + " TEXT,"
            + ARTISTS + " TEXT,"
            + ARTISTS_EN + " TEXT,"
            + FILE_URL + " TEXT,"
            + FILE_PATH + " TEXT,"
            + DURATION + " TEXT,"
            + LANG_ID + " TEXT,"
            + LABEL_ID + " TEXT,"
            + TIMESTAMP + " TEXT,"
            + ALBUM_ID + " TEXT,"
            + ALBUM_NAME + " TEXT,"
            + ALBUM_NAME_EN + " TEXT,"
            + ALBUM_ART + " TEXT,"
            + ALBUM_THUMB + " TEXT,"
            + PLAYLIST_ID + " TEXT,"
            + PLAYLIST_NAME + " TEXT,"
            + PL_IMAGE + " TEXT,"
            + PL_THUMB + " TEXT,"
            + USER_NAME + " TEXT,"
            + IS_FROM_SYNC + " TEXT,"
            + FETCH_STATUS + " TEXT);";

    /**
     * SONG_ID is the primary key, so insertOrThrow in insertSongDownloadedDb throws for a song
     * that is already stored, and that path returns 0 before any album or playlist count is
     * changed.
     */
    private final String CREATE_DOWNLOAD_SONGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOADED_SONGS
            + "(" + ALBUM_ID + " TEXT,"
            + PLAYLIST_ID + " TEXT,"
            + FETCH_ID + " TEXT,"
            + SONG_ID + " TEXT PRIMARY KEY,"
            + SONG_NAME + " TEXT,"
            + SONG_NAME_EN + " TEXT,"
            + ALBUM_NAME + " TEXT,"
            + ALBUM_NAME_EN + " TEXT,"
            + ALBUM_ART + " TEXT,"
            + ALBUM_THUMB + " TEXT,"
            + MUSIC + " TEXT,"
            + MUSIC_EN + " TEXT,"
            + SINGERS + " TEXT,"
            + SINGERS_EN + " TEXT,"
            + LYRICIST + " TEXT,"
            + LYRICIST_EN + " TEXT,"
            + ARTISTS + " TEXT,"
            + ARTISTS_EN + " TEXT,"
            + FILE_URL + " TEXT,"
            + FILE_PATH + " TEXT,"
            + DURATION + " TEXT,"
            + LANG_ID + " TEXT,"
            + LABEL_ID + " TEXT,"
            + SOURCE + " TEXT,"
            + SOURCE_ID + " TEXT,"
            + TIMESTAMP + " TEXT );";

    /**
     * SONG_ID is the primary key, so a second insert for the same song fails, and
     * insertOrIncrementPlayCount then adds 1 to PLAYCOUNT instead.
     */
    private final String CREATE_DOWNLOAD_MOST_PLAY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE_MOST_PLAYED
            + "(" + SONG_ID + " TEXT PRIMARY KEY,"
            + ALBUM_ID + " TEXT,"
            + SONG_NAME + " TEXT,"
            + SONG_NAME_EN + " TEXT,"
            + ALBUM_NAME + " TEXT,"
            + ALBUM_NAME_EN + " TEXT,"
            + ALBUM_ART + " TEXT,"
            + ALBUM_THUMB + " TEXT,"
            + MUSIC + " TEXT,"
            + MUSIC_EN + " TEXT,"
            + SINGERS + " TEXT,"
            + SINGERS_EN + " TEXT,"
            + LYRICIST + " TEXT,"
            + LYRICIST_EN + " TEXT,"
            + ARTISTS + " TEXT,"
            + ARTISTS_EN + " TEXT,"
            + FILE_URL + " TEXT,"
            + FILE_PATH + " TEXT,"
            + DURATION + " TEXT,"
            + LANG_ID + " TEXT,"
            + LABEL_ID + " TEXT,"
            + SOURCE + " TEXT,"
            + TIMESTAMP + " TEXT,"
            + PLAYCOUNT + " TEXT );";


    /**
     * With SONG_ID as the primary key, a song can sit in only one mood row at a time, whatever
     * section it is inserted under.
     */
    private final String CREATE_OFFLINE_MOODS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE_MOODS
            + "(" +   SECTION_TITLE + " TEXT,"
            + SECTION_TYPE + " TEXT," +
            SONG_ID + " TEXT PRIMARY KEY,"
            + SONG_NAME + " TEXT,"
            + SONG_NAME_EN + " TEXT,"
            + ALBUM_ID + " TEXT,"
            + ALBUM_NAME + " TEXT,"
            + ALBUM_NAME_EN + " TEXT,"
            + ALBUM_ART + " TEXT,"
            + ALBUM_THUMB + " TEXT,"
            + MUSIC + " TEXT,"
            + MUSIC_EN + " TEXT,"
            + SINGERS + " TEXT,"
            + SINGERS_EN + " TEXT,"
            + LYRICIST + " TEXT,"
            + LYRICIST_EN + " TEXT,"
            + ARTISTS + " TEXT,"
            + ARTISTS_EN + " TEXT,"
            + DURATION + " TEXT,"
            + LANG_ID + " TEXT,"
            + LABEL_ID + " TEXT );";

    /**
     * SONG_COUNT is an INTEGER column, so the "+ 1" and "- 1" updates do arithmetic on it
     * directly.
     */
    private final String CREATE_DOWNLOAD_ALBUMS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOADED_ALBUMS
            + "(" + ALBUM_ID + " TEXT  PRIMARY KEY,"
            + ALBUM_NAME + " TEXT,"
            + ALBUM_NAME_EN + " TEXT,"
            + ALBUM_ART + " TEXT,"
            + ALBUM_THUMB + " TEXT,"
            + MUSIC + " TEXT,"
            + MUSIC_EN + " TEXT,"
            + SONG_COUNT + " INTEGER,"
            + TIMESTAMP + " TEXT );";

    /**
     * Holds one row per playlist id; SONG_COUNT tracks how many downloaded songs refer to the
     * playlist.
     */
    private final String CREATE_DOWNLOAD_PLAY_LISTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOADED_PLAY_LISTS
            + "(" + PLAYLIST_ID + " TEXT PRIMARY KEY,"
            + PLAYLIST_NAME + " TEXT,"
            + PL_IMAGE + " TEXT,"
            + PL_THUMB + " TEXT,"
            + USER_NAME + " TEXT,"
            + SONG_COUNT + " INTEGER,"
            + TIMESTAMP + " TEXT );";

    /**
     * Only a song id and a timestamp per row; getReportData later groups these rows by day and
     * song to count plays.
     */
    private final String CREATE_PLAY_REPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_REPORT
            + "(" + SONG_ID + " TEXT , "
            + TIMESTAMP + " TEXT );";

    /**
     * The handle shared by all methods; most of them replace it with getWritableDatabase() before
     * use, and close() closes whatever it currently holds.
     */
    private SQLiteDatabase database;

    /**
     * Opening the writable database here means onCreate or onUpgrade runs during construction the
     * first time the file is opened or after a version change.
     */
    public OfflineDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = this.getWritableDatabase();
    }

    /**
     * Uses the application instance as the context, which lets the static helpers build a helper
     * without a caller-supplied Context.
     */
    public OfflineDbHelper() {
        super(App.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DOWNLOAD_QUEUE_TABLE);
        db.execSQL(CREATE_DOWNLOAD_SONGS_TABLE);
        db.execSQL(CREATE_DOWNLOAD_ALBUMS_TABLE);
        db.execSQL(CREATE_DOWNLOAD_PLAY_LISTS_TABLE);
        db.execSQL(CREATE_PLAY_REPORT_TABLE);
        db.execSQL(CREATE_DOWNLOAD_MOST_PLAY_TABLE);
        db.execSQL(CREATE_OFFLINE_MOODS_TABLE);
        // Keeps the handle the framework passed in, since during first creation the constructor's
        // getWritableDatabase call has not yet returned a value to store.
        database = db;

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {
                case 3:
                    try {
                        // Adds the FETCH_STATUS column to queue tables created before version 3;
                        // other columns stay as they are.
                        Log.d(TAG, "upgrade 2->3: adding new column");
                        db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD_QUEUE + " ADD COLUMN " + FETCH_STATUS + " TEXT;");
                    } catch (SQLException e) {
                        // A failed ALTER is only logged, so the loop and the onCreate call below
                        // still run.
                        Log.d(TAG + "Error executing SQL: ", e.getMessage());
                    }
                    break;
            }
        }
        // Creates any table the older schema lacked; tables that already exist are left untouched
        // because of IF NOT EXISTS.
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void close() {
        database.close();
        super.close();
    }


    /**
     * Generic insert into any table; SQLiteDatabase.insert returns the new row id, or -1 when the
     * insert fails.
     */
    public long insertData(String table, ContentValues values) {
        database = getWritableDatabase();
        return database.insert(table, null, values);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }


    /**
     * Each count helper creates a helper of its own, counts rows with
     * DatabaseUtils.queryNumEntries and closes it, so callers need no open instance.
     */
    public static long getOfflineAlbumsCount() {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        long count = DatabaseUtils.queryNumEntries(offlineDbHelper.getReadableDatabase(), TABLE_DOWNLOADED_ALBUMS);
        offlineDbHelper.close();
        return count;
    }

    public static long getOfflinePlaylistsCount() {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        long count = DatabaseUtils.queryNumEntries(offlineDbHelper.getReadableDatabase(), TABLE_DOWNLOADED_PLAY_LISTS);
        offlineDbHelper.close();
        return count;
    }

    public static long getOfflineSongsCount() {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        long count = DatabaseUtils.queryNumEntries(offlineDbHelper.getReadableDatabase(), TABLE_DOWNLOADED_SONGS);
        offlineDbHelper.close();
        return count;
    }

    public static long getDownloadingQueueCount() {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        long count = DatabaseUtils.queryNumEntries(offlineDbHelper.getReadableDatabase(), TABLE_DOWNLOAD_QUEUE);
        offlineDbHelper.close();
        return count;
    }

    /**
     * Counts rows from getOfflineMostPlayData(30, 0), so the result is capped at 30: with 45 songs
     * in the most-played table it returns 30.
     */
    public static int getOfflineMostPlayCount() {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getOfflineMostPlayData(30, 0);
        int max = cursor.getCount();
        cursor.close();
        offlineDbHelper.close();
        return max;
    }

    /**
     * Queues a batch of songs in one transaction. Songs not yet in the queue are inserted, and
     * songs already queued have their fetch status reset to 0 instead. An exception anywhere rolls
     * back the whole batch and is logged. The finally block closes this helper, so the instance
     * has to be opened again before any further use.
     */
    public void bulkInsertDownloadingDB(ArrayList<Song> songList, Playlist playlist, boolean isAllSongsSync) {
        open();
        // The statement is compiled once and reused for every song; its 30 placeholders follow the
        // column order of CREATE_DOWNLOAD_QUEUE_TABLE. OR IGNORE leaves an existing row unchanged
        // if the song id is already present.
        SQLiteStatement s = database.compileStatement("INSERT OR IGNORE INTO " + OfflineDbHelper.TABLE_DOWNLOAD_QUEUE + " " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        // Wrapping the loop in a transaction makes the batch commit or roll back as a unit, and it
        // avoids a separate commit for each insert.
        database.beginTransaction();
        try {
            for (Song song : songList) {
                // Looks the song up in the queue first, so only songs not yet queued reach the
                // insert branch.
                Cursor queuedSongCursor = getDownloadingUniqueSongsDataByFilter(OfflineDbHelper.SONG_ID, song.getSongId());
                if (queuedSongCursor == null || queuedSongCursor.getCount() <= 0) {
                    // Clears the previous song's values so no binding carries over from one
                    // iteration to the next.
                    s.clearBindings();
                    // Starts FETCH_ID at "-1"; setFetchId replaces it later.
                    s.bindString(1, "-1");
                    s.bindString(2, song.getSongId());
                    // SQLiteStatement.bindString rejects null, so every nullable field is replaced
                    // with an empty string before it is bound.
                    s.bindString(3, song.getSongTitle() != null ? song.getSongTitle() : "");
                    s.bindString(4, song.getSongTitleEn() != null ? song.getSongTitleEn() : "");
                    s.bindString(5, song.getMusic() != null ? song.getMusic() : "");
                    s.bindString(6, song.getMusicEn() != null ? song.getMusicEn() : "");
                    s.bindString(7, song.getSingers() != null ? song.getSingers() : "");
                    s.bindString(8, song.getSingersEn() != null ? song.getSingersEn() : "");
                    s.bindString(9, song.getLyricist() != null ? song.getLyricist() : "");
                    s.bindString(10, song.getLyricistEn() != null ? song.getLyricistEn() : "");
                    s.bindString(11, song.getArtist() != null ? song.getArtist() : "");
                    s.bindString(12, song.getArtistEn() != null ? song.getArtistEn() : "");
                    // The download URL is derived from the song's media URL and its encryption
                    // state, and the local target path is built from the song id.
                    s.bindString(13, MyMethod.getDownloadingMediaUrl(song.getMediaUrl(), song.getEncState()));
                    s.bindString(14, OfflineHelper.getDownloadSongPath(song.getSongId()));
                    s.bindString(15, song.getDuration());
                    s.bindString(16, song.getLanguage() != null ? song.getLanguage() : "");
                    s.bindString(17, song.getLabelId() != null ? song.getLabelId() : "");
                    // The queue time is used as the ordering key by firstItemInDownloadQueue, so
                    // songs queued earlier are picked first.
                    s.bindString(18, TimeStampUtils.getCurrentTimeStamp());
                    s.bindString(19, song.getAlbumId() != null ? song.getAlbumId() : "");
                    s.bindString(20, song.getAlbumName() != null ? song.getAlbumName() : "");
                    s.bindString(21, song.getAlbumNameEn() != null ? song.getAlbumNameEn() : "");
                    s.bindString(22, song.getAlbumArt() != null ? song.getAlbumArt() : "");
                    s.bindString(23, song.getAlbumThumb() != null ? song.getAlbumThumb() : "");

                    // During a full sync, songs whose source is "playlist" keep only their own
                    // source id as the playlist id, and the playlist name, images and user are
                    // blank. Every other song takes those fields from the playlist argument, which
                    // must therefore be non-null for that branch.
                    if (isAllSongsSync && "playlist".equalsIgnoreCase(song.getSource())) {
                        s.bindString(24, song.getSourceId());
                        s.bindString(25, "");
                        s.bindString(26, "");
                        s.bindString(27, "");
                        s.bindString(28, "");
                    } else {
                        s.bindString(24, playlist.getId());
                        s.bindString(25, playlist.getPlName());
                        s.bindString(26, playlist.getPlImage());
                        // Positions 26 and 27 map to PL_IMAGE and PL_THUMB, and both receive
                        // getPlImage().
                        s.bindString(27, playlist.getPlImage());
                        s.bindString(28, playlist.getPlUserName());
                    }

                    // Records whether the row came from a full sync ("1") or from a single request
                    // ("0").
                    s.bindString(29, isAllSongsSync ? "1" : "0");
                    // FETCH_STATUS starts at 0. It is bound as a number into a TEXT column, which
                    // SQLite stores as text.
                    s.bindLong(30, 0);

                    s.execute();

                } else {
                    // A song that is already queued is not inserted again; setFetchStatus sets its
                    // status back to 0 and refreshes its timestamp.
                    setFetchStatus(song.getSongId(), 0);
                }
                queuedSongCursor.close();
            }

            // Marks the transaction for commit. It is reached only when no song in the loop threw
            // an exception.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("bulkInsertDownloadingDB Failed", e.getMessage());
            Logger.writeExceptionFile(e);
        } finally {
            // Commits when setTransactionSuccessful was called and rolls back otherwise; the
            // statement and the helper are then closed.
            database.endTransaction();
            s.close();
            close();
        }


    }

    /**
     * Records a finished download. The song row is inserted first. Then the album row is created
     * or its count raised, and the playlist row is handled the same way unless PLAYLIST_ID is "".
     * Returns 1 on success and 0 when the song insert throws, for example when the song id is
     * already stored; in that case the counts are left alone. playlistValues must contain a
     * non-null PLAYLIST_ID.
     */
    public long insertSongDownloadedDb(ContentValues values, ContentValues page, ContentValues playlistValues) {
        database = getWritableDatabase();
        try {
            database.insertOrThrow(TABLE_DOWNLOADED_SONGS, null, values);
            // The first song of an album inserts the album row with the SONG_COUNT the caller put
            // in page; each later song of that album adds 1 to it.
            insertOrIncrement(TABLE_DOWNLOADED_ALBUMS, ALBUM_ID, page.getAsString(ALBUM_ID), page);
            if (!playlistValues.getAsString(PLAYLIST_ID).equalsIgnoreCase("")) {
                insertOrIncrement(TABLE_DOWNLOADED_PLAY_LISTS, PLAYLIST_ID, playlistValues.getAsString(PLAYLIST_ID), playlistValues);
            }
            return 1;
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Same as the three-argument version without the playlist step, for songs that have no
     * playlist.
     */
    public long insertSongDownloadedDb(ContentValues values, ContentValues page) {
        database = getWritableDatabase();
        try {
            database.insertOrThrow(TABLE_DOWNLOADED_SONGS, null, values);
            insertOrIncrement(TABLE_DOWNLOADED_ALBUMS, ALBUM_ID, page.getAsString(ALBUM_ID), page);
            return 1;
        } catch (SQLException e) {
            return 0;
        }
    }


    /**
     * The first play inserts the row with the caller's values, including its PLAYCOUNT, and later
     * plays add 1. Returns 0 only if the fallback update throws an SQLException.
     */
    public long insertSongMostPlay(ContentValues values, String songId) {
        database = getWritableDatabase();
        try {
            insertOrIncrementPlayCount(TABLE_OFFLINE_MOST_PLAYED, "songId", songId, values);
            return 1;

        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Goes through the same insert-or-increment path as insertSongMostPlay, but targets the moods
     * table.
     */
    public long insertOfflineMoodsData(ContentValues values, String songId) {
        database = getWritableDatabase();
        try {
            insertOrIncrementPlayCount(TABLE_OFFLINE_MOODS, "songId", songId, values);
            return 1;

        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Returns the new row id, or 0 when the insert fails, for example on a song id that is already
     * queued; the error is printed rather than thrown.
     */
    public long insertSongDownloadingDb(ContentValues values) {
        database = getWritableDatabase();
        try {
            return database.insertOrThrow(TABLE_DOWNLOAD_QUEUE, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds a moods row from the song and its section and stores it through a helper created only
     * for this call.
     */
    public static void insertToDownloadedMoods(Song song, String sectionTitle, String sectionType) {
        ContentValues values = new ContentValues();
        values.put(SECTION_TITLE, sectionTitle);
        values.put(SECTION_TYPE, sectionType);
        values.put(SONG_ID, song.getSongId());
        values.put(SONG_NAME, song.getSongTitle());
        values.put(SONG_NAME_EN, song.getSongTitleEn());
        values.put(ALBUM_ID, song.getAlbumId());
        values.put(ALBUM_NAME, song.getAlbumName());
        values.put(ALBUM_NAME_EN, song.getAlbumNameEn());
        values.put(ALBUM_ART, song.getAlbumArt());
        values.put(ALBUM_THUMB, song.getAlbumThumb());
        values.put(MUSIC, song.getMusic());
        values.put(MUSIC_EN, song.getMusicEn());
        values.put(SINGERS, song.getSingers());
        values.put(SINGERS_EN, song.getSingersEn());
        values.put(LYRICIST, song.getLyricist());
        values.put(LYRICIST_EN, song.getLyricistEn());
        values.put(ARTISTS, song.getArtist());
        values.put(ARTISTS_EN, song.getArtistEn());
        values.put(DURATION, song.getDuration());
        values.put(LANG_ID, song.getLanguage());
        values.put(LABEL_ID, song.getLabelId());

        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        offlineDbHelper.insertOfflineMoodsData(values, song.getSongId());
        offlineDbHelper.close();
    }

    /**
     * Returns a cursor rather than a number; GROUP BY SONG_ID yields one row per song, so the
     * caller reads the count with getCount() and then closes the cursor.
     */
    public Cursor getDownloadedUniqueSongsCount() {
        database = getWritableDatabase();
        String unique_query = "SELECT  * " +
                "FROM " + TABLE_DOWNLOADED_SONGS + " " +
                "GROUP BY " + SONG_ID + ";";
        return database.rawQuery(unique_query, null);
    }

    /**
     * One row per album id; like the songs variant, the count is the cursor's row count.
     */
    public Cursor getDownloadedUniqueAlbumsCount() {
        database = getWritableDatabase();
        String unique_query = "SELECT  *  " +
                "FROM " + TABLE_DOWNLOADED_ALBUMS + " " +
                "GROUP BY " + ALBUM_ID + ";";
        return database.rawQuery(unique_query, null);
    }

    /**
     * One row per playlist id, counted through the returned cursor.
     */
    public Cursor getDownloadedUniquePlaylistCount() {
        database = getWritableDatabase();
        String unique_query = "SELECT  * " +
                "FROM " + TABLE_DOWNLOADED_PLAY_LISTS + " " +
                "GROUP BY " + PLAYLIST_ID + ";";
        return database.rawQuery(unique_query, null);
    }


    /**
     * The column name is concatenated into the SQL and only the value is bound, so filter must be
     * one of the column constants. The caller owns the returned cursor.
     */
    public Cursor getDownloadingUniqueSongsDataByFilter(String filter, String value) {
        database = getWritableDatabase();
        String selectQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOAD_QUEUE + " " +
                "WHERE " + filter + " = ?";

        return database.rawQuery(selectQuery, new String[]{String.valueOf(value)});
    }

    /**
     * Same lookup as the queue filter, run against the downloaded songs table.
     */
    public Cursor getDownloadedUniqueSongsDataByFilter(String filter, String value) {
        database = getWritableDatabase();
        String selectQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_SONGS + " " +
                "WHERE " + filter + " = ?";

        return database.rawQuery(selectQuery, new String[]{String.valueOf(value)});
    }

    /**
     * Filter lookup on the albums table; the column name is again concatenated and the value
     * bound.
     */
    public Cursor getDownloadedUniqueAlbumsDataByFilter(String filter, String value) {
        database = getWritableDatabase();
        String selectQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_ALBUMS + " " +
                "WHERE " + filter + " = ?";

        return database.rawQuery(selectQuery, new String[]{String.valueOf(value)});
    }

    /**
     * Filter lookup on the playlists table.
     */
    public Cursor getDownloadedUniquePlaylistDataByFilter(String filter, String value) {
        database = getWritableDatabase();
        String playlistSelect = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_PLAY_LISTS + " " +
                "WHERE " + filter + " = ?";

        return database.rawQuery(playlistSelect, new String[]{String.valueOf(value)});
    }

    /**
     * Returns every downloaded song in the order the database gives, unsorted.
     */
    public Cursor getDownloadedUniqueSongsData() {

        database = getWritableDatabase();
        String unique_query = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_SONGS;
        return database.rawQuery(unique_query, null);
    }

    /**
     * Pages through downloaded songs oldest first by timestamp; for example, limit 20 with offSet
     * 40 returns rows 41 to 60.
     */
    public Cursor getDownloadedUniqueSongsLimitedData(int limit, int offSet) {
        database = getWritableDatabase();
        String limitedQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_SONGS + " " +
                "ORDER BY " + TIMESTAMP + " " +
                "LIMIT " + limit + " " +
                "OFFSET " + offSet + ";";
        return database.rawQuery(limitedQuery, null);
    }

    /**
     * Pages downloaded songs by timestamp, newest first.
     */
    public Cursor getDownloadedUniqueSongsLimitedDataReverse(int limit, int offSet) {
        database = getWritableDatabase();
        String limitedQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_SONGS + " " +
                "ORDER BY " + TIMESTAMP + " DESC " +
                "LIMIT " + limit + " " +
                "OFFSET " + offSet + ";";
        return database.rawQuery(limitedQuery, null);
    }

    /**
     * Oldest-first page of albums; the query text is logged before it runs.
     */
    public Cursor getDownloadedUniqueAlbumsLimitedData(int limit, int offSet) {
        database = getWritableDatabase();
        String limitedQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_ALBUMS + " " +
                "ORDER BY " + TIMESTAMP + " " +
                "LIMIT " + limit + " " +
                "OFFSET " + offSet + ";";
        Logger.d("Query Albums Pagination: ", limitedQuery);
        return database.rawQuery(limitedQuery, null);
    }

    /**
     * Returns only the first page, with no offset, ordered by timestamp.
     */
    public Cursor getDownloadedUniquePlaylistsLimitedData(int limit) {
        database = getWritableDatabase();
        String limitedQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_PLAY_LISTS + " " +
                "ORDER BY " + TIMESTAMP + " " +
                "LIMIT " + limit + ";";
        return database.rawQuery(limitedQuery, null);
    }

    /**
     * Oldest-first page of playlists using both limit and offset.
     */
    public Cursor getDownloadedUniquePlaylistsLimitedData(int limit, int offSet) {
        database = getWritableDatabase();
        String limitedQuery = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_PLAY_LISTS + " " +
                "ORDER BY " + TIMESTAMP + " " +
                "LIMIT " + limit + " " +
                "OFFSET " + offSet + ";";
        return database.rawQuery(limitedQuery, null);
    }

    /**
     * Reads every downloaded song into Song objects. Fields the songs table does not store are
     * passed as fixed constants in the constructor's argument order. The song id is read with
     * getInt, so SQLite converts the stored text to an integer. Returns an empty list when there
     * are no rows.
     */
    public static ArrayList<Song> getAllOfflineSongs() {
        ArrayList<Song> songList = new ArrayList<>();
        final OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsData();
        songList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // The argument order must match the Song constructor exactly, because many
                    // parameters share a type and a swap would compile without error.
                    Song song = new Song(
                            cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.FILE_URL)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_THUMB)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ART)),
                            "0",
                            0, false, false, "", "", "", "track", 0, 0, "0", 0L
                            , "", "", "", 0, 0, false, true, "", "", "", "0", 0,
                            "", 0, null);

                    songList.add(song);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return songList;
    }

    /**
     * Same row-to-Song mapping as getAllOfflineSongs, applied to one oldest-first page and logging
     * each song name as it is read.
     */
    public static ArrayList<Song> getOfflineSongsLazyLoad(int limit, int offSet) {
        ArrayList<Song> songList = new ArrayList<>();
        final OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsLimitedData(limit, offSet);
        songList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = 0;
                while (!cursor.isAfterLast()) {
                    Logger.d("APP_DEBUG DownloadsSongFragment getOfflineSongsLazyLoad iteration index", index);
                    Logger.d("APP_DEBUG DownloadsSongFragment getOfflineSongsLazyLoad songName ", cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME)));
                    Song song = new Song(
                            cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.FILE_URL)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_THUMB)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ART)),
                            "0",
                            0, false, false, "", "", "", "track", 0, 0, "0", 0L
                            , "", "", "", 0, 0, false, true, "", "", "", "0", 0,
                            "", 0, null);

                    songList.add(song);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return songList;
    }

    /**
     * Same mapping as getAllOfflineSongs, limited to rows whose filterName column equals
     * filterValue.
     */
    public static ArrayList<Song> getOfflineSongsData(String filterName, String filterValue) {
        ArrayList<Song> songList = new ArrayList<>();
        final OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsDataByFilter(filterName, filterValue);
        songList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    Song song = new Song(
                            cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.FILE_URL)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_THUMB)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ART)),
                            "0",
                            0, false, false, "", "", "", "track", 0, 0, "0", 0L
                            , "", "", "", 0, 0, false, true, "", "", "", "0", 0,
                            "", 0, null);

                    songList.add(song);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return songList;
    }

    /**
     * Maps up to 50 of the most-played songs, highest play count first, into Song objects.
     */
    public static ArrayList<Song> getOfflineMostPlay() {
        ArrayList<Song> songList = new ArrayList<>();
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getOfflineMostPlayData(50, 0);
        songList.clear();


        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Song song = new Song(
                            cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SONG_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.SINGERS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.LYRICIST_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ARTISTS_EN)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.FILE_URL)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_THUMB)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ART)),
                            "0",
                            0, false, false, "", "", "", "track", 0, 0, "0", 0L
                            , "", "", "", 0, 0, false, true, "", "", "", "0", 0,
                            "", 0, null);

                    songList.add(song);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return songList;
    }

    /**
     * Returns the requested page of the most-played table, highest count first. PLAYCOUNT is cast
     * to INTEGER because it is stored as TEXT, and a text sort would place "9" above "10". Because
     * SONG_ID is the primary key, GROUP BY leaves every row as its own group and the extra count
     * column is 1.
     */
    public Cursor getOfflineMostPlayData(int limit, int offSet) {
        database = getWritableDatabase();
        String select_most_play = "SELECT *, count(" + SONG_ID + ") " +
                "FROM " + TABLE_OFFLINE_MOST_PLAYED +
                " GROUP BY " + SONG_ID + " " +
                "ORDER BY CAST(" + PLAYCOUNT + " AS INTEGER) DESC " +
                "LIMIT " + limit + " " +
                "OFFSET " + offSet + ";";
        return database.rawQuery(select_most_play, null);

    }


    /**
     * With position -1 it returns all albums; any other position is used as the offset of a 30-row
     * page ordered by timestamp. An empty or null MUSIC_EN becomes "".
     */
    public static ArrayList<Album> getAllOfflineAlbums(int position) {
        ArrayList<Album> offlineAlbumList = new ArrayList<>();
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = position == -1 ? offlineDbHelper.getDownloadedUniqueAlbumsData() : offlineDbHelper.getDownloadedUniqueAlbumsLimitedData(30, position);
        offlineAlbumList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String musicEn = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(MUSIC_EN))) ?
                            cursor.getString(cursor.getColumnIndex(MUSIC_EN)) : "";

                    // The blank strings, flags and empty song list fill the Album fields that the
                    // albums table does not store, in the constructor's argument order.
                    offlineAlbumList.add(new Album(
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)),
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME)),
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME_EN)),
                                    "", "",
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_THUMB)),
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ART)),
                                    false, true, 0L, "", "",
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC)),
                                    musicEn,
                                    "", "", 0,
                                    cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_COUNT)),
                                    "", "", "", "", "", "", "", "",
                                    0, new ArrayList<Song>())
                    );
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return offlineAlbumList;
    }

    /**
     * Pages albums with a caller-chosen limit and offset, using the same Album mapping as
     * getAllOfflineAlbums.
     */
    public static List<Album> getOfflineAlbumsLazyLoad(int limit, int offset) {
        List<Album> albumList = new ArrayList<>();
        final OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getDownloadedUniqueAlbumsLimitedData(limit, offset);
        albumList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String musicEn = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(MUSIC_EN))) ?
                            cursor.getString(cursor.getColumnIndex(MUSIC_EN)) : "";
                    albumList.add(new Album(
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)),
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME)),
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_NAME_EN)),
                                    "", "",
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_THUMB)),
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ART)),
                                    false, true, 0L, "", "",
                                    cursor.getString(cursor.getColumnIndex(OfflineDbHelper.MUSIC)),
                                    musicEn, "", "", 0,
                                    cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_COUNT)),
                                    "", "", "", "", "", "", "", "", 0,
                                    new ArrayList<Song>())
                    );
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return albumList;
    }
    /**
     * With position -1 it returns every playlist; any other value returns the first 30 rows by
     * timestamp, because the limited query called here takes no offset.
     */
    public static ArrayList<Playlist> getAllOfflinePlaylists(int position) {
        ArrayList<Playlist> offlinePlaylistList = new ArrayList<>();
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = position == -1 ? offlineDbHelper.getDownloadedUniquePlaylistData() : offlineDbHelper.getDownloadedUniquePlaylistsLimitedData(30);
        offlinePlaylistList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    // Fills the Playlist fields that the table lacks with fixed values, including
                    // visibility "public" and empty tag and song lists.
                    offlinePlaylistList.add(new Playlist(
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PLAYLIST_ID)),
                            "", cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PLAYLIST_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PL_IMAGE)),
                            "", 0L, 0, "", "",
                            cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_COUNT)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.USER_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PL_THUMB)),
                            "", "", "", 0, 0, 0, false, true, "public",
                            new ArrayList<PlTags>(), new ArrayList<Song>()
                    ));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return offlinePlaylistList;
    }

    /**
     * Pages playlists with both limit and offset, using the same Playlist mapping.
     */
    public static ArrayList<Playlist> getOfflinePlaylistsLazyLoad(int limit, int offsets) {
        ArrayList<Playlist> offlinePlaylistList = new ArrayList<>();
        final OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor cursor = offlineDbHelper.getDownloadedUniquePlaylistsLimitedData(limit, offsets);
        offlinePlaylistList.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    offlinePlaylistList.add(new Playlist(
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PLAYLIST_ID)),
                            "", cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PLAYLIST_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PL_IMAGE)),
                            "", 0L, 0, "", "",
                            cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_COUNT)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.USER_NAME)),
                            cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PL_THUMB)),
                            "", "", "", 0, 0, 0, false, true, "public",
                            new ArrayList<PlTags>(), new ArrayList<Song>()
                    ));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();
        return offlinePlaylistList;
    }

    /**
     * Logs one play by adding a row with the current timestamp; returns the new row id, or -1 if
     * the insert fails.
     */
    public long insertReportData(String songId) {
        ContentValues values = new ContentValues();
        values.put(SONG_ID, songId);
        values.put(TIMESTAMP, TimeStampUtils.getCurrentTimeStamp());
        database = getWritableDatabase();
        return database.insert(TABLE_REPORT, null, values);
    }

    /**
     * Table and column names are concatenated into the SQL and only the value is bound, so both
     * must be known names.
     */
    public Cursor getRowByFilter(String table, String filter, String filterValue) {
        database = getWritableDatabase();

        String selectQuery = "SELECT * " +
                "FROM " + table + " " +
                "WHERE " + filter + " = ?;";

        return database.rawQuery(selectQuery, new String[]{String.valueOf(filterValue)});
    }

    /**
     * Returns every row of the named table; the caller closes the cursor.
     */
    public Cursor getAllRow(String tableName) {
        database = getWritableDatabase();

        String selectQuery = "SELECT * " +
                "FROM " + tableName + ";";

        return database.rawQuery(selectQuery, null);
    }

    /**
     * Returns at most one row of the named table.
     */
    public Cursor getFirstRow(String tableName) {
        database = getWritableDatabase();

        String selectQuery = "SELECT DISTINCT * " +
                "FROM " + tableName + " ASC LIMIT 1";

        return database.rawQuery(selectQuery, null);
    }

    /**
     * Picks the queued song with the oldest TIMESTAMP whose FETCH_STATUS is not 6. setFetchStatus
     * rewrites TIMESTAMP, so any status change moves that song behind the others: with A queued
     * before B, updating A's status makes B the next pick, unless B's status is 6.
     */
    public Cursor firstItemInDownloadQueue() {
        database = getWritableDatabase();

        String selectQuery = "SELECT DISTINCT * " +
                "FROM " + TABLE_DOWNLOAD_QUEUE + " " +
                "WHERE " + FETCH_STATUS + " != 6 " +
                "ORDER BY " + TIMESTAMP +
                " LIMIT 1";

        return database.rawQuery(selectQuery, null);
    }

    /**
     * Returns the stored SONG_COUNT for the album, or 0 when no album row matches.
     */
    public int getDownloadedAlbumSongsCount(String albumId) {
        database = getWritableDatabase();
        String query = "SELECT " + SONG_COUNT + " FROM " + TABLE_DOWNLOADED_ALBUMS + " WHERE " + ALBUM_ID + " = ?;";
        Cursor c = database.rawQuery(query, new String[]{String.valueOf(albumId)});
        int totalSongs = 0;
        if (c.moveToFirst()) {
            totalSongs = c.getInt(0);
        }
        c.close();
        return totalSongs;
    }


    /**
     * Insert-then-update: insertOrThrow fails on a primary key conflict, and the catch adds 1 to
     * PLAYCOUNT on the existing row. Only SQLException triggers the fallback.
     */
    public void insertOrIncrementPlayCount(String tableName, String keyName, String keyValue, ContentValues values) {

        try {
            database = getWritableDatabase();
            database.insertOrThrow(tableName, null, values);

        } catch (SQLException e) {
            String incrementQuery = "UPDATE " + tableName + " SET " + PLAYCOUNT + " = " + PLAYCOUNT + " + 1 WHERE " + keyName + " = ?;";
            database.execSQL(incrementQuery, new Object[]{String.valueOf(keyValue)});
        }

    }

    /**
     * Subtracts 1 from the matching row, then deletes every row in the table whose SONG_COUNT is 0
     * or less, not only that one. For example, an album at 1 drops to 0 and is removed. It uses
     * the current database field without refreshing it, so the helper must already be open. SQL
     * errors are swallowed.
     */
    public void decreaseSongCount(String tableName, String keyName, String keyValue) {
        try {
            String decreaseQuery = "UPDATE " + tableName + " SET " + SONG_COUNT + " = " + SONG_COUNT + " - 1 WHERE " + keyName + " = ?;";
            database.execSQL(decreaseQuery, new Object[]{String.valueOf(keyValue)});
            // albums or playlists left without songs are removed
            database.delete(tableName, SONG_COUNT + " <= ?", new String[]{"0"});
        } catch (SQLException e) {
        }
    }

    /**
     * Same insert-then-update pattern as insertOrIncrementPlayCount, but the fallback adds 1 to
     * SONG_COUNT; this is how album and playlist rows count their downloaded songs.
     */
    public void insertOrIncrement(String tableName, String keyName, String keyValue, ContentValues values) {

        try {
            database = getWritableDatabase();
            database.insertOrThrow(tableName, null, values);
        } catch (SQLException e) {
            String incrementQuery = "UPDATE " + tableName + " SET " + SONG_COUNT + " = " + SONG_COUNT + " + 1 WHERE " + keyName + " = ?;";
            database.execSQL(incrementQuery, new Object[]{String.valueOf(keyValue)});
        }

    }

    /**
     * Returns the whole download queue unsorted.
     */
    public Cursor getDownloadingSongsData() {
        database = getWritableDatabase();
        String unique_query = "SELECT * " +
                "FROM " + TABLE_DOWNLOAD_QUEUE;
        return database.rawQuery(unique_query, null);
    }

    /**
     * Returns all album rows unsorted; getAllOfflineAlbums uses it when position is -1.
     */
    public Cursor getDownloadedUniqueAlbumsData() {
        database = getWritableDatabase();
        String unique_query = "SELECT *  " +
                "FROM " + TABLE_DOWNLOADED_ALBUMS;
        return database.rawQuery(unique_query, null);
    }

    /**
     * Returns all playlist rows unsorted; getAllOfflinePlaylists uses it when position is -1.
     */
    public Cursor getDownloadedUniquePlaylistData() {
        database = getWritableDatabase();
        String unique_query = "SELECT * " +
                "FROM " + TABLE_DOWNLOADED_PLAY_LISTS;
        return database.rawQuery(unique_query, null);
    }



    /**
     * Returns every mood row; the query does not use limit or offSet.
     */
    public Cursor getOfflineMoodsData(int limit, int offSet) {
        database = getWritableDatabase();
        String select_mood = "SELECT * FROM "  + TABLE_OFFLINE_MOODS +";";

        return database.rawQuery(select_mood, null);

    }

    /**
     * Deletes every row of the named table and returns true only when at least one row was
     * removed.
     */
    public boolean deleteTable(String tableToUpdate) {
        database = getWritableDatabase();
        return database.delete(tableToUpdate, "", null) > 0;
    }

    /**
     * Binds the whole whereArgs string as one value, so the IN list holds a single element and
     * matches rows whose column equals that exact string.
     */
    public boolean deleteBulk(String tableToUpdate, String whereCondition, String whereArgs) {
        database = getWritableDatabase();
        return database.delete(tableToUpdate, whereCondition + " IN (?) ", new String[]{whereArgs}) > 0;
    }

    /**
     * Deletes rows whose column equals the given value; the column name is concatenated and the
     * value bound.
     */
    public void deleteRow(String tableToUpdate, String whereCondition, String whereArgs) {
        database = getWritableDatabase();
        database.delete(tableToUpdate, whereCondition + " =? ", new String[]{whereArgs});
    }

    /**
     * Drops all seven tables and recreates them empty through onCreate, so the schema afterwards
     * matches the current CREATE strings.
     */
    public void deleteAllTablesData() {
        database = getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_QUEUE + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED_SONGS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED_ALBUMS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED_PLAY_LISTS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORT + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_MOST_PLAYED + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_MOODS + ";");
        onCreate(database);
    }

    /**
     * Removes report rows timestamped before today. The comparison is between TEXT values and
     * DATE('NOW'), which SQLite returns as YYYY-MM-DD in UTC.
     */
    public void deleteReportsTable() {
        database = getWritableDatabase();
        String sql = "DELETE FROM " + TABLE_REPORT + " WHERE " + OfflineDbHelper.TIMESTAMP + " < DATE('NOW');";
        database.execSQL(sql);
    }

    /**
     * Runs the same delete as deleteReportsTable.
     */
    public void deleteOldReports() {
        database = getWritableDatabase();
        String sql = "DELETE FROM " + TABLE_REPORT + " WHERE " +
                TIMESTAMP + " < DATE('NOW');";
        database.execSQL(sql);
    }

    /**
     * Replaces FILE_URL for one downloaded song; both values are bound as strings.
     */
    public void updateFileURL(String songId, String newUrl) {

        String updateQuery = "UPDATE " + TABLE_DOWNLOADED_SONGS + " SET " + OfflineDbHelper.FILE_URL + " = ?"
                + " WHERE " + OfflineDbHelper.SONG_ID + " = ?;";
        database = getWritableDatabase();
        database.execSQL(updateQuery, new Object[]{String.valueOf(newUrl), String.valueOf(songId)});
    }

    /**
     * Builds {"songs": [...]} from plays before today, one entry per day and song pair, with a
     * play count. For example, song 7 played twice on one day and once on the next gives two
     * entries, counts "2" and "1". The count is read as a string. Returns null when there are no
     * such rows.
     */
    public JSONObject getReportData() {

        JSONObject reportJSONObject = new JSONObject();

        String selectQuery = "SELECT " + SONG_ID + "," +
                "DATE(" + TIMESTAMP + ") AS " + TIMESTAMP + "," +
                "COUNT(" + SONG_ID + ") AS " + SONG_COUNT +
                " FROM " + TABLE_REPORT + " " +
                "WHERE " + TIMESTAMP + " < DATE('NOW') " +
                "GROUP BY DATE(" + TIMESTAMP + ")," + SONG_ID + ";";
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        String songId;
        String timeStamp;
        String songCount;

        JSONArray jsonArray = new JSONArray();

        // A JSON or cursor error is written to the exception log; the cursor is still closed below
        // and the null-or-object decision uses whatever was collected.
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    JSONObject object = new JSONObject();
                    songId = cursor.getString(cursor.getColumnIndex(SONG_ID));
                    timeStamp = cursor.getString(cursor.getColumnIndex(TIMESTAMP));
                    songCount = cursor.getString(cursor.getColumnIndex(SONG_COUNT));

                    object.put(SONG_ID, songId);
                    object.put(TIMESTAMP, timeStamp);
                    object.put(SONG_COUNT, songCount);
                    jsonArray.put(object);
                    cursor.moveToNext();
                }
            }
            reportJSONObject.put("songs", jsonArray);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        cursor.close();
        // Returning null for an empty result lets the caller tell "nothing to report" apart from a
        // report object.
        if (jsonArray.length() > 0) {
            return reportJSONObject;
        } else {
            return null;
        }

    }

    /**
     * Runs the onOpen hook on the current handle, refreshes the handle from getWritableDatabase
     * and turns on foreign key enforcement. The static helpers call this before their queries.
     */
    public void open() throws SQLException {
        super.onOpen(database);
        database = getWritableDatabase();
        database.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Returns "" when the song is not stored or its name is null, so callers never receive null.
     */
    public String getSongNameFromId(String songId) {
        String query = "SELECT " + OfflineDbHelper.SONG_NAME + " " +
                " FROM " + OfflineDbHelper.TABLE_DOWNLOADED_SONGS +
                " WHERE " + OfflineDbHelper.SONG_ID + " = ?";
        database = getWritableDatabase();
        Cursor c = database.rawQuery(query, new String[]{String.valueOf(songId)});
        String songName = "";
        if (c.moveToFirst() && c.getString(0) != null) {
            songName = c.getString(0);
        }
        c.close();
        return songName;

    }

    /**
     * Stores the fetch id on the queued song's row. If no row matches, nothing changes; errors are
     * printed, not thrown.
     */
    public void setFetchId(String songID, int fetchId) {
        try {
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(OfflineDbHelper.FETCH_ID, fetchId);
            database.update(OfflineDbHelper.TABLE_DOWNLOAD_QUEUE, values, OfflineDbHelper.SONG_ID + "= ?", new String[]{songID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status and also refreshes TIMESTAMP, which moves the song behind the others in
     * firstItemInDownloadQueue's oldest-first order. Errors are printed, not thrown.
     */
    public void setFetchStatus(String songID, int fetchStatus) {
        try {
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(OfflineDbHelper.FETCH_STATUS, fetchStatus);
            values.put(OfflineDbHelper.TIMESTAMP, TimeStampUtils.getCurrentTimeStamp());
            database.update(OfflineDbHelper.TABLE_DOWNLOAD_QUEUE, values, OfflineDbHelper.SONG_ID + "= ?", new String[]{songID});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
