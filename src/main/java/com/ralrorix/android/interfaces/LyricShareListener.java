package com.ralrorix.android.interfaces;

import android.view.View;

/**
 * The share button of a lyric card, with the card's view and position.
 */
public interface LyricShareListener {

    void OnLyricShareClicked(View view, int position);
}
