/*
 * Stores playlists in one SQLite table holding an id, name, date, image, song count and tracks
 * text. Both addPlaylist overloads write with CONFLICT_REPLACE, so adding an existing id replaces
 * the whole row. The add and read methods put a writable database into the field db and close it
 * before returning. deletePlTable and deletePL use db as it stands, so db must be open when they
 * are called, for example after open().
 */
package com.ralrorix.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.singleton.App;

import java.util.ArrayList;

/**
 * Stores user playlists in RalrorixPlaylist.db, one row per playlist, keyed by a text id.
 */
public class PlaylistDbHelper extends SQLiteOpenHelper
{
	/**
	 * Each add and read method reassigns this field and closes it. close(), deletePlTable and
	 * deletePL rely on whatever it holds at the time.
	 */
	private SQLiteDatabase db;

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "RalrorixPlaylist.db";

	// Playlists table name
	private static final String TABLE_PLAYLIST = "UserPlaylistTable";

	// Playlists Table Columns names
	private static final String PLAYLIST_ID = "id";
	private static final String PLAYLIST_NAME = "name";
	private static final String PLAYLIST_DATE = "date";
	private static final String PLAYLIST_SONG_COUNT = "songcount";
	private static final String PLAYLIST_IMAGE = "image";
	private static final String PLAYLIST_TRACKS = "tracks";

	public PlaylistDbHelper()
	{
		super(App.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column order here is id, name, date, image, songcount, tracks; getAllPlaylist and
		// getPlaylistById read by index 0 to 5 in this order, which differs from the order of the
		// constants above.
		String CREATE_PLAYLISTS_TABLE = "CREATE TABLE " + TABLE_PLAYLIST + "(" + PLAYLIST_ID + " TEXT PRIMARY KEY,"
				+ PLAYLIST_NAME + " TEXT," + PLAYLIST_DATE + " TEXT," + PLAYLIST_IMAGE + " TEXT,"
				+ PLAYLIST_SONG_COUNT + " TEXT," + PLAYLIST_TRACKS + " TEXT" +");";
		db.execSQL(CREATE_PLAYLISTS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
		// Create tables again
		onCreate(db);
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		return super.getWritableDatabase();
	}

	/**
	 * Leaves a writable database in db for the methods that do not open one themselves.
	 */
	public void open() throws SQLException 
	{
		super.onOpen(db);
		db = this.getWritableDatabase();
	}

	/**
	 * Closes the cached database first and then the helper; db must already be set, which happens
	 * after open() or any add or read call.
	 */
	@Override
	public void close()
	{
		db.close();
		super.close();
	}

	/**
	 * 
	 * Deleting all playlists from Playlists table
	 */
	public void deletePlTable()
	{
		// Removes every playlist row but keeps the table. db must be open, since this method does
		// not open it.
		db.delete(PlaylistDbHelper.TABLE_PLAYLIST, null, null);
	}

	public void addPlaylist(String id, String name, String date, String imgUrl, int songCount, String tracks)
	{
		db = this.getWritableDatabase();

		

		ContentValues values = new ContentValues();
		values.put(PLAYLIST_ID, id);
		values.put(PLAYLIST_NAME, name);
		values.put(PLAYLIST_DATE, date);
		values.put(PLAYLIST_IMAGE, imgUrl);
		// songCount goes into a TEXT column, so 5 is stored as text and read back as 5 by getInt.
		values.put(PLAYLIST_SONG_COUNT, songCount);
		values.put(PLAYLIST_TRACKS, tracks);

		// Inserting Row
		db.insertWithOnConflict(TABLE_PLAYLIST , null, values, SQLiteDatabase.CONFLICT_REPLACE);

		db.close(); // Closing database connection
	}

	/**
	 * 
	 * Adding a playlist
	 */
	public void addPlaylist(Playlist info)
	{
		db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The id comes from getCId(), while getAllPlaylist fills it back through setId().
		values.put(PLAYLIST_ID, info.getCId());
		values.put(PLAYLIST_NAME, info.getPlName());
		values.put(PLAYLIST_DATE, info.getPlDate());
		values.put(PLAYLIST_IMAGE, info.getPlImage());
		values.put(PLAYLIST_SONG_COUNT, info.getSongCount());
		values.put(PLAYLIST_TRACKS, info.getPlSongs());

		// Inserting Row
		db.insertWithOnConflict(TABLE_PLAYLIST , null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close(); // Closing database connection
	}

	
	/**
	 * 
	 * Getting All playlist
	 */
	public ArrayList<Playlist> getAllPlaylist()
	{
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_PLAYLIST + " ORDER BY " +  PLAYLIST_DATE + " DESC";

		db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				Playlist info = new Playlist();
				info.setId(cursor.getString(0));
				info.setPlName(cursor.getString(1));
				info.setPlDate(cursor.getString(2));
				info.setPlImage(cursor.getString(3));
				info.setSongCount(cursor.getInt(4));
				info.setPlSongs(cursor.getString(5));
				playlists.add(info);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		// return playlist list
		return playlists;
	}

	/**
	 * 
	 * Getting individual Playlist
	 */
	public Playlist getPlaylistById(String id)
	{
		// If no row matches, this object is returned with none of its fields set, so the method
		// never returns null.
		Playlist info = new Playlist();
		String selectQuery = "SELECT  * FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_ID + " = ?";
		db = this.getWritableDatabase();
		// String.valueOf turns a null id into the text "null", which is then searched as an
		// ordinary id.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		// id is the primary key, so at most one row matches and the loop runs once at most.
		if (cursor.moveToFirst())
		{
			do
			{
				info.setId(cursor.getString(0));
				info.setPlName(cursor.getString(1));
				info.setPlDate(cursor.getString(2));
				info.setPlImage(cursor.getString(3));
				info.setSongCount(cursor.getInt(4));
				info.setPlSongs(cursor.getString(5));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * 
	 * Deleting individual playlist
	 */
	public void deletePL(String id)
	{
		// Uses db without opening it; the delete needs db to be open, as it is after open().
		db.delete(TABLE_PLAYLIST, PLAYLIST_ID + " = ?", new String[] { id });
	}
}
