/*
 * Binds a shared list of Episode entries into a RecyclerView using one fixed templateId, so every
 * episode row in an adapter uses the same holder class and the same branch of onBindViewHolder.
 * The constructor hooks a scroll listener that calls OnLoadMoreListener and raises the loading
 * flag, and the caller must call setLoaded after appending items or no further load-more fires.
 * getItemCount, getItemViewType, binding and the tap-to-play queue all read mDataList, which
 * setData swaps. When simpleName matches TalkProgramFragment's simple name, at most ten rows are
 * shown.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.fragment.TalkProgramFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows episodes in one of three layouts picked by templateId, not by view type. A null entry
 * becomes a progress row (view type -1), and an entry typed "AD_LARGE_DYNAMIC" becomes an ad row.
 * Scrolling near the end asks the listener for more.
 */
public class EpisodeAdapter extends RecyclerView.Adapter {
    /**
     * View type for ad rows. Ordinary episodes get the base adapter's default type 0 and null
     * entries get -1, so the three never collide.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    /**
     * Picks the layout and holder: 1 uses adapter_episode, 2 adapter_episode_card and 3
     * adapter_episode_feed. It is set once in the constructor and never changed, so created
     * holders always match the bind branch.
     */
    private int templateId = 1;
    private Context mContext;
    /**
     * True from the moment a load-more is requested until setLoaded is called, which blocks repeat
     * requests while further scroll events keep the end in view.
     */
    private boolean loading = false;
    private ArrayList<Episode> mDataList;
    private RecyclerView mRecyclerView;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isTalkStories;
    private int totalItemCount = 0;
    private int lastVisibleItem;
    /**
     * Load-more fires once the last visible position is within this many rows of the end; with 25
     * rows and last visible position 15, 25 <= 15 + 10 holds and it triggers.
     */
    private int visibleThreshold = 10;
    private int TYPE_PROGRESS = 0;

    /**
     * Compared case-insensitively to TalkProgramFragment's simple name in getItemCount, and must
     * be non-null because equalsIgnoreCase is called on it.
     */
    String simpleName;

