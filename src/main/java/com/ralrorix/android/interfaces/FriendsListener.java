package com.ralrorix.android.interfaces;

import android.view.View;

/**
 * A click on a friend row, with the row's view and adapter position.
 */
public interface FriendsListener {

    void OnFriendsClicked(View view, int position);
}
