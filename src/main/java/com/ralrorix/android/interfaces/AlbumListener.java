package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Album;

/**
 * Clicks on the rows of an album list (AlbumAdapter): the row, its icon, or a long press.
 */
public interface AlbumListener {

    void onAlbumRowClicked(int position, Album album);

    void onIconClicked(int position, Album album);

    void onAlbumRowLongClicked(int position);
}
