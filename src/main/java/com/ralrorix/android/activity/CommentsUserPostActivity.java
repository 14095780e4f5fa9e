/*
 * Lists the users tied to one comment's likes. onCreate reads the comment ID from the "id" extra,
 * binds the close button and title, and makes one getUsersPost request. The response's "data.user"
 * array is parsed into FriendProfile entries, which set the title count and a new adapter on the
 * RecyclerView. An empty or missing array leaves the title and the list view as they were.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.CommentsUserPostAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsUserPostActivity extends BaseActivity {
    private CommentsUserPostAdapter mCommentUserPostAdapter;
    /**
     * Cleared at the start of each response and refilled in place with addAll, so the adapter
     * built afterwards wraps this same list.
     */
    private ArrayList<FriendProfile> commentUserPostList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ImageView btnClose;
    private TextView tvTitle;
    private SkeletonScreen skeletonScreen;
    /**
     * Read from the "id" extra, which CommentsReplyActivity fills with the shown comment's ID; it
     * is sent as the "commentid" parameter.
     */
    private String commentId;

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_friends_track;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            commentId = getIntent().getStringExtra("id");
        }
        initObject();
        getUserPostList();
    }

    private void initObject() {
        mRecyclerView = findViewById(R.id.mRecyclerView_friends_track);
        btnClose = findViewById(R.id.btn_close);
        tvTitle = findViewById(R.id.tv_title);
        btnClose.setOnClickListener(view -> finish());
    }

    private void getUserPostList() {
        VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
        {
            request.putParam("svc", "getUsersPost");
            request.putParam("commentid", commentId);
            // "rnd" carries the current time, so each request's query differs.
            request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        }
        request.listener(response -> {
            try {
                commentUserPostList.clear();
                JSONObject jsonData = response.getJSONObject("data");
                if (jsonData.has("user")) {
                    JSONArray jsonArray = jsonData.getJSONArray("user");
                    if (jsonArray.length() > 0) {
                        Gson gson = new GsonBuilder().create();
                        commentUserPostList.addAll(gson.fromJson(String.valueOf(jsonArray), new TypeToken<ArrayList<FriendProfile>>() {
                        }.getType()));
                        // The title's wording follows the count; for example, 1 gives "1 Like" and
                        // 3 gives "3 Likes".
                        if (commentUserPostList.size() > 0) {
                            if (commentUserPostList.size() > 1) {
                                tvTitle.setText(commentUserPostList.size() + " Likes");
                            } else {
                                tvTitle.setText(commentUserPostList.size() + " Like");
                            }
                        }
                        // A new adapter and layout manager are set on each non-empty response
                        // rather than reusing an earlier adapter.
                        mCommentUserPostAdapter = new CommentsUserPostAdapter(mContext, commentUserPostList);
                        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                        mRecyclerView.setAdapter(mCommentUserPostAdapter);
                        mCommentUserPostAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                // Any JSON or parse error is only logged.
                Logger.writeExceptionFile(e);
            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        // Add the request to the RequestQueue.
        RequestManager.getInstance().addToRequestQueue(request, "API_COMMENT_USER_POST_LIST");
    }
}
