/*
 * Shows one comment with its vote state, avatar and a list of replies, and lets the user post a
 * reply, vote, or open the comment's menu. onCreate reads the comment and parent ID from the
 * launching Intent. initObject then binds views and listeners, prepareObject attaches an adapter
 * over mCommentList, and keyboardListener resizes the input box when the soft keyboard opens.
 * Replies are fetched in onResume and again for any unrecognised update type from the adapter, and
 * each fetch replaces mCommentList with the parsed list. A posted reply is inserted at index 0 of
 * mCommentList without a refetch, and menu actions close the screen, returning "edit" or "delete"
 * as a result when it was not opened from a reply.
 */
package com.ralrorix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.CommentsReplyAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.interfaces.CommentUpdateListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Activity contains writing the comments activity
 */

public class CommentsReplyActivity extends AppCompatActivity implements CommentUpdateListener {
    private static final String TAG = CommentsReplyActivity.class.getSimpleName();
    EditText edComments;
    ImageView sendBtn;
    View rootView;
    public CommentsReplyAdapter mCommentReplyAdapter;
    private TextView tvUserName;
    private ImageView ivUserImg;
    private ImageView ivUserImgTxt;
    private ImageView ivLike;
    private ImageView ivDislike;
    private TextView tvUserComment;
    private TextView tvLikedUsers;
    /**
     * The comment this screen shows; initObject reads from it right away, so the launching Intent
     * must carry a "comments" extra.
     */
    private Comment mComment;
    /**
     * Starts empty in prepareObject; replies arrive when onResume calls getCommentReplyList.
     */
    private ArrayList<Comment> mCommentList;
    private ImageView btnClose;
    private TextView tvTitle;
    private ImageView ivMoreMenu;
    /**
     * Parent ID from the Intent. The value "P" (any case) makes a new reply's parent the shown
     * comment's own ID; any other value is sent as the parent unchanged.
     */
    private String mParentCommentID;
    private Context mContext = this;
    private RecyclerView mRecyclerView;
    private ConstraintLayout commentBox;
    private TextView tvLikeCount;
    private TextView tvAllReply;
    /**
     * Set from the "is_repy" extra; when true, a successful menu action finishes without setting a
     * result.
     */
    private boolean fromReply = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_sheet_reply_comment);
        Logger.d(TAG, "onCreate");
        // The order below matters: initObject assigns mRecyclerView and commentBox, which
        // prepareObject and keyboardListener then use.
        if (getIntent() != null) {
            mParentCommentID = getIntent().getStringExtra("parent_id");
            mComment = getIntent().getParcelableExtra("comments");
            fromReply = getIntent().getBooleanExtra("is_repy", false);
        }
        initObject();
        prepareObject();
        keyboardListener();
    }

    private void prepareObject() {
        mCommentList = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mCommentReplyAdapter = new CommentsReplyAdapter(mContext, mParentCommentID, mCommentList, this);
        mRecyclerView.setAdapter(mCommentReplyAdapter);
    }

    private void initObject() {
        rootView = findViewById(R.id.rootView);
        sendBtn = findViewById(R.id.btn_send);
        ivUserImg = findViewById(R.id.iv_user_img);
        ivUserImgTxt = findViewById(R.id.iv_user_img_txt);
        ivLike = findViewById(R.id.iv_like);
        ivDislike = findViewById(R.id.iv_dislike);
        ivMoreMenu = findViewById(R.id.iv_more_menu);
        tvLikedUsers = findViewById(R.id.tv_liked_users);
        tvLikeCount = findViewById(R.id.tv_like_count);
        tvAllReply = findViewById(R.id.tv_all_reply_bar);
        tvUserName = findViewById(R.id.tv_display_name);
        tvUserComment = findViewById(R.id.tv_user_comment);
        btnClose = findViewById(R.id.btn_close);
        edComments = findViewById(R.id.comment_text);
        commentBox = findViewById(R.id.comment_lay);
        tvTitle = findViewById(R.id.tv_title);
        mRecyclerView = findViewById(R.id.dedicate_share_items_rv);
        btnClose.setOnClickListener(view -> finish());
        // Focus also resizes the box on its own: gaining focus expands it and losing focus
        // collapses it, apart from the keyboard listener.
        edComments.setOnFocusChangeListener((view, hasFocus) -> {
            setCommentParams(hasFocus);
        });
        edComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The send button is shown only while the trimmed text is non-empty, so
                // whitespace-only input keeps it hidden.
                if (!TextUtils.isEmpty(edComments.getText().toString().trim())) {
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    sendBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The like labels show only for a positive upvote count; for example, 3 gives "3 Likes "
        // and "3".
        if (mComment.getUpvote() > 0) {
            tvLikedUsers.setText(mComment.getUpvote() + " Likes ");
            tvLikeCount.setText("" + mComment.getUpvote());
            tvLikedUsers.setVisibility(View.VISIBLE);
            tvLikeCount.setVisibility(View.VISIBLE);
        } else {
            tvLikedUsers.setVisibility(View.GONE);
            tvLikeCount.setVisibility(View.GONE);
        }
        tvUserName.setText(mComment.getUsername());
        // Comment text is sent URL-encoded by the send button, so it is decoded for display; the
        // fallback runs only if UTF-8 is reported unsupported.
        try {
            tvUserComment.setText(URLDecoder.decode(mComment.getComments(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            tvUserComment.setText(Helper.specialCharactersReplacer(mComment.getComments()));
            e.printStackTrace();
        }
        // With no image URL, the text avatar is shown instead, built from the uppercased first
        // letter of the trimmed username, or "R" when the username is blank.
        if (!TextUtils.isEmpty(mComment.getUserimg())) {
            ivUserImg.setVisibility(View.VISIBLE);
            ivUserImgTxt.setVisibility(View.INVISIBLE);
            GlideApp.with(mContext).load(mComment.getUserimg())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(ivUserImg);
        } else {
            ivUserImg.setVisibility(View.INVISIBLE);
            ivUserImgTxt.setVisibility(View.VISIBLE);
            String username = mComment.getUsername().trim();
            if (!TextUtils.isEmpty(username)) {
                ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends(username.substring(0, 1).toUpperCase(), 30));
            } else {
                ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends("R", 30));
            }
        }
        tvLikedUsers.setOnClickListener(view -> {
            Bundle b = new Bundle();
            b.putString("id", mComment.getId());
            Intent intent = new Intent(mContext, CommentsUserPostActivity.class);
            intent.putExtras(b);
            mContext.startActivity(intent);
        });
        // The vote string is tested for "1" before "0", so a value containing both shows the like
        // as active; any other value shows neither as active.
        if (mComment.getUserVote().contains("1")) {
            ivLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up_active));
            ivDislike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down));
        } else if (mComment.getUserVote().contains("0")) {
            ivLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up));
            ivDislike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down_active));
        } else {
            ivLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up));
            ivDislike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down));
        }
        ivMoreMenu.setOnClickListener(view -> {
            // The callback result decides how the screen closes. Opened from a reply, it simply
            // finishes. Otherwise "edit" and "delete" return RESULT_OK with a "reply" extra naming
            // the action, "report" finishes with no result, and any other successful message
            // leaves the screen open. Failures only show the message.
            Helper.commentsMoreOption(mContext, mComment, ivMoreMenu, ((success, message, comment) -> {
                if (success) {
                    if (fromReply) {
                        finish();
                    } else if (message.contains("edit")) {
                        Intent intent = new Intent();
                        intent.putExtra("reply", "edit");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (message.contains("delete")) {
                        Intent intent = new Intent();
                        intent.putExtra("reply", "delete");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (message.contains("report")) {
                        finish();
                    }
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            }));
        });
        ivLike.setOnClickListener(view -> {
            // On success the count shown is mComment.getUpvote() plus one, read when the callback
            // runs; for example, 4 shows 5. On failure only the like icon is reset.
            Helper.voteComment(mContext, "upvote", "", mComment, (success, message) -> {
                if (success) {
                    tvLikeCount.setVisibility(View.VISIBLE);
                    tvLikeCount.setText("" + (mComment.getUpvote() + 1));
                    ivLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up_active));
                    ivDislike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down));
                } else {
                    ivLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up));
                }
            });
        });
        ivDislike.setOnClickListener(view -> {
            // On success the upvote count is shown, but it is made INVISIBLE (keeping its space)
            // when the count is zero; on failure only the dislike icon is reset.
            Helper.voteComment(mContext, "downvote", "", mComment, (success, message) -> {
                if (success) {
                    if (mComment.getUpvote() > 0) {
                        tvLikeCount.setVisibility(View.VISIBLE);
                    } else {
                        tvLikeCount.setVisibility(View.INVISIBLE);
                    }
                    tvLikeCount.setText("" + (mComment.getUpvote()));
                    ivLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_up));
                    ivDislike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down_active));
                } else {
                    ivDislike.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumb_down));
                }
            });
        });
        sendBtn.setOnClickListener(view -> {
            // The emptiness check uses the trimmed text, but the untrimmed text is what gets
            // URL-encoded and sent.
            if (!TextUtils.isEmpty(edComments.getText().toString().trim())) {
                String encodeMessage;
                try {
                    encodeMessage = URLEncoder.encode(edComments.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    encodeMessage = edComments.getText().toString();
                    e.printStackTrace();
                }
                // All parameters, including the encoded text, go in a GET request to the comments
                // endpoint; "url" is URL-encoded too.
                VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
                {
                    request.putParam("svc", "comment");
                    request.putParam("postid", mComment.getPostid());
                    request.putParam("txt", encodeMessage);
                    request.putParam("platform", "2");
                    request.putParam("deviceid", Helper.getDeviceMac());
                    request.putParam("userid", PreferenceManager.getRalrorixGuid());
                    request.putParam("userimg", PreferenceManager.getProfileImage());
                    request.putParam("username", PreferenceManager.getUserName());
                    request.putParam("cc", PreferenceManager.getCountryCode());
                    request.putParam("region", PreferenceManager.getRegionName());
                    request.putParam("city", PreferenceManager.getCityName());
                    request.putParam("ip", MyMethod.getIPAddress(true));
                    request.putParam("token", "");
                    request.putParam("serviceId", mContext.getResources().getString(R.string.comment_service_id));
                    // This follows the same "P" rule as the local item built in the response: "P"
                    // replies under the shown comment, and any other ID is used as given.
                    if (mParentCommentID.equalsIgnoreCase("P")) {
                        request.putParam("parentid", mComment.getId());
                    } else {
                        request.putParam("parentid", mParentCommentID);
                    }
                    try {
                        request.putParam("url", URLEncoder.encode(mComment.getUrl(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        request.putParam("url", mComment.getUrl());
                        e.printStackTrace();
                    }
                }
                request.listener(response -> {
                    try {
                        // Only a response with success true updates the screen; a false flag
                        // leaves the text and list untouched, and parse errors are only logged.
                        if (response.getBoolean("success")) {
                            JSONObject jsonData = response.getJSONObject("data");
                            String commentId = "";
                            if (jsonData.has("commentid")) {
                                commentId = jsonData.optString("commentid");
                            }
                            // The local item copies the profile and location values sent in the
                            // request, so it can be shown at once. Its ID is the returned
                            // "commentid", or an empty string when the data has none.
                            Comment item = new Comment();
                            item.setUsername(PreferenceManager.getUserName());
                            item.setUserimg(PreferenceManager.getProfileImage());
                            // The text is read from the field again at this point, unencoded, and
                            // the field is cleared only afterwards.
                            item.setComments(edComments.getText().toString());
                            item.setPostid(mComment.getPostid());
                            item.setId(commentId);
                            if (mParentCommentID.equalsIgnoreCase("P")) {
                                item.setParentid(mComment.getId());
                            } else {
                                item.setParentid(mParentCommentID);
                            }
                            item.setPlatform("2");
                            item.setCountry(PreferenceManager.getCountryCode());
                            item.setRegion(PreferenceManager.getRegionName());
                            item.setIp(MyMethod.getIPAddress(true));
                            item.setCity(PreferenceManager.getCityName());
                            item.setDeviceid(Helper.getDeviceMac());
                            // The item goes to the top of whichever list mCommentList currently
                            // refers to, which after a fetch is the one handed to the adapter by
                            // setData.
                            mCommentList.add(0, item);
                            mCommentReplyAdapter.notifyDataSetChanged();
                            edComments.getText().clear();
                            hideKeyboard(CommentsReplyActivity.this);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                });
                request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                // Add the request to the RequestQueue.
                RequestManager.getInstance().addToRequestQueue(request, "API_REPLY_COMMENT");
            } else {
                ToastHelper.showShort(mContext, "please enter the text");
            }
        });
    }

    /**
     * Width stays MATCH_PARENT in both cases; only the height switches, to the icon_xxl dimension
     * when expanded and icon_small when collapsed.
     */
    private void setCommentParams(boolean expand) {
        if (expand) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                    commentBox.getLayoutParams();
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.icon_xxl);
            commentBox.setLayoutParams(layoutParams);
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                    commentBox.getLayoutParams();
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.icon_small);
            commentBox.setLayoutParams(layoutParams);
        }
    }

    private void getCommentReplyList() {
        // Requests the replies whose parent is the shown comment; "rnd" carries the current time,
        // so each call's query differs.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
        {
            request.putParam("svc", "getComments");
            request.putParam("postid", mComment.getPostid());
            request.putParam("userid", PreferenceManager.getRalrorixGuid());
            request.putParam("parentid", mComment.getId());
            request.putParam("serviceId", mContext.getResources().getString(R.string.comment_service_id));
            request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        }
        request.listener(response -> {
            try {
                // The list is cleared and the adapter notified before parsing, so a response that
                // fails to parse leaves an empty list.
                mCommentList.clear();
                mCommentReplyAdapter.notifyDataSetChanged();
                JSONObject jsonData = response.getJSONObject("data");
                // When the data has no "comments" key, the list stays cleared and the replies bar
                // keeps its current visibility.
                if (jsonData.has("comments")) {
                    JSONArray jsonArray = jsonData.getJSONArray("comments");
                    if (jsonArray.length() > 0) {
                        tvAllReply.setVisibility(View.VISIBLE);
                        Gson gson = new GsonBuilder().create();
                        // mCommentList is replaced by the parsed list rather than filled, and
                        // setData passes the new list to the adapter; later inserts and removals
                        // act on this list.
                        mCommentList = gson.fromJson(String.valueOf(jsonArray), new TypeToken<ArrayList<Comment>>() {
                        }.getType());
                        mCommentReplyAdapter.setData(mCommentList);
                        mCommentReplyAdapter.notifyDataSetChanged();
                    } else {
                        // An empty array hides the "all replies" bar; the list stays cleared.
                        tvAllReply.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                // A parse failure here, like a network error below, hides the "all replies" bar.
                tvAllReply.setVisibility(View.INVISIBLE);
                Logger.writeExceptionFile(e);
            }
        });
        request.errorListener(error -> {
            tvAllReply.setVisibility(View.INVISIBLE);
            Logger.d("CommentsMoreOption", "getCommentReplyList error");
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // Add the request to the RequestQueue.
        RequestManager.getInstance().addToRequestQueue(request, "API_COMMENT_REPLY_LIST");
    }

    @Override
    public void onCommentUpdate(String type, Comment comment) {
        // The update type is matched by substring in this order, so a type containing both
        // "delete" and "edit" is treated as delete. Any type matching none of the three refetches
        // the reply list.
        if (type.contains("delete")) {
            // List.remove drops the first entry equal to the given comment under its equals
            // method; nothing is removed if none matches.
            mCommentList.remove(comment);
            mCommentReplyAdapter.notifyDataSetChanged();
        } else if (type.contains("edit")) {
            // An edited comment is appended to the end of the list.
            mCommentList.add(comment);
            mCommentReplyAdapter.notifyDataSetChanged();
        } else if (type.contains("reply")) {
            edComments.setFocusableInTouchMode(true);
            edComments.setFocusable(true);
            edComments.requestFocus();
            // Replying fills the field with "@" and the username, replacing any text already
            // typed, and then asks for the keyboard.
            edComments.setText("@" + comment.getUsername());
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edComments, InputMethodManager.SHOW_IMPLICIT);
        } else {
            getCommentReplyList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate on first start and again on every return to the screen, so the
        // replies are refetched each time.
        getCommentReplyList();
    }

    private void keyboardListener() {
        // This runs on every layout pass, taking the height difference between the root view and
        // the visible window frame as the keyboard's height. For example, a 2000 px root with a
        // 1200 px visible frame gives 800, which is above 100, so the box expands; a 1950 px frame
        // gives 50, so it collapses.
        commentBox.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    Rect r = new Rect();
                    commentBox.getWindowVisibleDisplayFrame(r);
                    int screenHeight = commentBox.getRootView().getHeight();
                    int heightDiff = screenHeight - (r.bottom - r.top);
                    if (heightDiff > 100) {
                        setCommentParams(true);
                    } else {
                        setCommentParams(false);
                    }
                });
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a fresh View supplies the window token for the hide call.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The box is collapsed directly here as well, not left to the layout listener.
        setCommentParams(false);
    }
}
