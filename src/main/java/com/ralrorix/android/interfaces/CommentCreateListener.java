package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Comment;

/**
 * A comment was posted on a content (album, playlist, program), so its screen reloads its
 * comments.
 */
public interface CommentCreateListener {

    void onCommentCreate(String contentId, Comment comment);
}
