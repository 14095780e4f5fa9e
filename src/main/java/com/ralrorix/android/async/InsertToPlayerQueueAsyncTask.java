/*
 * Re-adds a list of songs to the player queue on a background thread. It first deletes any
 * persisted queue rows with these song ids, in chunks of at most 999 ids. It then bulk-inserts the
 * songs and appends them to QueueManager's in-memory queue. An empty source instead clears the
 * whole persisted queue before inserting and then syncs QueueManager with the music provider. Any
 * exception is only logged, and the task always returns null.
 */
package com.ralrorix.android.async;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InsertToPlayerQueueAsyncTask extends AsyncTask<String, String, String> {
    private ArrayList<Song> mSongs;
    /**
     * The "track" default holds only until the constructor overwrites it; passing null or ""
     * selects the clear-and-replace path.
     */
    private String source = "track";

    public InsertToPlayerQueueAsyncTask(String source, ArrayList<Song> songs) {
        this.mSongs = songs;
        this.source = source;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String[] songIds = new String[mSongs.size()];

            StringBuilder mAppendQuestionMarks = new StringBuilder();
            StringBuilder mAppendSongIds = new StringBuilder();

            // Collects the ids and also builds a comma-joined id string, so ids a, b, c give
            // "a,b,c". The placeholder string built alongside it is discarded, because each chunk
            // rebuilds its own.
            for (int i = 0; i < mSongs.size(); i++) {
                songIds[i] = mSongs.get(i).getSongId();
                if (i != 0) {
                    mAppendQuestionMarks.append(", ");
                    mAppendSongIds.append(",");
                }
                mAppendQuestionMarks.append("?");
                mAppendSongIds.append(songIds[i]);
            }
            final List<String> songIdsList = Arrays.asList(songIds);
            // Chunks of at most 999 ids to stay within SQLite's bound-parameter limit
            ArrayList<ArrayList<String>> chopped_songIdList = Helper.getChoppedList(Collections.unmodifiableList(songIdsList), 999);

            PlayerQueueDbHelper playerQueueDbHelper = new PlayerQueueDbHelper();

            for (int i = 0; i < chopped_songIdList.size(); i++) {
                // Cleared for each chunk so the number of "?" matches that chunk's arguments; 2500
                // ids give chunks of 999, 999 and 502 placeholders.
                mAppendQuestionMarks.setLength(0);
                for (int j = 0; j < chopped_songIdList.get(i).size(); j++) {
                    if (j != 0) {
                        mAppendQuestionMarks.append(",");
                    }
                    mAppendQuestionMarks.append("?");
                }
                // Ids are bound through placeholders, never concatenated into the SQL text.
                String deleteSelection = "songID" + " IN " + "(" + mAppendQuestionMarks.toString() + ")";
                String[] selectionArgs = new String[chopped_songIdList.get(i).size()];
                chopped_songIdList.get(i).toArray(selectionArgs);
                // Deletes rows for these ids before the insert below.
                playerQueueDbHelper.removeSongsFromQueue(selectionArgs, deleteSelection);
            }

            if (TextUtils.isEmpty(this.source)) {
                // With no source, the persisted queue is emptied entirely, and the songs are
                // stored with an empty id string.
                playerQueueDbHelper.clearPlayerQueue();
                playerQueueDbHelper.bulkInsert(mSongs, "");
                QueueManager.getInstance().addSongsToQueue(mSongs);
                QueueManager.getInstance().syncWithMusicProvider();
            } else {
                // Passes the comma-joined ids of all songs, not only one chunk, to bulkInsert.
                playerQueueDbHelper.bulkInsert(mSongs, mAppendSongIds.toString());
                QueueManager.getInstance().addSongsToQueue(mSongs);
            }

        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        return null;
    }

}
