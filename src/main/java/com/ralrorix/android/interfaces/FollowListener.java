package com.ralrorix.android.interfaces;

/**
 * The result of a follow or unfollow request (artist, album, playlist, program) made through
 * FavoritesHelper, with the message to show.
 */
public interface FollowListener {

    void onFollowCompleted(boolean success, String message);
}
