/*
 * Fills the downloads database through OfflineDbHelper, reads and changes it only through the
 * ContentResolver on whole-table and single-row URIs, and at the end counts rows through a new
 * OfflineDbHelper. Both paths must therefore see the same tables. The helpers build single-row
 * URIs under one authority, turn name/value pairs into ContentValues, and flatten one cursor
 * column into a comma-separated string. Row order in a check is fixed only where a sortOrder is
 * passed.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.db.OfflineSongsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * db/OfflineSongsProvider, the downloads database (RalrorixDownloads.db) behind a
 * ContentResolver: songs, albums and playlists, whole tables and single rows by id.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSongsProviderTest {

    /**
     * Must match the provider's declared authority: item builds every single-row URI from it, and
     * the manifest lookup at the end resolves it.
     */
    private static final String AUTHORITY = "com.ralrorix.android.OfflineSongsProvider";

    @Test
    public void resolverReadsAndChangesTheDownloads() {
        // Two songs of album 505, one downloaded from playlist 9001, stored as DownloadService stores them.
        OfflineDbHelper db = new OfflineDbHelper();
        // Both songs belong to album 505, and the second song has an empty playlist id. The later
        // checks expect a single album row with songCount 2 and only playlist 9001, so the second
        // insert counts into the existing album and adds no playlist.
        db.insertSongDownloadedDb(song("10017", "505", "9001"), album("505"), playlist("9001"));
        db.insertSongDownloadedDb(song("10018", "505", ""), album("505"), playlist(""));
        db.close();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // The sortOrder "songId" fixes the order in which the joined ids are compared.
        assertEquals("10017,10018", column(resolver.query(OfflineSongsProvider.ALL_SONGS_URI, null, null, null, "songId"), "songId"));
        assertEquals("2", column(resolver.query(OfflineSongsProvider.ALL_ALBUM_URI, null, null, null, null), "songCount"));
        assertEquals("9001", column(resolver.query(OfflineSongsProvider.ALL_PLAYLIST_URI, null, null, null, null), "playlistId"));
        assertEquals("Song 10018", column(resolver.query(item("songs", "10018"), null, null, null, null), "songName"));
        // An id with no row gives an empty cursor, so column returns an empty string instead of
        // failing.
        assertEquals("", column(resolver.query(item("albums", "999"), null, null, null, null), "albumID"));

        Uri inserted = resolver.insert(OfflineSongsProvider.ALL_PLAYLIST_URI, values("playlistId", "9002", "playlistName", "Weekend Party"));
        assertEquals("9001,9002", column(resolver.query(OfflineSongsProvider.ALL_PLAYLIST_URI, null, null, null, "playlistId"), "playlistId"));
        // The returned URI ends with the new row's id: playlist 9001 is row 1, so 9002 becomes row
        // 2.
        assertEquals(OfflineSongsProvider.ALL_PLAYLIST_URI + "/2", inserted.toString());
        // Inserting on a single-row URI is expected to be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(item("songs", "1"), values("songId", "1")));

        // The id in the path picks the row without any selection, and the call returns the number
        // of rows changed.
        assertEquals(1, resolver.update(item("songs", "10017"), values("fileURL", "moved.wav"), null, null));
        assertEquals(1, resolver.update(OfflineSongsProvider.ALL_PLAYLIST_URI, values("playlistName", "Rainy"), "playlistId = ?", new String[]{"9001"}));
        assertEquals("moved.wav", column(resolver.query(item("songs", "10017"), null, null, null, null), "fileURL"));
        assertEquals("Rainy", column(resolver.query(item("playlists", "9001"), null, null, null, null), "playlistName"));

        assertEquals(1, resolver.delete(item("songs", "10017"), null, null));
        // On an id URI the selection narrows further, and no row matches songCount > 2. The call
        // returns 0 and album 505 stays, as the album count of 1 below confirms.
        assertEquals(0, resolver.delete(item("albums", "505"), "songCount > ?", new String[]{"2"}));
        assertEquals(1, resolver.delete(OfflineSongsProvider.ALL_PLAYLIST_URI, "playlistId = ?", new String[]{"9002"}));
        // A new helper reads the counts after the resolver's changes: song 10018, playlist 9001
        // and album 505 remain.
        db = new OfflineDbHelper();
        assertEquals(1, OfflineDbHelper.getOfflineSongsCount());
        assertEquals(1, OfflineDbHelper.getOfflinePlaylistsCount());
        assertEquals(1, OfflineDbHelper.getOfflineAlbumsCount());
        db.close();

        // Nothing in the code opens it to other apps (no caller, no permission), so it is not exported.
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(AUTHORITY, 0);
        assertFalse(provider.exported);
    }

    private static Uri item(String path, String id) {
        return Uri.parse("content://" + AUTHORITY + "/" + path + "/" + id);
    }

    /** The values of one column, comma separated, and the cursor closed. */
    private static String column(Cursor cursor, String name) {
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow makes a misspelt column name fail the test instead of reading
            // index -1.
            text.append(text.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        // Closing here means every cursor the test queries is released as soon as it is read.
        cursor.close();
        return text.toString();
    }

    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        // Arguments come as name, value pairs, so their count must be even.
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    /**
     * source follows the playlist id: an empty id marks an album download and any other id a
     * playlist download.
     */
    private static ContentValues song(String songId, String albumId, String playlistId) {
        return values("songId", songId, "songName", "Song " + songId, "albumID", albumId, "playlistId", playlistId,
                "fileURL", songId + ".wav", "source", playlistId.isEmpty() ? "album" : "playlist");
    }

    private static ContentValues album(String albumId) {
        ContentValues values = values("albumID", albumId, "albumName", "Album " + albumId);
        // songCount is stored as an integer, and each single download starts its album and
        // playlist at 1.
        values.put("songCount", 1);
        return values;
    }

    private static ContentValues playlist(String playlistId) {
        ContentValues values = values("playlistId", playlistId, "playlistName", "Playlist " + playlistId);
        values.put("songCount", 1);
        return values;
    }
}
