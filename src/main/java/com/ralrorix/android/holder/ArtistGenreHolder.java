package com.ralrorix.android.holder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.ArtistGenres;
import com.ralrorix.android.data.Channel;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

/**
 * Genre row of the artist page. Tapping a genre reopens the artist page filtered to it, and tapping
 * the selected genre again removes the filter. When the artist sings in more than one language,
 * the link beside the title picks the language (channel) the page is loaded in.
 */
public class ArtistGenreHolder extends RecyclerView.ViewHolder {

    private TextView sectionTitleTV;
    private TextView sectionChannels;
    private RecyclerView mRecyclerView;
    /**
     * The artist the page shows, sent back with every reload.
     */
    public Artist holderArtistData;
    /**
     * The artist's languages. It must be set before mArtistGenreAdapter.setData, which decides
     * whether the language link shows.
     */
    public ArrayList<Channel> holderChannelList = new ArrayList<>();
    public ArtistGenreAdapter mArtistGenreAdapter;

    private ArtistGenreHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionChannels = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        sectionTitleTV.setText("Genres");
        sectionChannels.setText(R.string.channels);
        sectionChannels.setOnClickListener(view -> showChannelMenu(context));

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        mRecyclerView.setLayoutManager(layoutManager);

        mArtistGenreAdapter = new ArtistGenreAdapter();
        mRecyclerView.setAdapter(mArtistGenreAdapter);
    }

    public static ArtistGenreHolder create(Context context, ViewGroup parent) {
        return new ArtistGenreHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }

    /**
     * Lists the artist's languages by name. Picking one reloads the page in that channel; the
     * genre filter the page already has is kept by the page itself.
     */
    private void showChannelMenu(Context context) {
        PopupMenu popupMenu = new PopupMenu(context, sectionChannels);
        for (int i = 0; i < holderChannelList.size(); i++) {
            popupMenu.getMenu().add(0, i, i, holderChannelList.get(i).getChannelName());
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", holderArtistData);
            bundle.putString("SELECTED_CHANNEL", holderChannelList.get(item.getItemId()).getChlId());
            IntentHelper.launch(context, ArtistOverviewHomeActivity.class, bundle);
            return true;
        });
        popupMenu.show();
    }

    /**
     * Genre chips of the row. The selected chip has the button fill, the others the secondary
     * fill.
     */
    public class ArtistGenreAdapter extends RecyclerView.Adapter<ArtistGenreAdapter.ItemViewHolder> {

        private Context mContext;
        private ArrayList<ArtistGenres> mGenreList = new ArrayList<>();
        private Artist mArtist;
        /**
         * -1 when no genre filters the page.
         */
        private int selectedIndex = -1;

        public void setArtistData(Artist artist) {
            this.mArtist = artist;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        /**
         * Called last when the row is bound, after the channel list and the selection are set.
         */
        public void setData(Context context, ArrayList genreList) {
            this.mContext = context;
            this.mGenreList = genreList;
            if (holderChannelList.size() > 1) {
                sectionChannels.setVisibility(View.VISIBLE);
            } else {
                sectionChannels.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trending_tag, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            ArtistGenres genre = mGenreList.get(position);
            holder.tvTitle.setText(genre.getValue());
            if (position == selectedIndex) {
                holder.tvTitle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_card_btn_bg_fill));
            } else {
                holder.tvTitle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_card_text_secondary_fill));
            }
            holder.itemView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", mArtist);
                // The selected genre toggles off, which reloads the page without a genre.
                if (holder.getAdapterPosition() == selectedIndex) {
                    bundle.putString("artist_genre", "");
                } else {
                    bundle.putString("artist_genre", genre.getKey());
                }
                IntentHelper.launch(mContext, ArtistOverviewHomeActivity.class, bundle);
            });
        }

        @Override
        public int getItemCount() {
            return mGenreList.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_item_title);
            }
        }
    }
}
