/*
 * Gives Gson the full ArrayList<Comment> type for parsing comment arrays.
 */
package com.ralrorix.android.fragment;

import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.data.Comment;

import java.util.ArrayList;

class CommentListType extends TypeToken<ArrayList<Comment>> {
}
