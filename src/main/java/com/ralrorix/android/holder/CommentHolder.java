/*
 * Sets up a comments row whose content id, content title and origin are fixed in the constructor.
 * A text watcher shows the send button only while the box holds text. A tap on send goes to the
 * sign-in screen when no user is logged in; otherwise postComment sends a GET request with the
 * comment and the user's stored profile and location. On success it builds a local Comment, clears
 * the box, hides the keyboard and hands the comment to the CommentCreateListener. The comments
 * adapter reports edits and deletes back through onCommentUpdate.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.CommentsHolderAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.interfaces.CommentCreateListener;
import com.ralrorix.android.interfaces.CommentUpdateListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Comments row of a content page: a box to write a comment and the latest comments below it. A
 * posted comment is reported to the page through the CommentCreateListener, which reloads the
 * comments.
 */
public class CommentHolder extends RecyclerView.ViewHolder implements CommentUpdateListener {

    private TextView sectionTitleTV;
    private EditText etComment;
    private ImageView btnSend;
    private RecyclerView mRecyclerView;
    private ArrayList<Comment> mCommentList = new ArrayList<>();
    public CommentsHolderAdapter mCommentAdapter;

    /**
     * These three are set only in the constructor, so every comment this holder posts goes to the
     * content it was created for.
     */
    private String contentId;
    private String contentTitle;
    private String origin;
    /**
     * Receives each posted comment and every update that is not an edit or a delete. It is called
     * without a null check, so it must not be null.
     */
    private CommentCreateListener mCommentCreateListener;

