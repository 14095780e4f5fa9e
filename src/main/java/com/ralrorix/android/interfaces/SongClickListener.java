package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Song;

/**
 * Gestures on the rows of an editable song list (queue, downloads, playlist tracks): click, icon
 * click, long press (true when consumed), swipe, and a drag that moved a song.
 */
public interface SongClickListener {

    void onSongClicked(int position, Song song);

    void onIconClicked(int position, Song song);

    boolean onLongClick(int position, Song song);

    void onSongSwiped(int position, Song song);

    void onSongReArranged(int fromPosition, int toPosition, Song song);
}
