package com.ralrorix.android.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * "Show all" on a section of the downloads screen, with the section's holder, position and view
 * type.
 */
public interface AlbumShowMoreInterface {

    void onShowAllClicked(RecyclerView.ViewHolder holder, int position, int viewType);
}
