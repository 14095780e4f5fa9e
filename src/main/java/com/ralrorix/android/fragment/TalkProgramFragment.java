/*
 * Shows a talk program's detail screen: a collapsing header with the program title and artwork,
 * then a single RecyclerView of rows for header, episodes, view-more links and comments. Arguments
 * from newInstance seed the header right away, and onViewCreated wires the views and starts
 * getProgramDetails. That request's response rebuilds mRowItemList and chains into
 * getCommentDetails, which appends the comment, view-more and padding rows. The adapter holds the
 * same mRowItemList, so each mutation followed by notifyDataSetChanged is what updates the screen.
 * Creating a comment resets isCommentFetched and reloads everything, and onStop ends the Firebase
 * view action built by getAction.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.TalkProgramActivity;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.interfaces.CommentCreateListener;
import com.ralrorix.android.interfaces.ContentDetailActivityInterface;
import com.ralrorix.android.interfaces.OnViewMoreListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.widget.CustomImage.BlurTransform;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkProgramFragment extends Fragment implements View.OnClickListener, OnViewMoreListener {

    private static final String TAG = TalkProgramFragment.class.getSimpleName();

    private View mRootView;
    private Context mContext;
    private String programId;
    private String programImage;
    private String programTitle;
    private ImageView btnShare, btnClose, ivProgramCdImage, ivArcBlurredImage;
    private TextView btnPlayAll, tvProgramHeaderTitle, tvProgramTitle;
    private RecyclerView recycleViewPrograms;
    private AppBarLayout appBarLayout;
    private SkeletonScreen skeletonScreen;
    /**
     * Starts as an empty Program so share, getAction and onStop have an object before the details
     * response replaces it.
     */
    private Program mProgram = new Program();
    /**
     * Offset and page size sent as the from/size params; with 0 and 20 the request asks for the
     * first 20 episodes.
     */
    private int episodeCurrentCount = 0, episodeSize = 20;
    private ArrayList<Episode> mEpisodeList;
    private RowAdapter mEpisodeRowAdapter;
    /**
     * The same list instance is handed to RowAdapter, so rows added or cleared here are what the
     * adapter draws once notified.
     */
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();
    private ArrayList<Comment> mProgramCommentsList = new ArrayList<>();
    private ContentDetailActivityInterface mListener;
    private String contentOrigin;
    /**
     * Guards getCommentDetails so comment rows are appended once per rebuild of mRowItemList;
     * cleared before each full reload.
     */
    private boolean isCommentFetched = false;

    /**
     * Only the id, decoded name, 150-size thumbnail and origin travel in the Bundle, so the full
     * Program is fetched again by id.
     */
    public static TalkProgramFragment newInstance(Program program, String contentOrigin) {
        TalkProgramFragment talkProgramFragment = new TalkProgramFragment();
        Bundle args = new Bundle();
        args.putString("program_id", program.getProgramId());
        args.putString("program_title", program.getProgramNameDecoded());
        args.putString("program_image", program.getProgramThumb150());
        args.putString("content_origin", contentOrigin);

        talkProgramFragment.setArguments(args);
        return talkProgramFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // The host must implement ContentDetailActivityInterface, otherwise this cast throws
        // ClassCastException on attach.
        this.mListener = (ContentDetailActivityInterface) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null, so the header starts blank and the request
        // is sent with a null program id.
        if (getArguments() != null) {
            programId = getArguments().getString("program_id");
            programTitle = getArguments().getString("program_title");
            programImage = getArguments().getString("program_image");
            contentOrigin=getArguments().getString("content_origin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_talk_program, container, false);
        // The analytics call is wrapped so a logging failure cannot stop the view from being
        // returned.
        try {
            EventHelper.logFBEvent("RALRORIX_CONTENT_PROGRAM_VIEWED", contentOrigin);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initObjects must run first because prepareObjects attaches listeners and adapters to the
        // views it looks up.
        initObjects();
        prepareObjects();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects() {
        appBarLayout = mRootView.findViewById(R.id.appbar_layout);
        ivProgramCdImage = mRootView.findViewById(R.id.iv_program_cd_image);
        ivArcBlurredImage = mRootView.findViewById(R.id.iv_pl_image);
        btnClose = mRootView.findViewById(R.id.btn_close);
        btnShare = mRootView.findViewById(R.id.btn_download);
        btnPlayAll = mRootView.findViewById(R.id.btn_play_all);
        tvProgramHeaderTitle = mRootView.findViewById(R.id.tv_episode_header_title);
        tvProgramTitle = mRootView.findViewById(R.id.tv_program_title);
        recycleViewPrograms = mRootView.findViewById(R.id.recycle_view_programs);
    }

    void prepareObjects() {
        btnShare.setOnClickListener(this);
        btnPlayAll.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        mEpisodeList = new ArrayList<>();

        recycleViewPrograms.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        // The adapter gets this fragment as its OnViewMoreListener, which routes view-more taps to
        // onViewMore.
        mEpisodeRowAdapter = new RowAdapter(mContext, mRowItemList, recycleViewPrograms, TalkProgramFragment.class.getSimpleName(), null, programId, programTitle, this);
        recycleViewPrograms.setAdapter(mEpisodeRowAdapter);

        // Ten shimmer rows cover the list until the details response calls skeletonScreen.hide().
        skeletonScreen = Skeleton.bind(recycleViewPrograms)
                .adapter(mEpisodeRowAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();

        initCollapsingToolBar();

        // Fills the header from the arguments so title and artwork show before the network
        // response arrives.
        updateProgramHeader(programTitle, programImage);
        isCommentFetched = false;
        getProgramDetails(false);
    }

    private void initCollapsingToolBar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Cached on the first callback, since the total scroll range is only needed once the
            // layout is measured.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 down to -scrollRange; with a range of 400, an offset
                // of -400 gives 0 here and means fully collapsed, so the title appears and icons
                // turn to text_primary.
                if (scrollRange + verticalOffset == 0) {
                    tvProgramHeaderTitle.setVisibility(View.VISIBLE);
                    tvProgramHeaderTitle.setTextColor(getResources().getColor(R.color.text_primary));
                    btnClose.setColorFilter(getResources().getColor(R.color.text_primary));
                    btnShare.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    // Any partial or full expansion hides the collapsed title and tints the icons
                    // white over the blurred artwork.
                    int heightPixel = (int) getResources().getDimension(R.dimen.arc_height);
                    Math.abs(scrollRange - heightPixel);
                    tvProgramHeaderTitle.setVisibility(View.INVISIBLE);
                    tvProgramHeaderTitle.setTextColor(getResources().getColor(R.color.white));
                    btnClose.setColorFilter(getResources().getColor(R.color.white));
                    btnShare.setColorFilter(getResources().getColor(R.color.white));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The view with id btn_download is the share button bound in initObjects.
            case R.id.btn_download:
                ShareHelper.share(mContext, mProgram);
                break;
            case R.id.btn_play_all:
                try {
                    PreferenceManager.setVideoAdReadyStatus(true);
                    // Queues the loaded episodes starting at index 0; before the details response
                    // mEpisodeList is empty.
                    PlaybackHelper.setTalkQueueAndPlay(mEpisodeList, 0);
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
                break;
            case R.id.btn_close:
                ((BaseActivity) mContext).onBackPressed();
                break;
        }
    }

    private void getProgramDetails(boolean isFromPagination) {
        final VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getTalkProgramDetails(), JSONObject.class, true);
        request.putParam("pid", programId);
        request.putParam("user_id", PreferenceManager.getRalrorixGuid());
        // Offsets are sent as strings, so the ints are concatenated with an empty string.
        request.putParam("from", episodeCurrentCount + "");
        request.putParam("size", episodeSize + "");
        request.listener(response -> {
            if (response != null) {
                try {
                    com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                    try {
                        // Clearing first means every response, including the reload after a new
                        // comment, rebuilds the rows from scratch instead of appending duplicates.
                        mRowItemList.clear();

                        skeletonScreen.hide();

                        // The "programs" object is turned back into a string for Gson; if it is
                        // missing, String.valueOf yields "null", Gson returns null, and the next
                        // line throws into the inner catch.
                        mProgram = new GsonBuilder().create().fromJson(String.valueOf(response.optJSONObject("programs")), new TypeToken<Program>() {}.getType());
                        // Replaces the argument title and image with the server's values, which
                        // also updates programTitle used by getAction and onViewMore.
                        updateProgramHeader(mProgram.getProgramNameDecoded(), mProgram.getProgramThumb150());

                        // Row order is program header, episode list, view-more, then
                        // the comment rows appended later by getCommentDetails.
                        mRowItemList.add(new RowItem(skeleton, mProgram, RowItem.EPISODE_HEADER));

                        mEpisodeList.clear();
                        // Kept separately from the rows because Play All queues this list.
                        mEpisodeList.addAll(mProgram.getEpisodeData());

                        // The episode row is skipped entirely when the program has no episodes,
                        // leaving only the header row before comments.
                        if (mEpisodeList.size() > 0) {
                            mRowItemList.add(new RowItem(skeleton, mEpisodeList, RowItem.EPISODE));
                            mEpisodeRowAdapter.notifyDataSetChanged();
                        }

                        // With 20 episodes returned, rows become header, episodes, view-more; with
                        // 10 or fewer the view-more row is omitted.
                        if (mEpisodeList.size() > 10) {
                            mRowItemList.add(new RowItem(skeleton, RowItem.VIEW_MORE_EPISODES));
                            mEpisodeRowAdapter.notifyDataSetChanged();
                        }
                        getCommentDetails();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mEpisodeRowAdapter.notifyDataSetChanged();
                        getCommentDetails();
                    }
                } catch (Exception ex) {
                    Logger.writeExceptionFile(ex);
                }
            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_TALK_PROGRAM_DETAILS");
    }

    private void getCommentDetails() {
        // A second call during the same rebuild returns at once, so the comment rows are not
        // appended twice.
        if (!isCommentFetched) {
            isCommentFetched = true;
            // Emptied up front so a response without comments leaves an empty list rather than the
            // previous program's comments.
            mProgramCommentsList.clear();
            final VolleyRequest<JSONObject> request = new VolleyRequest<JSONObject>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
            request.putParam("svc", "getComments");
            request.putParam("postid", programId);
            request.putParam("userid", PreferenceManager.getRalrorixGuid());
            request.putParam("parentid", "P");
            request.putParam("serviceId", mContext.getResources().getString(R.string.comment_service_id));
            // The current time makes each comment request carry a different parameter value.
            request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
            request.listener(response -> {
                try {
                    JSONObject objData = response.optJSONObject("data");
                    // A missing "data" object or "comments" key, or an empty array, keeps the
                    // cleared list; the comment row is still added below with no entries.
                    if (objData != null && objData.has("comments")) {
                        JSONArray objCommentsArray = objData.getJSONArray("comments");
                        if (objCommentsArray.length() > 0) {
                            mProgramCommentsList = new GsonBuilder().create().fromJson(String.valueOf(objCommentsArray), new TypeToken<ArrayList<Comment>>() {}.getType());
                        }
                    }

                    com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                    skeleton.setTitle("comments");
                    // The comment row is always appended after the episode rows, and the adapter
                    // is given the listener that triggers a full reload when a comment is posted.
                    mRowItemList.add(new RowItem(skeleton, mProgramCommentsList, RowItem.COMMENT));
                    mEpisodeRowAdapter.setCommentCreateListener(mCommentCreateListener);

                    // A second, view-more comments row is added only with more than 10 comments.
                    if (mProgramCommentsList.size() > 10)
                        mRowItemList.add(new RowItem(skeleton, mProgramCommentsList, RowItem.VIEW_MORE_COMMENTS));

                    // The padding row is always the last row, added after any comment rows.
                    mRowItemList.add(new RowItem(null, null, RowItem.PADDING));
                    mEpisodeRowAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    // A parse failure here leaves the list without comment or padding rows and
                    // without a fresh notify.
                    ex.printStackTrace();
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_COMMENTS_LIST");
        }
    }

    /**
     * Posting a comment reopens the guard and reloads program details, whose response rebuilds all
     * rows and fetches comments again.
     */
    CommentCreateListener mCommentCreateListener = (postId, comment) -> {
        isCommentFetched = false;
        getProgramDetails(false);
    };


    /**
     * Builds a Firebase App Indexing view action from the current title and the program's web URL;
     * onStop passes it to end().
     */
    public Action getAction() {
        return Actions.newView(programTitle, LinkHelper.getProgramWebURL(mProgram));
    }

    private void updateProgramHeader(String programName, String thumbnailUrl) {
        tvProgramTitle.setText(programName);
        tvProgramHeaderTitle.setText(programName);
        // Keeps programTitle in step with what is shown, so later share-free uses like onViewMore
        // send the latest name.
        programTitle = programName;

        // With an empty URL neither image view is touched, so they keep whatever the layout or an
        // earlier call set.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            GlideApp.with(mContext).
                    load(thumbnailUrl)
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(ivProgramCdImage);

            try {
                // Second load of the same URL blurs it with radius 25 for the arc background;
                // thumbnail(0.3f) shows a 30% size load first.
                GlideApp.with(mContext)
                        .load(thumbnailUrl).optionalTransform(new BlurTransform(mContext, 25))
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivArcBlurredImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the view action on every stop; getAction reads mProgram, which this check requires
        // to be non-null.
        if (mProgram != null)
            FirebaseUserActions.getInstance().end(getAction());
    }

    @Override
    public void onViewMore() {
        // programImage is still the argument thumbnail, since updateProgramHeader does not change
        // it, while the title is the latest loaded one.
        Bundle bundle = new Bundle();
        bundle.putString("id", programId);
        bundle.putString("title", programTitle);
        bundle.putString("image", programImage);
        // The origin is fixed to "Program" here rather than passing on this fragment's own
        // contentOrigin.
        bundle.putString("content_origin", "Program");

        Intent intent = new Intent(mContext, TalkProgramActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
