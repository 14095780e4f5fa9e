package com.ralrorix.android.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * "Show all" on a section of the artist overview, with the section's holder and position.
 */
public interface ArtistOverviewInterface {

    void onShowAllClicked(RecyclerView.ViewHolder holder, int parentPosition);
}
