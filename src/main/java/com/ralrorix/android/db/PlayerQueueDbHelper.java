/*
 * Stores the songs in the player's queue in one SQLite table and turns the rows back into Song
 * objects. Writes go through open(), which fills the shared database field, then a single delete,
 * insert or query, then close(). bulkInsert writes a whole list in one transaction with a compiled
 * 26-placeholder statement whose positions follow the column order in CREATE_PLAYER_QUEUE_TABLE.
 * getQueuedSongs maps each row back by column name. The delete and insert methods catch their
 * exceptions and only print or log them; getPlayerQueueCount and getQueuedSongs let exceptions
 * reach the caller.
 */
package com.ralrorix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralrorix.android.data.Song;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;

import java.util.ArrayList;

/**
 * Keeps the player queue in its own database, RalrorixPlayerQueue.db. Each public method opens a new
 * DbOpenHelper and closes it before returning.
 */
public class PlayerQueueDbHelper
{
	// Fields of the table
	public static final String COLUMN_ID = "_id";
	/**
	 * IS_PLAYING_NOW and HAS_HLS are INTEGER columns; bulkInsert stores "0" or "1" in them, and
	 * getQueuedSongs reads them back with getInt.
	 */
	public static final String IS_PLAYING_NOW = "isliveNowplaying";
	public static final String HAS_HLS = "hasHls";
	public static final String SONG_ID = "songId";
	public static final String SONG_NAME = "songName";
	public static final String SONG_NAME_EN = "songNameEn";
	public static final String ALBUM_ID = "albumID";
	public static final String ALBUM_NAME = "albumName";
	public static final String ALBUM_NAME_EN = "albumNameEn";
	public static final String ARTISTS = "artists";
	public static final String ARTISTS_EN = "artistsEn";
	public static final String LYRICIST_EN = "lyricistEn";
	public static final String LYRICIST = "lyricist";
	public static final String MUSIC = "music";
	public static final String MUSIC_EN = "musicEn";
	public static final String SINGERS = "singers";
	public static final String SINGERS_EN = "singersEn";
	public static final String MEDIA_URL = "mediaURL";
	public static final String ALBUM_ART = "albumArt";
	public static final String DURATION = "duration";
    public static final String FOLLOWERS = "followers";
	public static final String LANGUAGE = "language";
    public static final String LABEL_ID = "labelId";
    public static final String LABEL_NAME = "labelName";
    public static final String SOURCE = "source";
    public static final String SOURCE_ID = "sourceId";

	// Database fields
	private static final String TABLE_PLAYER_QUEUE = "PlayerQueueTable";

	/**
	 * This file is separate from the offline and playlist databases, so clearing or upgrading the
	 * queue leaves those untouched.
	 */
	private static final String DATABASE_NAME = "RalrorixPlayerQueue.db";

	/**
	 * Raising this number makes onUpgrade drop and recreate the queue table, so every queued row
	 * is lost on the first open after the change.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Both fields are set by open() and used until close(). Any method that reads database depends
	 * on open() having run first on this instance.
	 */
	private SQLiteDatabase database;
	private DbOpenHelper dbHelper;

