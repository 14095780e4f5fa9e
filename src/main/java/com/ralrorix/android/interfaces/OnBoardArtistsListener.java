package com.ralrorix.android.interfaces;

import android.view.View;

/**
 * A click on an artist of the onboarding artist picker, with the item's view and position.
 */
public interface OnBoardArtistsListener {

    void OnItemClicked(View view, int position);
}