    private CommentHolder(Context context, View itemView, String contentId, String contentTitle, String origin, CommentCreateListener listener) {
        super(itemView);
        this.contentId = contentId;
        this.contentTitle = contentTitle;
        this.origin = origin;
        this.mCommentCreateListener = listener;

        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        etComment = itemView.findViewById(R.id.et_write_message);
        btnSend = itemView.findViewById(R.id.btn_send);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        sectionTitleTV.setText("Comments");

        // The origin is the page's simple name, which the comments adapter uses to cap the rows.
        mCommentAdapter = new CommentsHolderAdapter(context, mCommentList, origin, this);
        // The comments are stacked vertically under the input box.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mCommentAdapter);

        // The send button shows only while the trimmed text is non-empty.
        btnSend.setVisibility(View.GONE);
        // Only afterTextChanged acts. It reads the whole box again on every change rather than
        // using the edited range.
        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming makes whitespace-only input count as empty, so typing "   " keeps the
                // button hidden.
                if (!TextUtils.isEmpty(etComment.getText().toString().trim())) {
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnSend.setVisibility(View.GONE);
                }
            }
        });

        // Login is checked at tap time. A logged-out user is sent to sign-in and the typed text
        // stays in the box.
        btnSend.setOnClickListener(view -> {
            if (PreferenceManager.isUserLoggedIn()) {
                postComment(context);
            } else {
                IntentHelper.openSignInScreen(context);
            }
        });
    }

    /**
     * The row layout is inflated against the parent without being attached to it; the RecyclerView
     * attaches it.
     */
    public static CommentHolder create(Context context, ViewGroup parent, String contentId, String contentTitle, String origin, CommentCreateListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_row_comment, parent, false);
        return new CommentHolder(context, view, contentId, contentTitle, origin, listener);
    }

    /**
     * Sends the comment with the same parameters as the comments screen. The unique id is the
     * content title followed by the content id.
     */
    private void postComment(Context context) {
        // Same trimmed-empty test as the watcher. When it fails, a toast is shown and no request
        // is made.
        if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
            ToastHelper.showShort(context, "Please enter your comment");
            return;
        }
        // For example, the title "Song" and the id "42" give "Song42", which is URL-encoded below.
        String uniqueId = contentTitle + contentId;
        String comment;
        try {
            // The untrimmed box text is sent, so leading and trailing spaces go to the server as
            // typed.
            comment = URLEncoder.encode(etComment.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            comment = etComment.getText().toString();
        }
        // Every value below is added with putParam and sent with the GET request to the comments
        // endpoint.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
        request.putParam("svc", "comment");
        request.putParam("postid", contentId);
        request.putParam("txt", comment);
        try {
            request.putParam("programUniqueId", URLEncoder.encode(uniqueId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            request.putParam("programUniqueId", uniqueId);
        }
        request.putParam("source", origin);
        // The same parentid and platform values are copied into the local Comment below, so the
        // two places must stay in step.
        request.putParam("parentid", "P");
        request.putParam("platform", "2");
        request.putParam("deviceid", Helper.getDeviceMac());
        // The user fields are read from PreferenceManager at send time, so they reflect the
        // profile as it is when send is tapped.
        request.putParam("userid", PreferenceManager.getRalrorixGuid());
        request.putParam("userimg", PreferenceManager.getProfileImage());
        request.putParam("username", PreferenceManager.getUserName());
        request.putParam("cc", PreferenceManager.getCountryCode());
        request.putParam("region", PreferenceManager.getRegionName());
        request.putParam("city", PreferenceManager.getCityName());
        request.putParam("ip", MyMethod.getIPAddress(true));
        request.putParam("token", "");
        request.putParam("serviceId", context.getResources().getString(R.string.comment_service_id));

        // Nothing happens when "success" is false: no toast is shown, the text stays in the box
        // and the listener is not called.
        request.listener(response -> {
            try {
                if (response.getBoolean("success")) {
                    // commentId stays "" when "data" has no "commentid", and that value becomes
                    // both the post id and the id of the local comment. A response without "data"
                    // makes getJSONObject throw; the exception is logged below, and the box is not
                    // cleared.
                    String commentId = "";
                    JSONObject data = response.getJSONObject("data");
                    if (data.has("commentid"))
                        commentId = data.optString("commentid");
                    Comment commentData = new Comment();
                    commentData.setUsername(PreferenceManager.getUserName());
                    commentData.setUserimg(PreferenceManager.getProfileImage());
                    // Read before the box is cleared below.
                    commentData.setComments(etComment.getText().toString());
                    commentData.setPostid(commentId);
                    commentData.setId(commentId);
                    commentData.setParentid("P");
                    commentData.setPlatform("2");
                    commentData.setCountry(PreferenceManager.getCountryCode());
                    commentData.setRegion(PreferenceManager.getRegionName());
                    commentData.setIp(MyMethod.getIPAddress(true));
                    commentData.setCity(PreferenceManager.getCityName());
                    commentData.setDeviceid(Helper.getDeviceMac());

                    // Clearing the box fires the text watcher, which hides the send button again.
                    etComment.getText().clear();
                    // Hides the soft keyboard from the input box's window after a successful post.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);

                    // The listener is called last, after the box is cleared and the keyboard is
                    // hidden.
                    mCommentCreateListener.onCommentCreate(contentId, commentData);
                }
            } catch (Exception e) {
                // A JSON or other exception here is only written to the exception file; the
                // listener is not called.
                Logger.writeExceptionFile(e);
            }
        });
        // Network failures go to VolleyErrorHandler together with the request that failed.
        request.errorListener(error -> VolleyErrorHandler.handle(context, request, error, true));
        // The request is queued under the tag "API_CREATE_COMMENT".
        RequestManager.getInstance().addToRequestQueue(request, "API_CREATE_COMMENT");
    }

    /**
     * Edits and deletes are already applied to the adapter's list, so only a redraw is needed. Any
     * other change asks the page to reload its comments.
     */
    @Override
    public void onCommentUpdate(String action, Comment comment) {
        // The action is matched by substring, so a name such as "comment_delete" counts as a
        // delete. Any other action passes the comment to the page's listener.
        if (action.contains("delete") || action.contains("edit")) {
            mCommentAdapter.notifyDataSetChanged();
        } else {
            mCommentCreateListener.onCommentCreate(contentId, comment);
        }
    }
}
