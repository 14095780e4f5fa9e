package com.ralrorix.android.interfaces;

/**
 * "Show all" on a section of the artists directory, with the section's position.
 */
public interface ArtistsActivityInterface {

    void onShowAllClicked(int position);
}