	public void removeSongFromQueue(int songID)
	{
		try
		{
			open();

			// The int is written as quoted text, so songID 42 gives songId='42' and matches the
			// TEXT value "42". Every queued row with that id is removed, not just the first.
			database.delete(TABLE_PLAYER_QUEUE, SONG_ID + "='" + songID + "'", null);

			close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void insertSong(ContentValues values)
	{
		try
		{
			open();

			// The keys in values must be the column names declared above; _id may be left out, and
			// SQLite then assigns it.
			database.insert(TABLE_PLAYER_QUEUE, null, values);

			close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clearPlayerQueue()
	{
		try
		{
			open();

			// A null where clause deletes every row in the queue table. The table itself stays.
			database.delete(TABLE_PLAYER_QUEUE, null, null);

			close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new helper and replaces the old one. If that fails, the exception goes to
	 * the exception log and is not rethrown, and database keeps its previous value.
	 */
	public void open()
	{
		try
		{		
			dbHelper = new DbOpenHelper();
			database = dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			Logger.writeExceptionFile(e);
		}
	}

	/**
	 * Must follow open() on this instance; before any open() call, dbHelper is null.
	 */
	public void close()
	{
		dbHelper.close();
	}

	/**
	 * The arguments come before the selection, the reverse of SQLiteDatabase.delete. Each "?" in
	 * selection takes the next entry of selectionArgs.
	 */
	public void removeSongsFromQueue(String[] selectionArgs, String selection)
	{
		try
		{
			open();
			database.delete(TABLE_PLAYER_QUEUE, selection, selectionArgs);
			close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Counts by running the full SELECT and reading the cursor's size. The cursor is closed before
	 * the helper, since it reads from that connection.
	 */
	public int getPlayerQueueCount()
	{
		open();
		Cursor c = getPlayerQueue();
		int count = c.getCount();

		c.close();
		close();

		return count;
	}

	/**
	 * The caller must have called open() first and must close the returned cursor. There is no
	 * ORDER BY, so rows come back in whatever order SQLite returns them.
	 */
	private Cursor getPlayerQueue()
	{
		String selectQuery = "SELECT * FROM " + TABLE_PLAYER_QUEUE;
		return database.rawQuery(selectQuery, null);
	}

	public ArrayList<Song> getQueuedSongs()
	{
		ArrayList<Song> songslist = new ArrayList<Song>();
		open();
		Cursor c = getPlayerQueue();

		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				Song song = new Song();

				song.setNowPlaying(c.getInt(c.getColumnIndex(IS_PLAYING_NOW)));
				// bulkInsert stores "1" or "0"; only a value of 1 turns the HLS flag on.
				song.setHlsState(c.getInt(c.getColumnIndex(HAS_HLS)) == 1);
				song.setAlbumId(c.getString(c.getColumnIndex(ALBUM_ID)));
				song.setAlbumName(c.getString(c.getColumnIndex(ALBUM_NAME)));
				song.setAlbumNameEn(c.getString(c.getColumnIndex(ALBUM_NAME_EN)));
				song.setArtist(c.getString(c.getColumnIndex(ARTISTS)));
				song.setArtistEn(c.getString(c.getColumnIndex(ARTISTS_EN)));
				song.setAlbumArt(c.getString(c.getColumnIndex(ALBUM_ART)));
				// The one album art column fills both the full-size art and the thumbnail.
				song.setAlbumThumb(c.getString(c.getColumnIndex(ALBUM_ART)));
				song.setDuration(c.getString(c.getColumnIndex(DURATION)));
				// songId is stored as TEXT and parsed here. A non-numeric value throws
				// NumberFormatException, which is not caught, and leaves the helper open.
				song.setId(Integer.parseInt(c.getString(c.getColumnIndex(SONG_ID))));
				song.setLanguage(c.getString(c.getColumnIndex(LANGUAGE)));
				song.setLyricist(c.getString(c.getColumnIndex(LYRICIST)));
				song.setLyricistEn(c.getString(c.getColumnIndex(LYRICIST_EN)));
				song.setMediaUrl(c.getString(c.getColumnIndex(MEDIA_URL)));
				song.setMusic(c.getString(c.getColumnIndex(MUSIC)));
				song.setMusicEn(c.getString(c.getColumnIndex(MUSIC_EN)));
				song.setSongTitle(c.getString(c.getColumnIndex(SONG_NAME)));
				song.setSongTitleEn(c.getString(c.getColumnIndex(SONG_NAME_EN)));
				song.setSingers(c.getString(c.getColumnIndex(SINGERS)));
				song.setSingersEn(c.getString(c.getColumnIndex(SINGERS_EN)));
                song.setLabelId(c.getString(c.getColumnIndex(LABEL_ID)));
                song.setLabel(c.getString(c.getColumnIndex(LABEL_NAME)));
                song.setSource(c.getString(c.getColumnIndex(SOURCE)));
                song.setSourceId(c.getString(c.getColumnIndex(SOURCE_ID)));
				// bulkInsert binds NULL to _id, so SQLite picks the row id, and that id becomes
				// the song's position.
				song.setPosition(c.getInt(c.getColumnIndex(COLUMN_ID)));
				 
				c.moveToNext();
				songslist.add(song);
			}
		}

		c.close();
		close();
		return songslist;
	}

	/**
	 * An empty list does nothing at all, not even open(). With a non-empty key, only the first
	 * song is passed to PlaybackHelper.sendSongToUserQueue, and that happens before any local
	 * write.
	 */
	public void bulkInsert(ArrayList<Song> songs, String key)
	{

        if(!songs.isEmpty()) {
            if(!TextUtils.isEmpty(key)){
                PlaybackHelper.sendSongToUserQueue(songs.get(0), key);
            }
            open();

			Song song;
			try
			{
                // There are 26 placeholders, one for each column of CREATE_PLAYER_QUEUE_TABLE,
                // bound by position. Adding or reordering a column means changing this count and
                // every bind index below.
                String DATABASE_INSERT =
						"INSERT INTO " +
								TABLE_PLAYER_QUEUE +
								" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                SQLiteStatement statement = database.compileStatement(DATABASE_INSERT);
                // One transaction around the loop means all songs are written together, or none if
                // any song fails.
                database.beginTransaction();
                try
                {

                for (int i = 0; i < songs.size(); i++)
                {
                    song = songs.get(i);

					// Clears the previous song's values so that none of them carry into this row.
					statement.clearBindings();
					//ID
					statement.bindNull(1);
					//IS_PLAYING_NOW
                    statement.bindString(2, "0");
					//HAS_HLS
                    statement.bindString(3, (song.getHlsState() ? "1" : "0"));
					//SONG_ID
                    statement.bindString(4, song.getSongId());
					//SONG_NAME
                    statement.bindString(5, song.getSongTitle());
					//SONG_NAME_EN
                    statement.bindString(6, song.getSongTitleEn());
					//ALBUM_ID
                    statement.bindString(7, song.getAlbumId());
					//ALBUM_NAME
                    statement.bindString(8, song.getAlbumName());
					//ALBUM_NAME_EN
                    statement.bindString(9, song.getAlbumNameEn());
					//ARTISTS
                    statement.bindString(10, song.getArtist());
					//ARTISTS_EN
                    statement.bindString(11, song.getArtistEn());
					// bindString throws IllegalArgumentException on a null value. Here a null
					// lyricist is stored as "" instead, while a null in a field without this
					// fallback throws and rolls back the whole batch.
					try
					{
						//LYRICIST
                        statement.bindString(12, song.getLyricist());
					}
					catch (Exception e2)
					{
						try
						{
							statement.bindString(12, "");
						}
						catch (Exception e)
						{
							throw e;
						}
					}
					try
					{
						//LYRICIST_EN
                        statement.bindString(13, song.getLyricistEn());
					}
					catch (Exception e2)
					{
						try
						{
							statement.bindString(13, "");
						}
						catch (Exception e)
						{
							throw e;
						}
					}

					//MUSIC
                    statement.bindString(14, song.getMusic());
					//MUSIC_EN
                    statement.bindString(15, song.getMusicEn());
					//SINGERS
                    statement.bindString(16, song.getSingers());
					//SINGERS_EN
                    statement.bindString(17, song.getSingersEn());
					//MEDIA_URL
                    statement.bindString(18, song.getMediaUrl());
					//ALBUM_ART
                    statement.bindString(19, song.getAlbumArt());
					
					// A null or empty duration is stored as "0", so the DURATION column always
					// holds text.
					if (TextUtils.isEmpty(song.getDuration()))
					{
						statement.bindString(20, "0");
					}
					else
					{
						//DURATION
                        statement.bindString(20, song.getDuration());
					}
                    //FOLLOWERS
                    statement.bindString(21, "0");
					//LANGUAGE
                    statement.bindString(22, song.getLanguage());
					
					//LABEL ID
					statement.bindString(23, song.getLabelId());
					//LABEL NAME
					statement.bindString(24, song.getLabel());
					//SOURCE
					statement.bindString(25, song.getSource());
					//SOURCE ID
					statement.bindString(26, song.getSourceId());

                    // Runs the insert with the current bindings; the statement is compiled once
                    // and reused for every song.
                    statement.execute();
                }

                // Reached only if every row bound and executed. An exception in the loop skips it,
                // so the transaction is rolled back and the error goes to the log.
                database.setTransactionSuccessful();
                }
                finally
                {
				// endTransaction commits only if setTransactionSuccessful was reached, and
				// otherwise rolls back. The statement is closed after the transaction ends.
				database.endTransaction();
				statement.close();
                }
            }
            catch (Exception e)
			{
				// Failures are logged but not rethrown, so the caller cannot tell from this method
				// whether the songs were written.
				Logger.writeExceptionFile(e);
			}
			finally
			{			
				// Runs on every path after open(), whether the loop finished or threw.
				close();
			}
		}		
	}

	/**
	 * An inner class, so it can use the outer table and column constants. A new instance is made
	 * on each open().
	 */
	private class DbOpenHelper extends SQLiteOpenHelper
	{

		// Database creation sql statement
		private final String CREATE_PLAYER_QUEUE_TABLE = "CREATE TABLE " + TABLE_PLAYER_QUEUE + "("
				+ COLUMN_ID + " INTEGER PRIMARY KEY , " + IS_PLAYING_NOW + " INTEGER," + HAS_HLS + " INTEGER,"
				+ SONG_ID + " TEXT," + SONG_NAME	+ " TEXT," + SONG_NAME_EN + " TEXT," + ALBUM_ID + " TEXT,"
				+ ALBUM_NAME + " TEXT," + ALBUM_NAME_EN + " TEXT," + ARTISTS + " TEXT," + ARTISTS_EN + " TEXT,"
				+ LYRICIST + " TEXT," + LYRICIST_EN + " TEXT," + MUSIC + " TEXT," + MUSIC_EN + " TEXT,"
				+ SINGERS + " TEXT," + SINGERS_EN + " TEXT," + MEDIA_URL + " TEXT," + ALBUM_ART + " TEXT,"
				+ DURATION + " TEXT," + FOLLOWERS  + " TEXT," + LANGUAGE + " TEXT,"
				+ LABEL_ID + " TEXT," + LABEL_NAME + " TEXT," + SOURCE + " TEXT,"
				+ SOURCE_ID	+ " TEXT" +" );";


		/**
		 * Uses the application-wide context from App, so this class can be created without being
		 * passed a Context.
		 */
		DbOpenHelper() {
			super(App.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
		}

		// Method is called during creation of the database
		@Override
		public void onCreate(SQLiteDatabase database)
		{
			database.execSQL(CREATE_PLAYER_QUEUE_TABLE);
		}
		@Override
		public SQLiteDatabase getWritableDatabase()
		{
			return super.getWritableDatabase();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the queue rather than migrating it, then recreates the empty table through
			// onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYER_QUEUE);
			onCreate(db);
		}


	}

}
