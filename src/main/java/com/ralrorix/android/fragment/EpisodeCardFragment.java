/*
 * Shows one episode as a card in the player. It reads an Episode and a list position from its
 * arguments, then fills in the title, the subtitle, the artwork, a play or pause icon and a
 * background colour picked from a ten-colour palette by position. A media controller callback is
 * registered on attach and removed on detach, and playback, metadata and queue changes re-run
 * prepareObjects so the card stays current. Like and dislike taps send a vote request, then adjust
 * the local counts, icons and stored vote lists according to the action the server reports;
 * onResume redraws those from the same stored lists. Other taps open comments, sharing, the
 * program detail screen or a bottom sheet of program actions.
 */
package com.ralrorix.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.CommentsActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class EpisodeCardFragment extends Fragment implements View.OnClickListener {
    private LinearLayout containerLike, containerDislike, containerComment, containerShare;
    private TextView tvTitle, tvDislike, tvLike, tvSubTitle;

    private ImageView ivPlaybackState, ivMoreMenu, ivLike, ivDislike;
    View mRootView;
    Episode mEpisode;
    private View ivCardBgView;

    private ImageView ivBgAlbumArt;
    /**
     * Ten-colour palette indexed by position % 10 in prepareObjects, so position 13 uses index 3
     * (#66BB6A) and positions repeat the palette every ten cards.
     */
    public int[] mCardColors = new int[]{

            Color.parseColor("#78909C"),
            Color.parseColor("#8D6E63"),
            Color.parseColor("#F57F17"),
            Color.parseColor("#66BB6A"),
            Color.parseColor("#26A69A"),
            Color.parseColor("#26C6DA"),
            Color.parseColor("#42A5F5"),
            Color.parseColor("#AB47BC"),
            Color.parseColor("#EF5350"),
            Color.parseColor("#EC407A")
    };

    private BaseActivity mContext;

    /**
     * Position and episode travel in the arguments Bundle so they are restored when the system
     * recreates the fragment; onCreate reads them back under the same keys.
     */
    public static EpisodeCardFragment newInstance(int pos, Episode episode) {

        EpisodeCardFragment f = new EpisodeCardFragment();
        Bundle b = new Bundle();
        b.putInt("selected_position", pos);
        b.putParcelable("episode", episode);
        f.setArguments(b);

        return f;

    }
    int position = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mEpisode stays null and position stays 0, while later methods read
        // mEpisode directly, so the fragment has to be built through newInstance.
        if (getArguments() != null) {
            mEpisode = getArguments().getParcelable("episode");
            position = getArguments().getInt("selected_position", 0);


        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.player_episode_card, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initObjects must run before prepareObjects, because prepareObjects writes into the views
        // it looks up; scaleValue here stores the current scaleFactor field back into itself.
        initObjects(view);
        prepareObjects();
        scaleValue(scaleFactor);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume so counts and icons match the stored vote lists, including after
        // a vote or a visit to another screen.
        checkEpisodeLikeStatus();
    }

    /**
     * A count above zero is shown through voteFormatter, while zero, a negative count or any
     * exception from the getters shows the plain label instead. Icon state comes only from the
     * FavoritesHelper vote lists keyed by podcast id, not from the counts.
     */
    private void checkEpisodeLikeStatus() {

        try {

            if (mEpisode.getUpvoteCount() > 0) {
                tvLike.setText(voteFormatter(mEpisode.getUpvoteCount()));
            } else {
                tvLike.setText("Like");
            }

        } catch (Exception e) {
            tvLike.setText("Like");
        }

        try {
            if (mEpisode.getDownvoteCount() > 0) {
                tvDislike.setText(voteFormatter(mEpisode.getDownvoteCount()));
            } else {
                tvDislike.setText("Dislike");
            }
        } catch (Exception e) {
            tvDislike.setText("Dislike");
        }

        if (FavoritesHelper.isEpisodeUpVoted(mEpisode.getPodcastId())) {
            ivLike.setImageResource(R.drawable.ic_like_active);
        } else {
            ivLike.setImageResource(R.drawable.ic_like_white);
        }

        if (FavoritesHelper.isEpisodeDownVoted(mEpisode.getPodcastId())) {
            ivDislike.setImageResource(R.drawable.ic_dislike_active);
        } else {
            ivDislike.setImageResource(R.drawable.ic_dislike_white);
        }
    }

    /**
     * Finds every view the card uses and routes clicks from the four action containers, the more
     * menu, the playback icon and the subtitle to onClick.
     */
    void initObjects(View rootView) {

        ivBgAlbumArt = rootView.findViewById(R.id.iv_bg_album_art);
        tvTitle = rootView.findViewById(R.id.tv_podcast_title);
        tvSubTitle = rootView.findViewById(R.id.tv_sub_title);
        ivCardBgView = rootView.findViewById(R.id.view_player_container);
        ivPlaybackState = rootView.findViewById(R.id.iv_playback_state);
        ivMoreMenu = rootView.findViewById(R.id.iv_podcast_more_menu);
        ivLike = rootView.findViewById(R.id.iv_like);
        ivDislike = rootView.findViewById(R.id.iv_dislike);
        tvLike = rootView.findViewById(R.id.tv_like);
        tvDislike = rootView.findViewById(R.id.tv_dislike);
        containerLike = rootView.findViewById(R.id.container_like);
        containerDislike = rootView.findViewById(R.id.container_dislike);
        containerShare = rootView.findViewById(R.id.container_share);
        containerComment = rootView.findViewById(R.id.container_comment);

        containerLike.setOnClickListener(this);
        containerDislike.setOnClickListener(this);
        containerShare.setOnClickListener(this);
        containerComment.setOnClickListener(this);
        ivMoreMenu.setOnClickListener(this);
        ivPlaybackState.setOnClickListener(this);
        tvSubTitle.setOnClickListener(this);

        tvSubTitle.setEnabled(true);
        tvTitle.setEnabled(true);
    }


    /**
     * Called once from onViewCreated and again by every media controller callback, so each step
     * overwrites earlier state rather than adding to it.
     */
    void prepareObjects() {

        // The pause icon shows only when this card's episode is the queue's current media (ids
        // compared ignoring case) and the host activity reports playing; every other case shows
        // play.
        if (QueueManager.getInstance().getCurrentMediaId().equalsIgnoreCase(mEpisode.getPodcastId()) &&
                mContext.mIsPlaying) {

            ivPlaybackState.setImageResource(R.drawable.img_pause_solid_white);

        } else {

            ivPlaybackState.setImageResource(R.drawable.img_play_solid_white);
        }

        try {
            // Takes the text before the first '.' of the total duration as whole seconds and
            // converts it to milliseconds: "125.4" gives 125 * 1000 = 125000. A value with no '.'
            // makes indexOf return -1 and substring throw, as do null or non-numeric text, and all
            // of these leave 0.
            maxDuration = Long.parseLong(
                    mEpisode.getTotalDuration().substring(
                            0, mEpisode.getTotalDuration().indexOf("."))) * 1_000;

        } catch (Exception ignored) {
            maxDuration = 0f;
        }

        // The 250 thumbnail is preferred and the 150 one is the fallback; when both are empty, the
        // image view keeps whatever it already shows.
        if (!TextUtils.isEmpty(mEpisode.getPodcastThumb250())) {
            GlideApp
                    .with(mContext).load(mEpisode.getPodcastThumb250())
                    .into(ivBgAlbumArt);
        } else if (!TextUtils.isEmpty(mEpisode.getPodcastThumb150())) {

            GlideApp
                    .with(mContext).load(mEpisode.getPodcastThumb150())
                    .into(ivBgAlbumArt);

        }

        tvTitle.setText(mEpisode.getPodcastTitleDecoded());
        // Subtitle is the decoded program name, the mid-dot separator string, then the duration
        // formatted by TimeStampUtils.
        tvSubTitle.setText(
                MyMethod.getDecodedString(mEpisode.getProgramName()) +
                        mContext.getResources().getString(R.string.mid_dot_space) +
                        TimeStampUtils.getDurationFromSeconds(mEpisode.getTotalDuration()));

        // position % 10 keeps the index inside the ten-entry palette.
        ivCardBgView.setBackgroundColor(mCardColors[position%10]);

    }

    /**
     * Episode length in milliseconds as parsed in prepareObjects, or 0 when the duration could not
     * be parsed.
     */
    public float maxDuration = 0f;
    private float scaleFactor = 0f;

    /**
     * Only records the factor in scaleFactor; nothing else happens to the views here.
     */
    public void scaleValue(float scalingFactor) {
        this.scaleFactor = scalingFactor;

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must be a BaseActivity, otherwise this cast throws ClassCastException;
        // prepareObjects relies on it for mIsPlaying and resources.
        mContext = (BaseActivity) context;

        try {
            // Any exception from registering is ignored, in which case the card simply does not
            // refresh on playback events.
            MediaBrowserHelper.registerCallback(mMediaBrowserListener);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Pairs with the registration in onAttach so the callback no longer reaches this
            // fragment after it leaves its activity.
            MediaBrowserHelper.unRegisterCallback(mMediaBrowserListener);
        } catch (Exception ignored) {
        }

    }

    /**
     * Each playback-state, metadata or queue change re-runs prepareObjects, which mainly updates
     * the play or pause icon for this card's episode.
     */
    private MediaControllerCompat.Callback mMediaBrowserListener = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            prepareObjects();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            prepareObjects();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            prepareObjects();
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the action for each clickable element set up in initObjects.
        switch (v.getId()) {
            case R.id.container_comment:
                // The comments screen receives the podcast id, the title and "episode" as its
                // source.
                Bundle bundle = new Bundle();
                bundle.putString("id", mEpisode.getPodcastId());
                bundle.putString("title", mEpisode.getPodcastTitle());
                bundle.putString("from", "episode");
                Intent actionIntent = new Intent(mContext, CommentsActivity.class);
                actionIntent.putExtras(bundle);
                startActivity(actionIntent);
                break;
            case R.id.container_dislike:
                // Dislike sends vote 0 and like sends vote 1; markLikeDislike branches on these
                // two values.
                markLikeDislike(0);
                break;
            case R.id.container_like:
                markLikeDislike(1);
                break;
            case R.id.container_share:
                ShareHelper.share(mContext, mEpisode);
                break;
            case R.id.iv_playback_state:
                // Play and pause are delegated to the parent fragment, which is cast to
                // PlayerFragment; without a parent the tap does nothing.
                if (getParentFragment() != null) {
                    ((PlayerFragment)getParentFragment()).onAlbumArtClick(mEpisode);
                }
                break;
            case R.id.iv_podcast_more_menu:
                // The vendor name goes into the parameter named episodeCount and is shown in the
                // sheet's count text view.
                showMoreActionBottomSheet(mEpisode.getProgramName(),mEpisode.getVendorName(), mEpisode.getProgramThumb250());
                break;
            case R.id.tv_sub_title:
                // The program id is sent both as "from" and as "program_id", matching the bundle
                // built in the bottom sheet's open actions.
                Bundle programBundle = new Bundle();
                programBundle.putString("from", mEpisode.getProgramId());
                programBundle.putString("load", "program");
                programBundle.putString("program_id", mEpisode.getProgramId());
                programBundle.putString("program_title", mEpisode.getProgramName());
                programBundle.putString("program_image", mEpisode.getProgramThumb250());

                IntentHelper.launch(mContext, ContentDetailActivity.class, programBundle);
                break;

        }
    }

    /**
     * A logged-out user is sent to sign-in and no network shows a toast; only a logged-in, online
     * user triggers the vote request. Screen state changes only after a successful response.
     */
    private void markLikeDislike(int vote) {
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {

                // Parameters carry the device guid, the podcast id, the vote (0 or 1) and fixed
                // type, source and dtype values.
                VolleyRequest request = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                request.putParam("ip", PreferenceManager.getRalrorixGuid());
                request.putParam("id", mEpisode.getPodcastId());
                request.putParam("l", "");
                request.putParam("type", "S");
                request.putParam("vote", String.valueOf(vote));
                request.putParam("source", "episode");
                request.putParam("dtype", "2");

                // The response's "action" field decides the local update. "create" adds a new
                // vote, so that side gains 1. "delete" removes it, so that side loses 1 but not
                // below zero. "update" switches from the opposite side, so that side gains 1 and
                // the other loses 1, floored at zero. For example, liking with 5 likes and 2
                // dislikes and getting "update" leaves 6 and 1. The vote lists are changed to
                // match, so checkEpisodeLikeStatus shows the same state on resume.
                request.listener((Response.Listener<JSONObject>) response -> {
                    if (response != null) {

                        try {
                            // getString throws when "action" is missing; the catch below then
                            // leaves the screen and lists unchanged.
                            String message = response.getString("action");
                            Logger.d("markLikeDislike", vote + " : " + message);
                            if (vote == 0) {

                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "EPISODE  |  DOWNVOTE");

                                if (message.equalsIgnoreCase("create")) {
                                    ivDislike.setImageResource(R.drawable.ic_dislike_active);
                                    ivLike.setImageResource(R.drawable.ic_like_white);

                                    mEpisode.setDownvoteCount(mEpisode.getDownvoteCount() + 1);
                                    tvDislike.setText(voteFormatter(mEpisode.getDownvoteCount()));

                                    FavoritesHelper.addEpisodeDownVotelist(mEpisode.getPodcastId());

                                } else if (message.equalsIgnoreCase("delete")) {
                                    ivDislike.setImageResource(R.drawable.ic_dislike_white);
                                    ivLike.setImageResource(R.drawable.ic_like_white);

                                    // Keeps the count from going below zero; the else branch
                                    // writes back the same value.
                                    if (mEpisode.getDownvoteCount() > 0) {
                                        mEpisode.setDownvoteCount(mEpisode.getDownvoteCount() - 1);
                                    } else {
                                        mEpisode.setDownvoteCount(mEpisode.getDownvoteCount());
                                    }
                                    tvDislike.setText(voteFormatter(mEpisode.getDownvoteCount()));

                                    FavoritesHelper.removeEpisodeDownVotelist(mEpisode.getPodcastId());
                                } else if (message.equalsIgnoreCase("update")) {
                                    ivDislike.setImageResource(R.drawable.ic_dislike_active);
                                    ivLike.setImageResource(R.drawable.ic_like_white);

                                    mEpisode.setDownvoteCount(mEpisode.getDownvoteCount() + 1);
                                    if (mEpisode.getUpvoteCount() > 0) {
                                        mEpisode.setUpvoteCount(mEpisode.getUpvoteCount() - 1);
                                    } else {
                                        mEpisode.setUpvoteCount(mEpisode.getUpvoteCount());
                                    }
                                    tvDislike.setText(voteFormatter(mEpisode.getDownvoteCount()));
                                    tvLike.setText(voteFormatter(mEpisode.getUpvoteCount()));

                                    FavoritesHelper.addEpisodeDownVotelist(mEpisode.getPodcastId());
                                    FavoritesHelper.removeEpisodeUpVotelist(mEpisode.getPodcastId());

                                }
                            }
                            // These are two separate ifs, but vote is only ever 0 or 1 here, so
                            // only one branch runs.
                            if (vote == 1) {

                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "EPISODE  |  UPVOTE");

                                if (message.equalsIgnoreCase("create")) {
                                    ivLike.setImageResource(R.drawable.ic_like_active);
                                    ivDislike.setImageResource(R.drawable.ic_dislike_white);

                                    mEpisode.setUpvoteCount(mEpisode.getUpvoteCount() + 1);
                                    tvLike.setText(voteFormatter(mEpisode.getUpvoteCount()));

                                    FavoritesHelper.addEpisodeUpVotelist(mEpisode.getPodcastId());
                                } else if (message.equalsIgnoreCase("delete")) {
                                    ivLike.setImageResource(R.drawable.ic_like_white);
                                    ivDislike.setImageResource(R.drawable.ic_dislike_white);

                                    if (mEpisode.getUpvoteCount() > 0) {
                                        mEpisode.setUpvoteCount(mEpisode.getUpvoteCount() - 1);
                                    } else {
                                        mEpisode.setUpvoteCount(mEpisode.getUpvoteCount());
                                    }
                                    tvLike.setText(voteFormatter(mEpisode.getUpvoteCount()));

                                    FavoritesHelper.removeEpisodeUpVotelist(mEpisode.getPodcastId());
                                } else if (message.equalsIgnoreCase("update")) {
                                    ivLike.setImageResource(R.drawable.ic_like_active);
                                    ivDislike.setImageResource(R.drawable.ic_dislike_white);

                                    mEpisode.setUpvoteCount(mEpisode.getUpvoteCount() + 1);
                                    if (mEpisode.getDownvoteCount() > 0) {
                                        mEpisode.setDownvoteCount(mEpisode.getDownvoteCount() - 1);
                                    } else {
                                        mEpisode.setDownvoteCount(mEpisode.getDownvoteCount());
                                    }
                                    tvLike.setText(voteFormatter(mEpisode.getUpvoteCount()));
                                    tvDislike.setText(voteFormatter(mEpisode.getDownvoteCount()));

                                    FavoritesHelper.addEpisodeUpVotelist(mEpisode.getPodcastId());
                                    FavoritesHelper.removeEpisodeDownVotelist(mEpisode.getPodcastId());
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Errors are passed to VolleyErrorHandler, and icons, counts and vote lists stay
                // as they were.
                request.errorListener(error -> {
                    VolleyErrorHandler.handle(mContext, request, error, false);
                });

                RequestManager.getInstance().addToRequestQueue(request, "API_LIKE_DISLIKE");

            } else {

                ToastHelper.showShort(mContext, "Please check your internet connection");

            }
        } else {

            IntentHelper.openSignInScreen(mContext);
        }
    }

    /**
     * Counts up to 9999 are returned as plain digits. Larger counts go through engineering
     * notation, where the exponent is a multiple of 3. An int never exceeds about 2.1E9, so the
     * exponent is always the single last character. That digit divided by 3 picks the suffix: E3
     * gives "k" (3/3 = 1) and E6 gives "m".
     */
    private String voteFormatter(int count) {
        String voteCount;
        if (count > 9999) {
            String[] sNumber = {"", "k", "m", "b", "t"};
            DecimalFormat decFormat;
            decFormat = new DecimalFormat("##0E0");
            String s = decFormat.format(count);
            voteCount = s.replaceAll("E[0-9]", sNumber[Character.getNumericValue(s.charAt(s.length() - 1)) / 3]);

            // Each pass deletes the second-to-last character, shortening the text until it is at
            // most four characters and no longer looks like digits, a dot, then a letter; "12.k"
            // becomes "12k".
            while (voteCount.length() > 4 || voteCount.matches("[0-9]+\\.[a-z]")) {
                voteCount = voteCount.substring(0, voteCount.length() - 2) + voteCount.substring(voteCount.length() - 1);
            }

        } else {
            voteCount = String.valueOf(count);

        }
        return voteCount;

    }

    /**
     * Builds a new sheet on each call. The header shows the given title and second line, and the
     * image loads with a default square placeholder only when the URL is non-empty.
     */
    private void showMoreActionBottomSheet(String programTitle, String episodeCount, String programImage) {
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        @SuppressLint("InflateParams") final View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_program_more_action, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);

        TextView tvProgramTitle = sheetView.findViewById(R.id.tv_program_title);
        TextView tvProgramEpisodeCount = sheetView.findViewById(R.id.tv_program_episode_count);
        ImageView ivProgramImage = sheetView.findViewById(R.id.iv_program_thumb);

        tvProgramTitle.setText(programTitle);
        tvProgramEpisodeCount.setText(episodeCount);


        if (!TextUtils.isEmpty(programImage)) {
            GlideApp.with(mContext)
                    .load(programImage)
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(ivProgramImage);
        }

        TextView followView = sheetView.findViewById(R.id.action_follow_program);
        // The follow label reflects the program's favourite state at the moment the sheet opens.
        if (FavoritesHelper.isProgramFav(mEpisode.getProgramId())) {
            followView.setText(R.string.remove_program_favorites);
        } else {
            followView.setText(R.string.add_program_favorites);
        }

        // Tapping the title does the same as the "open program" action: it opens the program
        // detail screen and closes the sheet.
        tvProgramTitle.setOnClickListener(view ->{
            Bundle bundle = new Bundle();
            bundle.putString("from", mEpisode.getProgramId());
            bundle.putString("load", "program");
            bundle.putString("program_id", mEpisode.getProgramId());
            bundle.putString("program_title", mEpisode.getProgramName());
            bundle.putString("program_image", mEpisode.getProgramThumb250());

            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            mBottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.action_open_program).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("from", mEpisode.getProgramId());
            bundle.putString("load", "program");
            bundle.putString("program_id", mEpisode.getProgramId());
            bundle.putString("program_title", mEpisode.getProgramName());
            bundle.putString("program_image", mEpisode.getProgramThumb250());

            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            mBottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.action_share_program).setOnClickListener(view -> {

            // A Program is assembled from the episode's program fields for sharing; its decoded
            // name is set from the same raw name.
            Program program = new Program();
            program.setProgramName(mEpisode.getProgramName());
            program.setProgramNameDecoded(mEpisode.getProgramName());
            program.setProgramId(mEpisode.getProgramId());
            program.setProgramThumb150(mEpisode.getProgramThumb150());
            program.setProgramThumb250(mEpisode.getProgramThumb250());

            ShareHelper.share(mContext, program);



            mBottomSheetDialog.dismiss();
        });
        // Logged-out users go to sign-in. Otherwise the current favourite state decides between
        // remove and add, and the callback updates the label on success and toasts the message
        // either way. The sheet is dismissed right after the call starts, whichever branch ran.
        sheetView.findViewById(R.id.action_follow_program).setOnClickListener(view -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (FavoritesHelper.isProgramFav(mEpisode.getProgramId())) {
                    FavoritesHelper.removeProgramFav(mEpisode.getProgramId(), (isSuccess, message) -> {
                        if (isSuccess) {
                            followView.setText(R.string.add_program_favorites);
                            ToastHelper.showShort(mContext, message);
                        } else {
                            ToastHelper.showShort(mContext, message);
                        }
                    });
                } else {
                    FavoritesHelper.addProgramFav(mEpisode.getProgramId(), (isSuccess, message) -> {
                        if (isSuccess) {
                            followView.setText(R.string.remove_program_favorites);
                            ToastHelper.showShort(mContext, message);
                        } else {
                            ToastHelper.showShort(mContext, message);
                        }
                    });
                }
            } else {

                IntentHelper.openSignInScreen(mContext);

            }
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.show();
    }
}
