/*
 * Shows the comments of one post, identified by the id, title and from intent extras, and lets the
 * user add new ones through the comment service. getCommentDetailsList fetches the list and total
 * count, and the send button posts a comment, then puts a local copy at the top of the list
 * without reloading. commentsTotalCount is shared by loading, posting and the adapter's update
 * callback, and each one rewrites the header title from it. The comment box grows when the input
 * gains focus or the keyboard appears and shrinks when it is hidden. onCreate must bind views
 * before building the adapter and before the list request, whose handler writes into mCommentList
 * and the adapter.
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.CommentsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.interfaces.CommentUpdateListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity implements CommentUpdateListener {

    private static final String TAG = CommentsActivity.class.getSimpleName();

    View rootView;
    ImageView sendBtn;
    private ConstraintLayout commentBox;
    private ImageView btnClose;
    private Context mContext = this;
    EditText edComments;
    /**
     * Starts null and is created in prepareObject; a successful list load replaces it with the
     * parsed list and hands that to the adapter.
     */
    private ArrayList<Comment> mCommentList;
    RecyclerView mRecyclerView;
    public CommentsAdapter mCommentAdapter;
    TextView tvTitle, textView;
    /**
     * Comes from the launch intent and is sent as postid with both the list and the post request.
     */
    private String postId;
    /**
     * Joined in front of the post id to form programUniqueId when posting.
     */
    private String commentTitle;
    private TextView emptyDesc;
    /**
     * The empty default is overwritten in onCreate, where getStringExtra returns null if the from
     * extra is absent.
     */
    private String source="";
    /**
     * Seeded from totalComments on each load and then moved by one per local post or delete, until
     * the next load resets it.
     */
    private int commentsTotalCount=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        if(getIntent()!=null){
            postId = getIntent().getStringExtra("id");
            commentTitle = getIntent().getStringExtra("title");
            source = getIntent().getStringExtra("from");
        }
        // Order matters: prepareObject needs mRecyclerView from initObject, keyboardListener needs
        // commentBox, and the list request needs the adapter and mCommentList from prepareObject.
        initObject();
        prepareObject();
        keyboardListener();
        getCommentDetailsList();
    }


    private void prepareObject() {

        mCommentList = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The activity passes itself as the CommentUpdateListener, so adapter actions come back
        // through onCommentUpdate.
        mCommentAdapter = new CommentsAdapter(mContext, mCommentList, CommentsActivity.class.getSimpleName(),this);
        mRecyclerView.setAdapter(mCommentAdapter);
    }

    private void initObject() {
        rootView = findViewById(R.id.rootView);
        sendBtn = (ImageView) findViewById(R.id.btn_send);
        commentBox = (ConstraintLayout) findViewById(R.id.comment_lay);
        btnClose = (ImageView) findViewById(R.id.btn_close);
        emptyDesc = (TextView) findViewById(R.id.empty_desc);

        edComments = (EditText) findViewById(R.id.et_write_message);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.comment_recycler_view);

        btnClose.setOnClickListener(o -> finish());

        edComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send icon is shown only while the field holds non-whitespace text, so text
                // of only spaces hides it.
                if (!TextUtils.isEmpty(edComments.getText().toString().trim())) {
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    sendBtn.setVisibility(View.GONE);
                }
            }
        });


        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked again on click, since trimmed-empty text gets a toast rather than a
                // request.
                if (!TextUtils.isEmpty(edComments.getText().toString().trim())) {
                    // programUniqueId is the title followed by the post id, e.g. title Morning and
                    // id 42 give Morning42 before URL encoding.
                    String id = commentTitle+postId;
                    String comment ;
                    try {
                       // The text is URL encoded here and sent as txt, while the local copy added
                       // after success stores the raw field text.
                       comment=URLEncoder.encode(edComments.getText().toString(),"UTF-8");


                    } catch (UnsupportedEncodingException e) {
                        comment=edComments.getText().toString();
                    }
                    // Uses the same endpoint as the list request; the svc parameter selects
                    // posting rather than fetching.
                    VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);

                    request.putParam("svc", "comment");
                    request.putParam("postid", postId);
                    request.putParam("txt", comment);
                    try {
                        request.putParam("programUniqueId", URLEncoder.encode(id,"UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        request.putParam("programUniqueId", id);
                    }
                    request.putParam("source", source);
                    // The same P value is used for parentid when loading the list and on the local
                    // copy made after success.
                    request.putParam("parentid", "P");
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

                    request.listener(response -> {
                        try {
                            // A false success shows the server's msg when present, otherwise a
                            // fixed message.
                            boolean isSuccess = response.getBoolean("success");
                            if (isSuccess) {
                                // Holds the new comment's server id, used as both postid and id
                                // of the local entry, while the postId field keeps the post id.
                                String commentId = "";
                                JSONObject data = response.getJSONObject("data");
                                // Without a commentid in the response the local copy keeps an
                                // empty id.
                                if (data.has("commentid"))
                                    commentId = data.optString("commentid");
                                emptyDesc.setVisibility(View.GONE);
                                Comment commentData = new Comment();
                                commentData.setUsername(PreferenceManager.getUserName());
                                commentData.setUserimg(PreferenceManager.getProfileImage());
                                // Read before the field is cleared below; clearing first would
                                // store an empty comment.
                                commentData.setComments(edComments.getText().toString());
                                commentData.setPostid(commentId);
                                commentData.setId(commentId);
                                commentData.setParentid("P");
                                commentData.setPlatform("2");
                                commentData.setCountry(PreferenceManager.getCountryCode());
                                commentData.setRegion(PreferenceManager.getRegionName());
                                commentData.setIp(MyMethod.getIPAddress(true));
                                commentData.setCity(PreferenceManager.getCityName());
                                commentData.setDeviceid(Helper.getDeviceMac());
                                // Index 0 puts the new comment first without reloading the list.
                                mCommentList.add(0, commentData);

                                mCommentAdapter.notifyDataSetChanged();

                                // Clearing fires the text watcher, which hides the send icon until
                                // new text is typed.
                                edComments.getText().clear();
                                hideKeyboard(CommentsActivity.this);

                                // Incremented locally instead of reloading; e.g. a post that had 0
                                // comments now shows 1 comment.
                                commentsTotalCount++;

                                if (commentsTotalCount == 0) {
                                    tvTitle.setText("Comments");
                                } else if (commentsTotalCount == 1) {
                                    tvTitle.setText(commentsTotalCount + " comment ");
                                } else if (commentsTotalCount > 1) {
                                    tvTitle.setText(commentsTotalCount + " comments ");
                                }

                            } else {
                                ToastHelper.showShort(mContext, response.optString("msg", "Could not post your comment"));
                            }
                        } catch (Exception e) {
                            Logger.writeExceptionFile(e);
                            ToastHelper.showShort(mContext, "Could not post your comment");
                        }
                    });

                    request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));

                    RequestManager.getInstance().addToRequestQueue(request, "API_CREATE_COMMENT");
                } else {
                    ToastHelper.showShort(mContext, "Please enter your comment");
                }
            }
        });
    }

    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Collapses the comment box together with the keyboard.
        setCommentParams(false);
    }

    /**
     * Only the height differs: expanded uses the icon_xxl dimension and collapsed uses icon_small,
     * while width stays MATCH_PARENT. Focus changes, the layout listener and hideKeyboard all call
     * this, so the last caller decides the size.
     */
    private void setCommentParams(boolean expand) {
        if (expand) {
            ConstraintLayout.LayoutParams commentParams = (ConstraintLayout.LayoutParams) commentBox.getLayoutParams();
            commentParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            commentParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.icon_xxl);
            commentBox.setLayoutParams(commentParams);
        }else {
            ConstraintLayout .LayoutParams commentParams = (ConstraintLayout .LayoutParams) commentBox.getLayoutParams();
            commentParams.width = ConstraintLayout .LayoutParams.MATCH_PARENT;
            commentParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.icon_small);
            commentBox.setLayoutParams(commentParams);
        }
    }


    private void getCommentDetailsList() {
        VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
        request.putParam("svc", "getComments");
        request.putParam("postid", postId);
        request.putParam("userid", PreferenceManager.getRalrorixGuid());
        request.putParam("parentid", "P");
        request.putParam("serviceId", mContext.getResources().getString(R.string.comment_service_id));
        // rnd takes the current time, so each list request differs from the previous one.
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        request.listener(response -> {
            try {
                mCommentList.clear();
                // A missing data object throws into the catch, which shows the empty message.
                JSONObject data = response.getJSONObject("data");
                commentsTotalCount = data.optInt("totalComments", 0);
                // 0 shows Comments, 1 shows 1 comment and larger counts show e.g. 5 comments; the
                // same three branches run after posting and deleting.
                if (commentsTotalCount == 0) {
                    tvTitle.setText("Comments");
                } else if (commentsTotalCount == 1) {
                    tvTitle.setText(commentsTotalCount + " comment ");
                } else if (commentsTotalCount > 1) {
                    tvTitle.setText(commentsTotalCount + " comments ");
                }

                // Both a missing comments key and an empty array show the empty message.
                if (data.has("comments")) {
                    JSONArray comments = data.getJSONArray("comments");
                    if (comments.length() > 0 ) {
                        emptyDesc.setVisibility(View.GONE);

                        String json = comments.toString();
                        Gson gson = new Gson();
                        // Gson builds a new list, so mCommentList is replaced rather than filled,
                        // and setData gives the adapter the new reference; later inserts from
                        // posting go into this list.
                        mCommentList =
                                gson.fromJson(json, new TypeToken<ArrayList<Comment>>() {
                                }.getType());
                        mCommentAdapter.setData(mCommentList);
                        mCommentAdapter.notifyDataSetChanged();


                    }else {
                        emptyDesc.setVisibility(View.VISIBLE);
                    }
                }else {
                    emptyDesc.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                emptyDesc.setVisibility(View.VISIBLE);
                Logger.writeExceptionFile(ex);
            }
        });
        // A network error also shows the empty message before the shared error handler runs.
        request.errorListener((VolleyError error) -> {
            emptyDesc.setVisibility(View.VISIBLE);
            VolleyErrorHandler.handle(mContext, request, error, true);
        });

        RequestManager.getInstance().addToRequestQueue(request, "API_COMMENTS_LIST");

    }

    @Override
    public void onCommentUpdate(String action, Comment comment) {
        // delete is tested first, so an action containing both words counts as a delete; any
        // action with neither word reloads the whole list from the server.
        if (action.contains("delete")) {
            // Only the count is adjusted here, e.g. 2 comments minus one gives 1 comment; the list
            // itself is not touched, the adapter is just refreshed.
            commentsTotalCount--;
            if (commentsTotalCount == 0) {
                tvTitle.setText("Comments");
            } else if (commentsTotalCount == 1) {
                tvTitle.setText(commentsTotalCount + " comment ");
            } else if (commentsTotalCount > 1) {
                tvTitle.setText(commentsTotalCount + " comments ");
            }
           mCommentAdapter.notifyDataSetChanged();
        } else if (action.contains("edit")) {
            mCommentAdapter.notifyDataSetChanged();
        }else{
            getCommentDetailsList();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 reloads the list on RESULT_OK; other results are only logged.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.d(TAG, "onActivityResult RESULT_OK");
                getCommentDetailsList();
            } else {
                Logger.d(TAG, "onActivityResult RESULT_CANCEL");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setOnFocusChangeListener keeps one listener, so setting it on each resume replaces the
        // old one rather than adding another.
        edComments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) edComments.requestFocus();

                // Gaining focus expands the box and losing it collapses it.
                setCommentParams(hasFocus);
            }
        });

    }

    private void keyboardListener() {
        // Fires on every layout pass of the tree, so the box size follows the keyboard even
        // without a focus change.
        commentBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //the keyboard is treated as open when the visible frame is clearly smaller than the root view
                Rect rect = new Rect();
                commentBox.getWindowVisibleDisplayFrame(rect);
                // E.g. a root of 1920 pixels and a visible frame of 1080 give 840, above 100, so
                // the box expands; with no keyboard the difference stays small and the box
                // collapses.
                final int heightDiff = commentBox.getRootView().getHeight() - (rect.bottom - rect.top);
                if (heightDiff > 100) {
                    setCommentParams(true);
                } else {
                    setCommentParams(false);
                }
            }
        });

    }
}
