package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Song;

/**
 * Clicks on a song row: its icon (the more menu), or a long press.
 */
public interface SongListener {

    void onIconClicked(int position, Song song);

    void onSongRowLongClicked(int position);
}
