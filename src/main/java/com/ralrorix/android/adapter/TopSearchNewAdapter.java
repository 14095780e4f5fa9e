/*
 * Turns a list of TopSearch results into search rows. Each row gets a title, a subtitle built
 * according to getSource(), a round or square thumbnail loaded with Glide, and a type indicator.
 * Taps go to detail screens or to PlaybackHelper, again chosen by source. The constructor
 * registers a scroll listener that calls the OnLoadMoreListener once the end of the list comes
 * near, then makes no further calls until the caller invokes setLoaded(). setData swaps in a new
 * list, and each bind reads by position from whichever list is current in mDataList.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

import java.util.ArrayList;

import ralrorix.devotional.android.data.TopSearch;

public class TopSearchNewAdapter extends RecyclerView.Adapter{

    private ArrayList<TopSearch> mDataList;
    private RecyclerView mRecyclerView;
    private Context mContext;
    private String tag;

    /**
     * Set after construction through setOnLoadMoreListener. While it is null, the scroll listener
     * still sets loading, so nothing more is requested until setLoaded() clears it.
     */
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * True from the moment a load-more is triggered until setLoaded() runs; it keeps the many
     * onScrolled calls during one scroll from firing the listener again for the same page.
     */
    private boolean loading = false;
    private int totalItemCount = 0;
    private int lastVisibleItem;
    /**
     * Number of positions between the last visible row and the item count at or under which the
     * next page is requested.
     */
    private int visibleThreshold = 10;

    public TopSearchNewAdapter(Context context, ArrayList<TopSearch> dataList, RecyclerView recyclerView, String tag) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mRecyclerView = recyclerView;
        this.tag = tag;

        // The RecyclerView must use a LinearLayoutManager or a subclass, because onScrolled casts
        // the layout manager to read the last visible position.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Example: with 30 items and the last visible position 20, 30 <= 20 + 10 fires the
                // listener; at position 19, 30 > 29 and nothing happens.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null)
                        onLoadMoreListener.onLoadMore();
                    // Set even when no listener is registered, so a listener attached later is not
                    // called until setLoaded() runs.
                    loading = true;
                }
            }
        });
    }

    /**
     * Acts only when a different list instance is passed. It reports the data set as changed.
     * Appending to the same instance and passing it again does nothing, so the caller has to notify
     * the adapter itself.
     */
    public void setData(ArrayList<TopSearch> list) {
        if (mDataList != list){
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    /**
     * The owner must call this after each page is handled; until then the scroll listener never
     * requests another page.
     */
    public void setLoaded() {
        loading = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored and binding can cast straight
        // back to ItemViewHolder.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_listen, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder)holder;
        // The listeners set below capture this item, so each rebind replaces the previous row's
        // handlers with ones for the new item.
        TopSearch searchDetails = mDataList.get(position);

        viewHolder.tvTitle.setText(Helper.toCamelCase(searchDetails.getTitle()));
        // A language part is added only when getChId() is non-empty; str collects the prefix
        // before it, and its length marks where the secondary styling starts.
        if (!TextUtils.isEmpty(searchDetails.getChId())) {
            String str = "";
            String text;
            // Source values are matched here as exact, case-sensitive strings, while the icon and
            // click logic below use equalsIgnoreCase.
            switch (searchDetails.getSource()) {
                case "celeb":
                case "radio":{
                    // For celeb and radio rows the order is subtitle, cast type name, then the
                    // converted chId, joined with the mid_dot_space string; an empty part is left
                    // out along with its separator.
                    if (!TextUtils.isEmpty(searchDetails.getCastTypeName())) {
                        if (!TextUtils.isEmpty(searchDetails.getSubTitle())) {
                            str = Helper.toCamelCase(searchDetails.getSubTitle()) + mContext.getResources().getString(R.string.mid_dot_space) + Helper.toCamelCase(searchDetails.getCastTypeName());
                        } else {
                            str = Helper.toCamelCase(searchDetails.getCastTypeName());
                        }
                        text = str + mContext.getResources().getString(R.string.mid_dot_space) + Helper.convertCodeToLanguage(searchDetails.getChId());
                    } else if (!TextUtils.isEmpty(searchDetails.getSubTitle())) {
                        str = Helper.toCamelCase(searchDetails.getSubTitle());
                        text = str + mContext.getResources().getString(R.string.mid_dot_space) + Helper.convertCodeToLanguage(searchDetails.getChId());
                    } else {
                        text = Helper.convertCodeToLanguage(searchDetails.getChId());
                    }
                }break;
                case "track":
                case "album":{
                    // For track and album rows the order is subtitle, release year, then the
                    // converted chId, with empty parts left out.
                    if (!TextUtils.isEmpty(searchDetails.getRelYear())) {
                        if (!TextUtils.isEmpty(searchDetails.getSubTitle())) {
                            str = Helper.toCamelCase(searchDetails.getSubTitle()) + mContext.getResources().getString(R.string.mid_dot_space) + Helper.toCamelCase(searchDetails.getRelYear());
                            text = str + mContext.getResources().getString(R.string.mid_dot_space) + Helper.convertCodeToLanguage(searchDetails.getChId());
                        } else if(searchDetails.getRelYear().equalsIgnoreCase("0")){
                            text = "" + Helper.convertCodeToLanguage(searchDetails.getChId());
                        } else {
                            str = Helper.toCamelCase(searchDetails.getRelYear());
                            text = str + mContext.getResources().getString(R.string.mid_dot_space) + Helper.convertCodeToLanguage(searchDetails.getChId());
                        }
                    } else if (!TextUtils.isEmpty(searchDetails.getSubTitle())) {
                        str = Helper.toCamelCase(searchDetails.getSubTitle());
                        text = str + mContext.getResources().getString(R.string.mid_dot_space) + Helper.convertCodeToLanguage(searchDetails.getChId());
                    } else {
                        text = Helper.convertCodeToLanguage(searchDetails.getChId());
                    }
                }break;
                default:{
                    if (!TextUtils.isEmpty(searchDetails.getSubTitle())) {
                        str = Helper.toCamelCase(searchDetails.getSubTitle());
                        text = str + mContext.getResources().getString(R.string.mid_dot_space) + Helper.convertCodeToLanguage(searchDetails.getChId());
                    } else {
                        text = Helper.convertCodeToLanguage(searchDetails.getChId());
                    }
                }
            }

            // everything after the prefix (the language part) is styled as secondary text
            SpannableString ss = new SpannableString(text);
            // When str is empty there is no prefix, and both spans start at 0 and cover the entire
            // text.
            ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_secondary)) ,
                    str.length(), text.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.text_standard)),
                    str.length(), text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.tvSubTitle.setText(ss);
        } else if (!TextUtils.isEmpty(searchDetails.getSubTitle())){
            viewHolder.tvSubTitle.setText(Helper.toCamelCase(searchDetails.getSubTitle()));
        } else {
            // Last fallback shows the source kind itself as the subtitle.
            viewHolder.tvSubTitle.setText(Helper.toCamelCase(searchDetails.getSource()));
        }
        // Both branches set the oval flag because holders are recycled; a holder reused from a
        // celeb row would otherwise stay round. The cast requires the layout's thumbnail to be a
        // SelectableRoundedImageView.
        if (searchDetails.getSource().equalsIgnoreCase("celeb")) {
            ((SelectableRoundedImageView)viewHolder.ivThumb).setOval(true);
        } else {
            ((SelectableRoundedImageView)viewHolder.ivThumb).setOval(false);
        }
        // The default square image shows while loading and stays if the load fails.
        GlideApp.with(mContext)
                .load(searchDetails.getImage())
                .placeholder(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .into(viewHolder.ivThumb);
        // Each branch sets play visibility, icon and background together, so recycled rows carry
        // nothing over from their previous source. Only track rows show ivPlay, and INVISIBLE
        // keeps its space in the layout.
        if (searchDetails.getSource().equalsIgnoreCase("track")) {
            viewHolder.ivPlay.setVisibility(View.VISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_play_solid_white_small);
            viewHolder.ivIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_accent_fill));
        } else if (searchDetails.getSource().equalsIgnoreCase("celeb")) {
            viewHolder.ivPlay.setVisibility(View.INVISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_radio_white);
            viewHolder.ivIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_accent_fill));
        } else if (searchDetails.getSource().equalsIgnoreCase("radio")) {
            viewHolder.ivPlay.setVisibility(View.INVISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_radio_white);
            viewHolder.ivIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_accent_fill));
        } else if (searchDetails.getSource().equalsIgnoreCase("album")) {
            // Album, program and unrecognised sources show an arrow on the card colour instead of
            // the accent shape.
            viewHolder.ivPlay.setVisibility(View.INVISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_right_arrow_primary);
            viewHolder.ivIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.card_background));
        } else if (searchDetails.getSource().equalsIgnoreCase("program")) {
            viewHolder.ivPlay.setVisibility(View.INVISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_right_arrow_primary);
            viewHolder.ivIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.card_background));
        } else if (searchDetails.getSource().equalsIgnoreCase("episode")) {
            viewHolder.ivPlay.setVisibility(View.INVISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_play_solid_white_small);
            viewHolder.ivIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_accent_fill));
        } else {
            viewHolder.ivPlay.setVisibility(View.INVISIBLE);
            viewHolder.ivIndicator.setImageResource(R.drawable.ic_right_arrow_primary);
            viewHolder.ivIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.card_background));
        }

        // Most sources forward an indicator tap to the row click handler below. Celeb instead
        // opens the radio directly, not the artist screen that the row opens. Sources not listed
        // ignore the tap.
        viewHolder.ivIndicator.setOnClickListener(view -> {
            if (searchDetails.getSource().equalsIgnoreCase("album")) {
                viewHolder.itemView.performClick();
            } else if (searchDetails.getSource().equalsIgnoreCase("celeb")) {
                PlaybackHelper.openRadio(mContext, searchDetails.getChId(), searchDetails.getTitle(), searchDetails.getType(), searchDetails.getImage());
            } else if (searchDetails.getSource().equalsIgnoreCase("radio")) {
                viewHolder.itemView.performClick();
            } else if (searchDetails.getSource().equalsIgnoreCase("track")) {
                viewHolder.itemView.performClick();
            } else if (searchDetails.getSource().equalsIgnoreCase("program")) {
                viewHolder.itemView.performClick();
            } else if (searchDetails.getSource().equalsIgnoreCase("episode")) {
                viewHolder.itemView.performClick();
            }
        });

        // Only track rows react here. Setting the listener makes the thumbnail clickable, so for
        // other sources a tap on the thumbnail is consumed and does not reach the row.
        viewHolder.ivThumb.setOnClickListener(view -> {
            if (searchDetails.getSource().equalsIgnoreCase("track")) {
                // The row's id fills both id arguments, and the source string is passed through
                // unchanged.
                PlaybackHelper.fetchAndPlayBySongIds(searchDetails.getId(), searchDetails.getSource(), searchDetails.getId(), true);
            }
        });

        // Row taps are dispatched by source. Album and program open ContentDetailActivity, celeb
        // opens the artist overview, and radio starts radio playback. Track opens song info,
        // episode fetches its details and plays it, and other sources do nothing.
        viewHolder.itemView.setOnClickListener(view -> {
            if (searchDetails.getSource().equalsIgnoreCase("album")) {
                // Only the album launch is wrapped; an exception while building the bundle or
                // launching is printed and the tap has no further effect.
                try {
                    Bundle args = new Bundle();
                    args.putString("from", "");
                    args.putString("load", "album");
                    args.putString("album_id", searchDetails.getId());
                    args.putString("album_title", searchDetails.getTitle());
                    args.putString("album_year", searchDetails.getRelYear());
                    args.putString("album_language", searchDetails.getChId());
                    args.putString("album_image", searchDetails.getImage());
                    IntentHelper.launchWithAnimation(mContext, ContentDetailActivity.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (searchDetails.getSource().equalsIgnoreCase("celeb")) {
                // The artist screen receives a Parcelable Artist built from the search fields: the
                // title fills both name fields and getType() becomes the cast type.
                Artist artist = new Artist();
                artist.setName(searchDetails.getTitle());
                artist.setNameEn(searchDetails.getTitle());
                artist.setCastType(searchDetails.getType());
                artist.setLanguageCode(searchDetails.getChId());
                artist.setCastTypeName(searchDetails.getCastTypeName());
                artist.setProfileImage(searchDetails.getImage());
                Bundle args = new Bundle();
                args.putParcelable("data", artist);
                args.putString("content_origin", "Search");
                IntentHelper.launch(mContext, ArtistOverviewHomeActivity.class, args);
            } else if (searchDetails.getSource().equalsIgnoreCase("radio")) {
                PlaybackHelper.openRadio(mContext, searchDetails.getChId(), searchDetails.getTitle(), searchDetails.getType(), searchDetails.getImage());
            } else if (searchDetails.getSource().equalsIgnoreCase("track")) {
                Bundle args = new Bundle();
                args.putString("id", searchDetails.getId());
                IntentHelper.launch(mContext, SongInfoDetailsActivity.class, args);
            } else if (searchDetails.getSource().equalsIgnoreCase("program")) {
                // Program rows pass their id as both "from" and "program_id". They open without
                // the launch animation used for albums.
                Bundle args = new Bundle();
                args.putString("from", searchDetails.getId());
                args.putString("load", "program");
                args.putString("program_id", searchDetails.getId());
                args.putString("program_title", searchDetails.getTitle());
                args.putString("program_image", searchDetails.getImage());
                args.putString("content_origin",
                        "SearcvhEpisodeFeed");
                IntentHelper.launch(mContext, ContentDetailActivity.class, args);
            } else if (searchDetails.getSource().equalsIgnoreCase("episode")) {
                PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, searchDetails.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be created before any data arrives.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    /**
     * Looks up the row's views once, so binds do not repeat findViewById.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvSubTitle;
        ImageView ivThumb, ivIndicator, ivPlay;

        ItemViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_search_title);
            tvSubTitle = itemView.findViewById(R.id.tv_search_subtitle);
            ivThumb = itemView.findViewById(R.id.iv_search_thumb);
            ivIndicator = itemView.findViewById(R.id.iv_type_indicator);
            ivPlay = itemView.findViewById(R.id.iv_play);
        }
    }
}
