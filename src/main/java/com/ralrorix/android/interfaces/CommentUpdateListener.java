package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Comment;

/**
 * A comment row was acted on: action holds "edit", "delete" or "reply" (matched by substring),
 * with the edited comment for an edit and the original one otherwise.
 */
public interface CommentUpdateListener {

    void onCommentUpdate(String action, Comment comment);
}
