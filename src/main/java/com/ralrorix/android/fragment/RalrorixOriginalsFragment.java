/*
 * Shows either a paged list of episodes or a single batch of programs, chosen by the type string
 * passed to newInstance. onViewCreated binds an EpisodeAdapter to the RecyclerView and calls
 * getData, and processResponse routes each response to the episode or program handler. For
 * episodes, each successful response registers a load-more callback that appends a null loading
 * row and requests the next 50 items from startVal. For programs, the parsed list with ad rows is
 * given to a new ProgramFollowAdapter that replaces the episode adapter. Delayed callbacks run on
 * a Handler created with the view and cleared in onDetach.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.EpisodeAdapter;
import com.ralrorix.android.adapter.ProgramFollowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class RalrorixOriginalsFragment extends Fragment {

    private Handler handler;
    View mRootView;
    String type;
    private Context mContext;
    private EpisodeAdapter adapter;
    ProgramFollowAdapter mProgramFollowAdapter;
    private RecyclerView recyclerView;
    /**
     * Defaults to "EPISODES" when no arguments are set; only "EPISODES" and "PROGRAMS" send a
     * request, and any other value leaves the list empty.
     */
    private String fragmentType = "EPISODES";
    ArrayList<Program> programList = new ArrayList<>();
    /**
     * Holds the episodes plus, while a page is being fetched, one trailing null entry used as the
     * loading row.
     */
    ArrayList<Episode> episodeList = new ArrayList<>();
    /**
     * Offset of the last requested episode page; it advances by size before each load-more
     * request.
     */
    private int startVal = 0;
    private int size = 50;

    public static RalrorixOriginalsFragment newInstance(String type) {

        RalrorixOriginalsFragment fragment = new RalrorixOriginalsFragment();
        Bundle bundle = new Bundle();
        // onCreate reads the type back from this bundle.
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentType = getArguments().getString("type");
        }


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState
    ) {
        // The view is inflated anew each time, so onViewCreated rebuilds the adapter and sends a
        // new request.
        mRootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        initObjects(view);
    }


    void initObjects(View view) {


        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipeRefreshLayout.setEnabled(false);
        recyclerView = view.findViewById(R.id.item_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false));
        // The EpisodeAdapter is set even in PROGRAMS mode, so the list stays empty until
        // handleProgramResponse swaps in its own adapter.
        adapter = new EpisodeAdapter(mContext,
                episodeList,
                3,
                recyclerView, false,
                RalrorixOriginalsFragment.class.getSimpleName());
        recyclerView.setAdapter(adapter);

        // The first request uses the current startVal, which is 0 on a fresh fragment.
        getData(false, startVal);
    }

    private void getData(boolean isLoadMore, int start) {
        switch (fragmentType) {
            case "EPISODES":
                VolleyRequest<JSONObject> allEpisodesReq = new VolleyRequest<>(Request.Method.GET, ApiHelper.getTalkShowAllEpisodes(), JSONObject.class, true);
                allEpisodesReq.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
                allEpisodesReq.putParam("user_id", PreferenceManager.getRalrorixGuid());
                allEpisodesReq.putParam("size", "50");
                // from is the offset: 0 for the first page, then 50, 100 and so on as
                // attachLoadMoreListener advances startVal.
                allEpisodesReq.putParam("from", "".concat(String.valueOf(start)));
                // The current time in milliseconds gives each request a distinct query.
                allEpisodesReq.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
                allEpisodesReq.listener(response -> processResponse(response, isLoadMore));
                allEpisodesReq.errorListener(error -> VolleyErrorHandler.handle(mContext, allEpisodesReq, error, true));
                RequestManager.getInstance().addToRequestQueue(allEpisodesReq, "API_TALK_SHOW_ALL_EPISODES");
                break;
            case "PROGRAMS":
                VolleyRequest<JSONObject> allProgramsReq = new VolleyRequest<>(Request.Method.GET, ApiHelper.getTalkShowAllPrograms(), JSONObject.class, true);
                allProgramsReq.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
                allProgramsReq.putParam("user_id", PreferenceManager.getRalrorixGuid());
                allProgramsReq.putParam("size", "50");
                // Programs are always requested from offset 0 with size 50, and isLoadMore is not
                // used when processing them, so only the first 50 are fetched.
                allProgramsReq.putParam("from", "0");
                allProgramsReq.putParam("v", "1");
                allProgramsReq.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
                allProgramsReq.listener(response -> processResponse(response, isLoadMore));
                allProgramsReq.errorListener(error -> VolleyErrorHandler.handle(mContext, allProgramsReq, error, true));
                RequestManager.getInstance().addToRequestQueue(allProgramsReq, "API_TALK_SHOW_ALL_PROGRAMS");
                break;
            default:
        }
    }

    /**
     * Dispatches on fragmentType again, so the handler that runs matches the request getData sent.
     */
    private void processResponse(JSONObject js, boolean isLoadMore) {
        switch (fragmentType) {
            case "EPISODES":
                handleEpisodeResponse(js, isLoadMore);
                break;
            case "PROGRAMS":
                handleProgramResponse(js);
                break;
            default:
        }
    }

    private void handleEpisodeResponse(JSONObject js, boolean isLoadMore) {
        if (js != null) {
            Type type = new TypeToken<ArrayList<Episode>>() {}.getType();
            try {
                if (isLoadMore) {
                    // Drop the loading placeholder added by the load-more listener
                    episodeList.remove(episodeList.size() - 1);
                    // This local list shadows the field; the new page is appended in place to
                    // this.episodeList.
                    ArrayList<Episode> episodeList = new GsonBuilder().create().fromJson(String.valueOf(js.getJSONArray(
                            "episode_data")), new TypeToken<ArrayList<Episode>>() {}.getType());
                    this.episodeList.addAll(episodeList);
                    adapter.notifyDataSetChanged();

                } else {
                    // The first page replaces the field with a new list and passes it to the
                    // adapter through setData.
                    this.episodeList = new GsonBuilder().create().fromJson(js.getJSONArray(
                            "episode_data").toString(), type);
                    adapter.setData(this.episodeList);
                }
                adapter.setLoaded();
                // The load-more callback is registered only after a successful response, so
                // scrolling before the first page arrives requests nothing; a parse failure skips
                // both setLoaded and this call.
                attachLoadMoreListener();

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        }
    }

    private void attachLoadMoreListener() {
        // After 500 ms a null row is appended and reported as inserted as the loading item, and
        // then the offset check decides whether to fetch.
        adapter.setOnLoadMoreListener(() -> handler.postDelayed(() -> {
            episodeList.add(null);
            adapter.notifyItemInserted(episodeList.size() - 1);
            // The size includes the new null row. Trace: 50 episodes with startVal 0 gives 51 > 0,
            // so startVal becomes 50 and the request uses from=50; 120 episodes with startVal 150
            // gives 121, which is not greater, so the null row is removed again and nothing is
            // requested.
            if (episodeList.size() > startVal) {
                startVal = startVal + size;
                getData(true, startVal);
            } else {
                episodeList.remove(episodeList.size() - 1);
                // After removal the size equals the removed row's former index: 121 rows shrink to
                // 120, and position 120 is reported as removed.
                adapter.notifyItemRemoved(episodeList.size());
            }
        }, 500));
    }

    private void handleProgramResponse(JSONObject js) {
        Type type = new TypeToken<ArrayList<Program>>() {}.getType();
        try {
            // If parsing fails, programList keeps its previous contents, which start out empty,
            // and the code below still runs and installs an adapter.
            programList = new GsonBuilder().create().fromJson(js.getJSONArray("program_exclusive").toString(), type);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        // Insert an ad placeholder every seven items
        for (int i = 0; i < programList.size(); i++) {
            // Same spacing as the playlist feed: each insert shifts the later items, so ad rows
            // sit at 0, 7, 14 with six programs between them.
            if (i % 7 == 0) {
                Program program = new Program();
                program.setType("AD_LARGE_DYNAMIC");
                programList.add(i, program);
            }
        }
        // Replaces the EpisodeAdapter set in initObjects with an adapter over the program list.
        mProgramFollowAdapter = new ProgramFollowAdapter(mContext, programList, recyclerView);
        mProgramFollowAdapter.setOrigin("RalrorixOriginal");
        recyclerView.setAdapter(mProgramFollowAdapter);

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the handler drops any queued load-more callback, so it cannot add a row or send
        // a request after detach.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
