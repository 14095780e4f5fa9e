package com.ralrorix.android.interfaces;

/**
 * The result of deleting a playlist from its more menu, with the server's message.
 */
public interface DeleteListener {

    void onDeleteCompleted(boolean isSuccess, String message);
}