    public EpisodeAdapter(Context context, ArrayList<Episode> dataList, int templateId, RecyclerView recyclerView, boolean isTalkStories, String simpleName) {
        this.mContext = context;
        this.mDataList = dataList;
        this.templateId = templateId;
        this.mRecyclerView = recyclerView;
        this.isTalkStories = isTalkStories;
        this.simpleName = simpleName;

        // The cast to LinearLayoutManager requires the RecyclerView to use that manager or a
        // subclass of it. totalItemCount comes from the layout manager, so it follows
        // getItemCount, including the cap of 10.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                totalItemCount = view.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
                // loading is set even when no listener is registered, so a listener added later
                // stays silent until setLoaded runs. Under the cap of 10 rows, 10 <= lastVisible +
                // 10 holds for any visible position, so the first scroll event requests more.
                if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    loading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Ad and progress types are checked before the template. Episode rows get a layout only
        // when templateId is 1, 2 or 3.
        if (viewType == AD_LARGE_DYNAMIC) {
            return AdViewLargeDynamicHolder.create(mContext, parent);
        } else if (viewType == -1) {
            return ProgressViewHolder.create(parent);
        } else if (templateId == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_episode, parent, false);
            return new TemplateOneHolder(view);
        } else if (templateId == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_episode_card, parent, false);
            return new TemplateTwoHolder(view);
        } else if (templateId == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_episode_feed, parent, false);
            return new TemplateThreeHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Nothing below runs for ad rows, including the card padding, the episode lookup and the
        // click-to-play listener.
        if (holder.getItemViewType() == AD_LARGE_DYNAMIC) {
            return;
        }
        // The card layout pads the whole RecyclerView when the last item binds, so the last card
        // clears the player peek height. Binding any other position sets the padding back to 0
        // only while the last card is not shown.
        if (templateId == 2) {
            if (position == mDataList.size() - 1) {
                mRecyclerView.setPadding(0,0,0,mContext.getResources().
                        getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));
            } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
                mRecyclerView.setPadding(0,0,0,0);
            }
        }
        // For a progress row this is null; the view type check right after returns before any
        // field is read.
        Episode data = mDataList.get(position);

        /** Progress rows have no episode data to bind **/
        if (getItemViewType(position) == -1) {
            return;
        }

        switch (templateId) {
            case 1:
                TemplateOneHolder templateOneHolder = (TemplateOneHolder) holder;

                templateOneHolder.tvPodcastTitle.setText(data.getPodcastTitleDecoded());
                templateOneHolder.tvPodcastDesc.setText(TimeStampUtils.printTimeDifferenceFromSeconds(data.getPubdateTmestamp()));

                // Template 1 always refreshes the progress bar; setCurrentDurationProgress hides
                // it for a duration of "0" and leaves it untouched when parsing fails.
                setCurrentDurationProgress(templateOneHolder.progressPodcastCurrentDur, position);

                // A duration of "0" or an empty one hides the duration view.
                if (!TextUtils.isEmpty(data.getTotalDuration())) {
                    if (!data.getTotalDuration().equalsIgnoreCase("0")) {
                        templateOneHolder.tvPodcastDuration.setText(TimeStampUtils.getDurationFromSeconds(data.getTotalDuration()));
                        templateOneHolder.tvPodcastDuration.setVisibility(View.VISIBLE);
                    } else {
                        templateOneHolder.tvPodcastDuration.setVisibility(View.GONE);
                    }
                } else {
                    templateOneHolder.tvPodcastDuration.setVisibility(View.GONE);
                }

                // Templates 1 and 3 load the 250 thumbnail and template 2 loads the 150 one. With
                // an empty URL the image view shows the placeholder.
                if (!TextUtils.isEmpty(data.getPodcastThumb250())) {
                    GlideApp.with(mContext).load(data.getPodcastThumb250())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(templateOneHolder.ivPodcastImage);
                } else {
                    GlideApp.with(mContext).clear(templateOneHolder.ivPodcastImage);
                    templateOneHolder.ivPodcastImage.setImageResource(R.drawable.img_default_land);
                }
                break;

            case 2:
                TemplateTwoHolder templateTwoHolder = (TemplateTwoHolder) holder;
                templateTwoHolder.tvPodcastTitle.setText(data.getPodcastTitleDecoded());

                if (!TextUtils.isEmpty(data.getTotalDuration())) {
                    String desc = TimeStampUtils.printTimeDifferenceFromSeconds(data.getPubdateTmestamp());
                    if (!data.getTotalDuration().equalsIgnoreCase("0")) {
                        // Passed through Html.fromHtml, these entities render as a bullet padded
                        // by non-breaking spaces between the age and the duration string.
                        desc = desc + "&#160; &#8226; &#160;  "
                                + TimeStampUtils.getDurationStringFromSeconds(data.getTotalDuration());
                    }
                    // With a duration of "0" the description is the age alone, still passed
                    // through fromHtml.
                    templateTwoHolder.tvPodcastDesc.setText(Html.fromHtml(desc));

                    if (!data.getTotalDuration().equalsIgnoreCase("0")) {
                        templateTwoHolder.tvPodcastDuration.setText(TimeStampUtils.getDurationFromSeconds(data.getTotalDuration()));
                        templateTwoHolder.tvPodcastDuration.setVisibility(View.VISIBLE);
                    } else {
                        templateTwoHolder.tvPodcastDuration.setVisibility(View.GONE);
                    }
                } else {
                    // With an empty duration the description is set as plain text, and only this
                    // branch updates the card's progress bar.
                    String desc = TimeStampUtils.printTimeDifferenceFromSeconds(data.getPubdateTmestamp());
                    templateTwoHolder.tvPodcastDesc.setText(desc);
                    templateTwoHolder.tvPodcastDuration.setVisibility(View.GONE);
                    setCurrentDurationProgress(templateTwoHolder.progressPodcastCurrentDur, position);
                }

                if (!TextUtils.isEmpty(data.getPodcastThumb150())) {
                    GlideApp.with(mContext).load(data.getPodcastThumb150())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(templateTwoHolder.ivPodcastImage);
                } else {
                    GlideApp.with(mContext).clear(templateTwoHolder.ivPodcastImage);
                    templateTwoHolder.ivPodcastImage.setImageResource(R.drawable.img_default_land);
                }

                // The menu receives the whole list and the position captured at this bind, not the
                // holder's current position.
                templateTwoHolder.ivMoreMenu.setOnClickListener(view -> {
                    Helper.getProgramMoreMenu(mContext, mDataList, position);
                });
                break;

            case 3:
                TemplateThreeHolder templateThreeHolder = (TemplateThreeHolder) holder;
                templateThreeHolder.tvPodcastTitle.setText(data.getPodcastTitleDecoded());
                templateThreeHolder.tvPodcastDesc.setText(TimeStampUtils.printTimeDifferenceFromSeconds(data.getPubdateTmestamp()));

                // Talk stories show getProgramTitle and other feeds getProgramName; the line below
                // always shows the vendor name.
                if(isTalkStories) {
                    templateThreeHolder.tvProgramTitle.setText(data.getProgramTitle());
                } else {
                    templateThreeHolder.tvProgramTitle.setText(data.getProgramName());
                }
                templateThreeHolder.tvProgramDesc.setText(data.getVendorName());

                if (!TextUtils.isEmpty(data.getTotalDuration())) {
                    if (!data.getTotalDuration().equalsIgnoreCase("0")) {
                        templateThreeHolder.tvPodcastDuration.setText(TimeStampUtils.getDurationFromSeconds(data.getTotalDuration()));
                        templateThreeHolder.tvPodcastDuration.setVisibility(View.VISIBLE);
                    } else {
                        templateThreeHolder.tvPodcastDuration.setVisibility(View.GONE);
                    }
                } else {
                    templateThreeHolder.tvPodcastDuration.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(data.getPodcastThumb250())) {
                    GlideApp.with(mContext).load(data.getPodcastThumb250())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(templateThreeHolder.ivPodcastImage);
                } else {
                    GlideApp.with(mContext).clear(templateThreeHolder.ivPodcastImage);
                    templateThreeHolder.ivPodcastImage.setImageResource(R.drawable.img_default_land);
                }

                if (!TextUtils.isEmpty(data.getProgramThumb150())) {
                    GlideApp.with(mContext).load(data.getProgramThumb150())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(templateThreeHolder.ivProgramImage);
                } else {
                    GlideApp.with(mContext).clear(templateThreeHolder.ivProgramImage);
                    templateThreeHolder.ivProgramImage.setImageResource(R.drawable.img_default_square);
                }

                // The follow button shows the favourite state at bind time; the click handler
                // re-reads it, so it toggles from the latest state.
                if (FavoritesHelper.isProgramFav(data.getProgramId())) {
                    templateThreeHolder.tvProgramFollow.setText(R.string.following);
                    templateThreeHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                    templateThreeHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                } else {
                    templateThreeHolder.tvProgramFollow.setText(R.string.follow);
                    templateThreeHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                    templateThreeHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                }

                templateThreeHolder.tvProgramFollow.setOnClickListener(v -> {
                    // Signed-out users are sent to the sign-in screen and nothing is toggled.
                    if (PreferenceManager.isUserLoggedIn()) {
                        if (FavoritesHelper.isProgramFav(data.getProgramId())) {
                            FavoritesHelper.removeProgramFav(data.getProgramId(), (status, message) -> {
                                // The callback can arrive after this holder was recycled for
                                // another row; the position check keeps it from restyling that
                                // row, while the toast shows on success and failure alike.
                                if (status && templateThreeHolder.getAdapterPosition() == position) {
                                    templateThreeHolder.tvProgramFollow.setText(R.string.follow);
                                    templateThreeHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                                    templateThreeHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                                    ToastHelper.showShort(mContext, message);
                                } else {
                                    ToastHelper.showShort(mContext, message);
                                }
                            });
                        } else {
                            FavoritesHelper.addProgramFav(data.getProgramId(), (status, message) -> {
                                if (status && templateThreeHolder.getAdapterPosition() == position) {
                                    templateThreeHolder.tvProgramFollow.setText(R.string.following);
                                    templateThreeHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                                    templateThreeHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                                    ToastHelper.showShort(mContext, message);
                                } else {
                                    ToastHelper.showShort(mContext, message);
                                }
                            });
                        }
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                });

                // Opens the program page; "from" and "program_id" both carry the program id, and
                // the title sent is the program name even for talk stories.
                templateThreeHolder.programContainer.setOnClickListener(v -> {
                    Bundle b = new Bundle();
                    b.putString("from", data.getProgramId());
                    b.putString("load", "program");
                    b.putString("program_id", data.getProgramId());
                    b.putString("program_title", data.getProgramName());
                    b.putString("program_image", data.getProgramThumb150());
                    b.putString("content_origin", "EpisodeFeed");
                    IntentHelper.launch(mContext, ContentDetailActivity.class, b);
                });
                break;
        }

        /** Plays the episode: queues the list, or fetches the episode for talk stories **/
        holder.itemView.setOnClickListener(view -> {
            if (!isTalkStories) {
                // Works on a copy so the adapter's list is untouched. Removing every element equal
                // to a new Episode() and every null (progress rows) happens before queueing, while
                // position is still the index in the unfiltered adapter list.
                ArrayList<Episode> queue = new ArrayList<>(mDataList);
                queue.removeAll(Collections.singleton(new Episode()));
                queue.removeAll(Collections.singleton(null));
                PlaybackHelper.setTalkQueueAndPlay(queue, position);
            } else {
                // Talk stories play a single episode fetched by its podcast id instead of queueing
                // the list.
                PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, data.getPodcastId());
            }
        });
    }

    /**
     * Holder for template 1 rows; views are looked up once here so binding does no view searches.
     */
    private class TemplateOneHolder extends RecyclerView.ViewHolder {
        ImageView ivPodcastImage;
        TextView tvPodcastTitle, tvPodcastDesc, tvPodcastDuration;
        ProgressBar progressPodcastCurrentDur;

        public TemplateOneHolder(View itemView) {
            super(itemView);
            ivPodcastImage = itemView.findViewById(R.id.adapter_episode_podcast_image);
            tvPodcastTitle = itemView.findViewById(R.id.adapter_episode_podcast_title);
            tvPodcastDesc = itemView.findViewById(R.id.adapter_episode_podcast_desc);
            tvPodcastDuration = itemView.findViewById(R.id.adapter_episode_total_duration);
            progressPodcastCurrentDur = itemView.findViewById(R.id.adapter_episode_current_duration);
        }
    }

    /**
     * Card holder for template 2, the only template with a more-menu icon.
     */
    private class TemplateTwoHolder extends RecyclerView.ViewHolder {
        ImageView ivPodcastImage, ivMoreMenu;
        TextView tvPodcastTitle, tvPodcastDesc, tvPodcastDuration;
        ProgressBar progressPodcastCurrentDur;

        public TemplateTwoHolder(View itemView) {
            super(itemView);
            ivPodcastImage = itemView.findViewById(R.id.adapter_episode_podcast_image);
            tvPodcastTitle = itemView.findViewById(R.id.adapter_episode_podcast_title);
            tvPodcastDesc = itemView.findViewById(R.id.adapter_episode_podcast_desc);
            ivMoreMenu = itemView.findViewById(R.id.iv_more_menu);
            tvPodcastDuration = itemView.findViewById(R.id.adapter_episode_total_duration);
            progressPodcastCurrentDur = itemView.findViewById(R.id.adapter_episode_current_duration);
        }
    }

    /**
     * Feed holder for template 3, which adds the program block: image, title, vendor line, follow
     * button and the container that opens the program page.
     */
    private class TemplateThreeHolder extends RecyclerView.ViewHolder {
        ImageView ivPodcastImage, ivProgramImage;
        TextView tvPodcastTitle, tvPodcastDesc, tvPodcastDuration, tvProgramFollow,
                tvProgramTitle, tvProgramDesc;
        LinearLayout programContainer;

        public TemplateThreeHolder(View itemView) {
            super(itemView);
            ivPodcastImage = itemView.findViewById(R.id.adapter_episode_podcast_image);
            tvPodcastTitle = itemView.findViewById(R.id.adapter_episode_podcast_title);
            tvPodcastDesc = itemView.findViewById(R.id.adapter_episode_podcast_desc);
            tvPodcastDuration = itemView.findViewById(R.id.adapter_episode_total_duration);
            tvProgramFollow = itemView.findViewById(R.id.adapter_episode_program_follow);
            ivProgramImage = itemView.findViewById(R.id.adapter_episode_program_image);
            tvProgramTitle = itemView.findViewById(R.id.adapter_episode_program_title);
            tvProgramDesc = itemView.findViewById(R.id.adapter_episode_program_desc);
            programContainer = itemView.findViewById(R.id.program_container);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for a null entry, AD_LARGE_DYNAMIC when the type equals "AD_LARGE_DYNAMIC"
        // ignoring case, and the base type 0 otherwise, including an empty type. Any exception,
        // such as an index past the end, falls back to the base type.
        try {
            Episode contentData = mDataList.get(position);
            if (contentData == null) {
                return -1;
            }
            if (!TextUtils.isEmpty(contentData.getType())) {
                if (contentData.getType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                    return AD_LARGE_DYNAMIC;
                } else if(mDataList.get(position) != null){
                    return super.getItemViewType(position);
                } else {
                    return -1;
                }
            } else if(mDataList.get(position) != null){
                return super.getItemViewType(position);
            } else {
                return -1;
            }
        } catch (Exception e) {
            return super.getItemViewType(position);
        }
    }

    /**
     * Fills the bar with the percent of the episode already played, hidden below 10 percent.
     */
    private void setCurrentDurationProgress(ProgressBar progressBar, int position) {
        try {
            // The "0" test is textual, so "0.0" passes it and rounds to a zero total; the
            // resulting ArithmeticException, like a parse error or a null duration, is swallowed
            // and leaves the bar as it was.
            if (!mDataList.get(position).getTotalDuration().equalsIgnoreCase("0")) {
                int totalDuration = Math.round(Float.parseFloat(mDataList.get(position).getTotalDuration()));
                int currentDuration = Math.round(Float.parseFloat(mDataList.get(position).getCurrentDuration()));

                // Integer percent: total "1800" and current "450.4" round to 1800 and 450, giving
                // 45000 / 1800 = 25, which is shown; a current of "150" gives 8, which is hidden.
                int progress = (currentDuration * 100) / totalDuration;
                progressBar.setProgress(progress);

                if (progress < 10) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex){

        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows. With 25 episodes, TalkProgramFragment shows 10 and
        // any other screen shows all 25.
        if (mDataList != null && mDataList.size() > 0) {
            if(simpleName.equalsIgnoreCase(TalkProgramFragment.class.getSimpleName())) {
                if(mDataList.size() > 10) {
                    return 10;
                } else {
                    return mDataList.size();
                }
            } else {
                return mDataList.size();
            }
        }
        return 0;
    }

    public void setData(ArrayList mDataList) {
        // Only a different list instance triggers a refresh; passing the same list after changing
        // it in place does not notify, so the caller must notify itself. The raw ArrayList
        // parameter is stored without checking its element type.
        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Re-arms load-more; call it once the new items are in place, or the scroll listener never
     * asks again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
