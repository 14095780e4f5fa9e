/*
 * Shows a mixed list of Radio, Song and Episode objects as browser rows, choosing how to bind each
 * row by the element's runtime class through getItemViewType. Radio rows open a station, or open
 * RadioActivity for an entry with an empty English name. Song rows start live radio in the song's
 * language, and Episode rows hand the list to talk playback from the tapped position. After each
 * action the shared click listener gets the tapped view, and an analytics event is sent for every
 * row kind except the RadioActivity entry. The layout depends only on the isLiveData flag, so
 * setLiveData is called before rows are created.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.RadioActivity;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PlayerBrowserAdapter extends RecyclerView.Adapter<PlayerBrowserAdapter.ViewHolder> {

    Context mContext;
    private ArrayList mDataList;
    private View.OnClickListener mListener;
    /**
     * Picks between the live and the player browser layout for every row this adapter inflates.
     */
    private boolean isLiveData = false;

    public PlayerBrowserAdapter(Context context, ArrayList<Object> mDataList, View.OnClickListener listener) {
        this.mContext = context;
        this.mDataList = mDataList;
        this.mListener = listener;
    }

    /**
     * Holders already created keep their layout; the flag affects only rows inflated afterwards,
     * and the adapter is not notified.
     */
    public void setLiveData(boolean liveData) {
        this.isLiveData = liveData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The view type is not consulted, and the holder looks up the same view ids in whichever
        // layout is inflated.
        if (isLiveData) {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_live_browser, parent, false);
        } else {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_player_browser, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Each case casts the element to the class that getItemViewType matched, so the two
        // methods must agree on the numbers 1, 2 and 3.
        switch (getItemViewType(position)) {

            case 1:

                final Radio mRadio = (Radio) mDataList.get(position);

                // An empty English name marks the entry as the More Radios link rather than a
                // station.
                if (!TextUtils.isEmpty(mRadio.getNameEn())) {

                    holder.mTitle.setText(mRadio.getName());

                    holder.mSubTitle.setText(mRadio.getCastTypeName());

                    // With multiple languages on and a channel id present, the subtitle becomes
                    // the cast type, then a bullet between non-breaking spaces, then the language
                    // named from the channel id. The text is camel-cased and parsed as HTML so the
                    // entities render. Otherwise it is just the camel-cased cast type. Either way
                    // it replaces the plain text set above.
                    if (PreferenceManager.isMultiLanguageEnabled() && !TextUtils.isEmpty(mRadio.getChId())) {
                        String castType = mRadio.getCastTypeName() + " &#160; &#8226; &#160;" + Helper.convertCodeToLanguage(mRadio.getChId());
                        holder.mSubTitle.setText(Html.fromHtml(Helper.toCamelCase(castType)));
                    } else {
                        holder.mSubTitle.setText(Helper.toCamelCase(mRadio.getCastTypeName()));
                    }


                    // Gravity, shape and visibility are set explicitly because a recycled holder
                    // may last have shown the centred, imageless More Radios row.
                    holder.mTitle.setGravity(Gravity.START);
                    holder.mSubTitle.setGravity(Gravity.START);
                    holder.mImageView.setOval(true);
                    holder.mImageView.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(mRadio.getProfileImage())) {
                        Picasso.get().load(mRadio.getProfileImage())
                                .into(holder.mImageView);
                    } else {
                        // Cancelling the pending load keeps an earlier row's image from arriving
                        // in this recycled view after it is cleared.
                        Picasso.get().cancelRequest(holder.mImageView);
                        holder.mImageView.setImageDrawable(null);
                    }
                    holder.itemView.setOnClickListener(v -> {
                        PlaybackHelper.openRadio(mContext, mRadio.getChId(), mRadio.getName(), mRadio.getCastTypeName(), mRadio.getProfileImage());
                        mListener.onClick(v);
                        EventHelper.playerTabContent("Radio");
                    });
                } else {
                    // The link row hides the image, centres its text and leaves the subtitle
                    // empty.
                    holder.mTitle.setText("More Radios");
                    holder.mSubTitle.setText("");
                    holder.mTitle.setGravity(Gravity.CENTER);
                    holder.mSubTitle.setGravity(Gravity.CENTER);
                    holder.mImageView.setOval(false);
                    holder.mImageView.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v -> {
                        IntentHelper.launchStandAlone(mContext, RadioActivity.class, Bundle.EMPTY, true);
                        mListener.onClick(v);
                    });
                }

                break;

            case 2:

                final Song mSong = (Song) mDataList.get(position);

                holder.mSubTitle.setText(Helper.convertCodeToLanguage(mSong.getLanguage()));

                // The program name is shown when present; otherwise the song title is used.
                if (!TextUtils.isEmpty(mSong.getProgramName())) {
                    holder.mTitle.setText(mSong.getProgramName());
                } else {
                    holder.mTitle.setText(mSong.getSongTitle());
                }


                holder.mImageView.setOval(true);
                if (!TextUtils.isEmpty(mSong.getAlbumArt())) {
                    Picasso.get().load(mSong.getAlbumArt())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.mImageView);
                } else {
                    Picasso.get().cancelRequest(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_square);
                }
                holder.itemView.setOnClickListener(v -> {

                    // The song's language is stored first, then live radio is opened with only the
                    // context.
                    PlaybackHelper.setLiveLanguageCode(mSong.getLanguage());
                    PlaybackHelper.openLiveRadio(mContext);
                    mListener.onClick(v);
                    EventHelper.playerTabContent("Live");

                });

                break;
            case 3:

                final Episode mEpisode = (Episode) mDataList.get(position);

                holder.mTitle.setText(mEpisode.getPodcastTitleDecoded());
                holder.mSubTitle.setText(Html.fromHtml(mEpisode.getProgramName()));

                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                holder.mImageView.setOval(false);
                // Episodes get 4 dp rounded corners, FIT_CENTER scaling and a landscape
                // placeholder instead of the oval image used by the other rows.
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (!TextUtils.isEmpty(mEpisode.getPodcastThumb250())) {
                    Picasso.get().load(mEpisode.getPodcastThumb250())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(holder.mImageView);
                } else {
                    Picasso.get().cancelRequest(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_land);
                }

                holder.itemView.setOnClickListener(v -> {

                    // The whole adapter list, which may also hold Radio and Song items, is passed
                    // together with the tapped position.
                    PlaybackHelper.setTalkQueueAndPlay(mDataList, position);
                    mListener.onClick(v);
                    EventHelper.playerTabContent("Talk");

                });

                break;

        }

    }

    @Override
    public int getItemViewType(int position) {

        // Episode is checked before Song so that it gets its own view type
        if (mDataList.get(position) instanceof Radio) {
            return 1;
        } else if (mDataList.get(position) instanceof Episode) {
            return 3;
        } else if (mDataList.get(position) instanceof Song){
            return 2;
        } else {
            // Any other class falls back to the default type 0, for which onBindViewHolder has no
            // case and binds nothing.
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Looks up the same ids whichever of the two layouts was inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        SelectableRoundedImageView mImageView;
        TextView mTitle;
        TextView mSubTitle;
        TextView tvPlayNow;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_view);
            mTitle = itemView.findViewById(R.id.tv_title);

            mSubTitle = itemView.findViewById(R.id.tv_sub_title);
            tvPlayNow = itemView.findViewById(R.id.tv_play_now);


        }
    }
}
