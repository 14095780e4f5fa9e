package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Playlist;

/**
 * Clicks on the rows of a playlist list (PlaylistDetailsAdapter): the row, its icon, or a long
 * press.
 */
public interface PlaylistListener {

    void onPlaylistRowClicked(int position, Playlist playlist);

    void onIconClicked(int position, Playlist playlist);

    void onPlaylistRowLongClicked(int position);
}
