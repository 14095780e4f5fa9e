/*
 * Shows a talk program's episodes in a list that loads more as it scrolls. The intent supplies the
 * program id and a provisional title. A shimmer placeholder covers the list while the first page
 * is requested from offset 0, 20 items at a time. Each response is parsed into mProgram: the first
 * page replaces the list, updates the title and starts a user action, while later pages are
 * appended. After every response a load-more listener is re-registered, and after a one-second
 * delay it requests the next page if more remain. onStop ends the user action and onDestroy drops
 * pending delayed work.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.EpisodeAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class TalkProgramActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recycleViewPrograms;
    private ArrayList<Episode> mEpisodeList;
    private EpisodeAdapter mEpisodeAdapter;
    private String programId, programTitle, programImage, contentOrigin;
    private Program mProgram = new Program();
    private SkeletonScreen skeletonScreen;
    private Handler loadMoreHandler;
    /**
     * Page size sent as "size" in every request.
     */
    private int episodeSize = 20;
    /**
     * episodeCurrentCount is the offset of the last page requested. episodeTotalCount is the total
     * reported by the first page.
     */
    private int episodeCurrentCount, episodeTotalCount;
    /**
     * Index of the last item before a page is appended. loadMoreProgramData uses it to compute the
     * inserted range.
     */
    private int savedListPosition = 0;
    private ImageView btnClose;
    private TextView tvProgramTitle;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_talk_program;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            programId = getIntent().getStringExtra("id");
            programTitle = getIntent().getStringExtra("title");
            programImage = getIntent().getStringExtra("image");
            contentOrigin = getIntent().getStringExtra("content_origin");
        }
        initObjects();
        prepareObjects();
        InterstitialAdHelper.showAdIfNecessary();
    }


    private void initObjects() {
        loadMoreHandler = new Handler();
        btnClose = (ImageView) findViewById(R.id.btn_close);
        tvProgramTitle = (TextView) findViewById(R.id.tv_title);
        recycleViewPrograms = (RecyclerView) findViewById(R.id.recycler_view);
        attachLoadMore();
    }

    private void attachLoadMore() {
        // At the end of the list, non-premium users get bottom padding so the player/ad sheet does not cover the last item
        recycleViewPrograms.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) false means the list is at its bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!PreferenceManager.getPremiumState()){
                        recyclerView.setPadding(0,0,0,(int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                    }
                }
            }
        });
    }

    private void prepareObjects() {
        btnClose.setOnClickListener(this);
        mEpisodeList = new ArrayList<>();
        recycleViewPrograms.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mEpisodeAdapter = new EpisodeAdapter(mContext, mEpisodeList, 2, recycleViewPrograms, false, TalkProgramActivity.class.getSimpleName());
        recycleViewPrograms.setAdapter(mEpisodeAdapter);

        // Ten shimmering rows stand in for the adapter until loadProgramData hides them.
        skeletonScreen = Skeleton.bind(recycleViewPrograms)
                .adapter(mEpisodeAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();

        // Shows the intent's title at once, before the server's decoded name replaces it.
        updateProgramHeader(programTitle, programImage);
        getProgramDetails(false);

    }

    private void getProgramDetails(boolean isFireMoreData) {

        VolleyRequest volleyRequest = new VolleyRequest(ApiHelper.getTalkProgramDetails(), JSONObject.class, true);
        volleyRequest.putParam("pid", programId);
        volleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());

        if (isFireMoreData) {
            // Later pages start at the advanced offset, for example "20" for the second page.
            volleyRequest.putParam("from", "" + episodeCurrentCount);
        } else {
            volleyRequest.putParam("from", "0");
        }
        volleyRequest.putParam("size", "" + episodeSize);
        volleyRequest.listener((Response.Listener<JSONObject>) object -> {
            try {
                Gson gson = new GsonBuilder().create();
                // If "programs" is missing, String.valueOf gives "null" and Gson returns null.
                // loadProgramData then skips filling the list.
                mProgram = gson.fromJson(String.valueOf(object.optJSONObject("programs")), new TypeToken<Program>() {
                }.getType());
                if (isFireMoreData) {
                    loadMoreProgramData();
                } else {
                    loadProgramData();
                }
                mEpisodeAdapter.setLoaded();
                // The listener is registered again after each response, so paging continues page
                // by page.
                setLoadMore();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        });
        volleyRequest.errorListener((volleyError) -> VolleyErrorHandler.handle(mContext, volleyRequest, volleyError, true));
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_TALK_PROGRAM_DETAILS");
    }

    private void updateProgramHeader(String title, String image) {
        tvProgramTitle.setText(title);
        // Stored so getAction uses the latest title, both when starting and when ending the
        // action.
        programTitle = title;
    }

    public Action getAction() {
        // Builds a view action from the program title and its web URL. The same call is used to
        // start and end the action.
        return Actions.newView(programTitle, LinkHelper.getProgramWebURL(mProgram));
    }

    private void loadMoreProgramData() {
        mEpisodeList.addAll(mProgram.getEpisodeData());
        // With 20 items, savedListPosition is 19. After 20 more are added the size is 40, so 20
        // items are announced starting at index 20.
        mEpisodeAdapter.notifyItemRangeInserted(savedListPosition + 1, mEpisodeList.size() - savedListPosition - 1);
    }

    private void loadProgramData() {
        // The list is cleared before the null check, so a null program leaves it empty.
        mEpisodeList.clear();
        if (mProgram != null) {
            EventHelper.pageViewed(LinkHelper.getProgramWebURL(mProgram));
            updateProgramHeader(mProgram.getProgramNameDecoded(), mProgram.getProgramThumb150());
            // Starts a user action that onStop ends.
            FirebaseUserActions.getInstance().start(getAction());
            episodeTotalCount = mProgram.getTotalEpisodes();
            skeletonScreen.hide();
            mEpisodeList.addAll(mProgram.getEpisodeData());
            mEpisodeAdapter.setData(mEpisodeList);
        }
    }

    @Override
    protected void onDestroy() {
        if (loadMoreHandler != null) {
            // Removes pending delayed load-more runnables, so no request is sent after the screen
            // is destroyed.
            loadMoreHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close) {
            onBackPressed();
        }
    }

    private void setLoadMore() {
        mEpisodeAdapter.setOnLoadMoreListener(() -> loadMoreHandler.postDelayed(() -> {
            // Fetches another page only while more remain past the next offset. With total 45,
            // pages start at 0, 20 and 40, then 45 > 60 fails and paging stops. With total 20, 20
            // > 20 fails, so no second request is made.
            if (episodeTotalCount > episodeCurrentCount + episodeSize) {
                episodeCurrentCount = episodeCurrentCount + episodeSize;
                savedListPosition = mEpisodeList.size() - 1;
                getProgramDetails(true);
            }
        }, 1000));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProgram != null) {
            // Ends the action only when a program was parsed, matching the start in
            // loadProgramData.
            FirebaseUserActions.getInstance().end(getAction());
        }
    }
}
