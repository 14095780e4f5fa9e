package com.ralrorix.android.interfaces;

/**
 * A click on a text item (a search history entry, a trending search, a language), with its text.
 */
public interface ItemClickListener {

    void onItemClick(String text);
}
