package com.ralrorix.android.interfaces;

/**
 * A click on an item of a horizontal child list (a playlist theme tab, an instrument), with its
 * position.
 */
public interface OnChildItemClickListener {

    void onChildItemClick(int position);
}
