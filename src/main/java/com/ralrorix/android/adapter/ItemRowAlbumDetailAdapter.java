/*
 * Shows a list of Album objects in a RecyclerView, where each item becomes either a large ad
 * holder or an album row, and rows look different when simpleClassName equals BrowseTabFragment's
 * simple name. Tapping a row opens ContentDetailActivity with the album's fields and the origin
 * given to setOrigin. For fast scrolling the adapter acts as a SectionIndexer: getSections
 * rebuilds mSectionPositions, and getPositionForSection reads it, so getSections has to run first.
 * The type filter swaps mDataList for its matches and refreshes the list, and getFilteredResult
 * returns whatever list is current.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.fragment.BrowseTabFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;
import com.ralrorix.android.widget.RecyclerView.FastScrollRecyclerView;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class ItemRowAlbumDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, Filterable {

    /**
     * View-type codes. getItemViewType returns them and onCreateViewHolder branches on them.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int ALBUM_FEED = 2;
    private Context mContext;
    private String simpleClassName;
    private ArrayList<Album> mDataList;
    private RecyclerView mRecyclerView;
    private TypeFilter mFilter;
    private String contentOrigin;
    /**
     * Adapter position of the first item in each section, in the same order as the array returned
     * by getSections. It stays null until getSections runs.
     */
    private ArrayList <Integer> mSectionPositions;

    /**
     * Only used in browse mode, to change bottom padding while binding; when it is null the
     * padding is left as it is.
     */
    private FastScrollRecyclerView mFastScrollRecyclerView;


    /**
     * The list reference is stored as given, so the caller and the adapter share one list until a
     * filter result replaces it.
     */
    public ItemRowAlbumDetailAdapter(Context context, String simpleClassName, ArrayList<Album> mDataList, RecyclerView mRecyclerView) {
        this.mContext = context;
        this.simpleClassName = simpleClassName;
        this.mDataList = mDataList;
        this.mRecyclerView = mRecyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad items get their own holder. Every other type gets an ItemViewHolder whose layout
        // depends on the host screen.
        if (viewType == AD_LARGE_DYNAMIC) {
            return AdViewLargeDynamicHolder.create(mContext, parent);
        } else {
            if (simpleClassName.equalsIgnoreCase(BrowseTabFragment.class.getSimpleName())) {
                return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_row_album_detail_browse, parent, false));
            } else {
                return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_row_album_detail, parent, false));
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Ad holders are never filled here, and RecyclerView.NO_POSITION (-1) is skipped, so every
        // later step sees a real album row.
        if (position == -1 || holder.getItemViewType() == AD_LARGE_DYNAMIC) {
            return;
        }

        if (simpleClassName.equalsIgnoreCase(BrowseTabFragment.class.getSimpleName())) {
            if (mFastScrollRecyclerView != null){
                // Bottom padding is added while the last row is being bound, so it can clear the
                // bottom sheet's peek height. Any other bind resets it to zero only while the last
                // row is not shown.
                if ((position == mDataList.size() - 1)) {
                    mFastScrollRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
                } else if (mFastScrollRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
                    mFastScrollRecyclerView.setPadding(0, 0, 0, 0);
                }
            }
        }

        // The cast is valid because the ad type has already returned above.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        final Album album = mDataList.get(position);
        // The listener keeps the album from this bind. The bundle carries the album id under both
        // "from" and "album_id".
        holder.itemView.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("from", album.getAlbumId());
            bundle.putString("load", "album");
            bundle.putString("album_id", album.getAlbumId());
            bundle.putString("album_title", album.getAlbumName());
            bundle.putString("album_year", album.getAlbumYear());
            bundle.putString("album_language", album.getLanguage());
            bundle.putString("album_image", album.getAlbumArt());
            bundle.putString("content_origin", contentOrigin);
            // On Lollipop and later, the cover's transition name is set to the album id so the
            // detail screen can animate the shared image. Older versions use a plain launch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemViewHolder.ivAlbumCdImage.setTransitionName(album.getAlbumId());
                IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, itemViewHolder.ivAlbumCdImage, album.getAlbumId());
            } else {
                IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            }
        });

        // This view can be missing from the inflated layout, in which case findViewById gave null
        // and no menu is wired.
        if (itemViewHolder.ivMoreMenu != null) {
            itemViewHolder.ivMoreMenu.setOnClickListener(v -> Helper.showAlbumMoreMenu(mContext, album, contentOrigin));
        }

        // When there is no art, the pending Glide load is cancelled and the drawable is cleared,
        // so a recycled row does not keep the cover of the album it showed before.
        if (!TextUtils.isEmpty(album.getAlbumArt())) {
            GlideApp.with(mContext).load(album.getAlbumArt()).into(itemViewHolder.ivAlbumCdImage);
        } else {
            GlideApp.with(mContext).clear(itemViewHolder.ivAlbumCdImage);
            itemViewHolder.ivAlbumCdImage.setImageDrawable(null);
        }

        // The title falls back to the English name when the main name is empty.
        if (TextUtils.isEmpty(album.getAlbumName())) {
            itemViewHolder.tvAlbumTitle.setText(album.getAlbumNameEn());
        } else {
            itemViewHolder.tvAlbumTitle.setText(album.getAlbumName());
        }

        // The subtitle uses music, then actors, and otherwise is set to an empty string so a
        // recycled row's old text is overwritten.
        if (!TextUtils.isEmpty(album.getMusic())) {
            itemViewHolder.tvMusicDirectorName.setText(album.getMusic());
        } else if (!TextUtils.isEmpty(album.getActors())) {
            itemViewHolder.tvMusicDirectorName.setText(album.getActors());
        } else {
            itemViewHolder.tvMusicDirectorName.setText("");
        }

        // Only the non-browse layout fills the artists line and the follower info. INVISIBLE hides
        // the views but keeps their space, so the row height stays the same.
        if (!simpleClassName.equalsIgnoreCase(BrowseTabFragment.class.getSimpleName())) {

            itemViewHolder.tvArtistsList.setText(album.getMusic());
            if (album.getFavCount() != 0) {
                itemViewHolder.ivAlbumFavIcon.setVisibility(View.VISIBLE);
                itemViewHolder.tvFollowersCount.setVisibility(View.VISIBLE);
                // The plural form is chosen from the count, which is also placed in the text, e.g.
                // 1 gives the singular "follower" form and 5 the plural.
                itemViewHolder.tvFollowersCount.setText(mContext.getResources().getQuantityString(R.plurals.follower, album.getFavCount(), album.getFavCount()));
            } else {
                itemViewHolder.ivAlbumFavIcon.setVisibility(View.INVISIBLE);
                itemViewHolder.tvFollowersCount.setVisibility(View.INVISIBLE);
            }

        }


    }

    @Override
    public int getItemViewType(int position) {
        Album album = mDataList.get(position);
        // An item counts as an ad only when its type string is "AD_LARGE_DYNAMIC", in any letter
        // case. A null or empty type is an album row.
        if (!TextUtils.isEmpty(album.getType()) && album.getType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
            return AD_LARGE_DYNAMIC;
        } else {
            return ALBUM_FEED;
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * After filtering this is the filter's result list, not the list passed to the constructor.
     */
    public ArrayList<Album> getFilteredResult() {
        return mDataList;
    }

    /**
     * Builds the fast-scroll labels in one pass, and a label is recorded only the first time it
     * appears. In DECADE mode the label is the first four characters of the year: years "1995",
     * "1995", "2001" give labels 1995 and 2001 at positions 0 and 2, and a null or shorter year
     * throws and stays "#". Otherwise the label is the first letter of the name, with only the
     * English-name fallback upper-cased. A label that parses as a number is merged into "#".
     */
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<String>();
        mSectionPositions = new ArrayList<Integer>();
        int size = 0;
        if(PreferenceManager.getBrowseSortBy().equalsIgnoreCase("DECADE")){
            size = mDataList.size();
            for (int i = 0; i < size; i++) {
                String section = "#";
                try {
                    section = mDataList.get(i).getAlbumYear().substring(0,4);
                } catch (Exception e) { }
                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
        } else {
            size = mDataList.size();
            for (int i = 0; i < size; i++) {
                String section = "#";
                try {
                    if (mDataList.get(i).getAlbumName().length() >= 1) {
                        section = mDataList.get(i).getAlbumName().substring(0, 1);
                    } else {
                        section = mDataList.get(i).getAlbumNameEn().substring(0, 1).toUpperCase();
                    }
                } catch (Exception e) { }
                if(isNumeric(section)){
                    section = "#";
                }
                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Reads the positions from the most recent getSections call. sectionIndex has to be inside
        // that list.
        return mSectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    /**
     * Parses with the default-locale NumberFormat starting at index 0 and returns true only when
     * the whole string was used. For example, "7" moves the index to 1, equal to the length, so
     * true; "A" leaves it at 0, so false.
     */
    private static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    /**
     * Created once, from the list current at the first call, so later filters always start from
     * that list and not from the previous result.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new TypeFilter(mDataList, this);
        }
        return mFilter;
    }

    public void setOrigin(String origin) {
        this.contentOrigin = origin;
    }

    /**
     * Keeps only albums whose type equals the constraint, ignoring case. Albums with a null type
     * are dropped.
     */
    public class TypeFilter extends Filter {

        ArrayList<Album> mTypeListFilter;
        ItemRowAlbumDetailAdapter mAdapter;

        TypeFilter(ArrayList<Album> filteredList, ItemRowAlbumDetailAdapter mAdapter) {
            this.mAdapter = mAdapter;
            this.mTypeListFilter = filteredList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            //CHECK TO AVOID NULL EXCEPTION
            if (constraint == null || constraint.length() <= 0) {
                // An empty constraint returns the source list itself, which restores the full
                // list.
                results.count = mTypeListFilter.size();
                results.values = mTypeListFilter;
            } else {
                //STORE OUR FILTERED ALBUMS
                ArrayList<Album> filteredList = new ArrayList<>();

                for (int i = 0; i < mTypeListFilter.size(); i++) {
                    if (mTypeListFilter.get(i).getType() != null && mTypeListFilter.get(i).getType().toLowerCase().equalsIgnoreCase(constraint.toString())) {
                        filteredList.add(mTypeListFilter.get(i));
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter's list is replaced with the result, and a full notify redraws every row,
            // so section positions must be rebuilt through getSections.
            mAdapter.mDataList = (ArrayList<Album>) results.values;
            //REFRESH
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needed only for the browse-mode bottom padding in onBindViewHolder.
     */
    public void setFastScrollRecyclerView(FastScrollRecyclerView mFastScrollRecyclerView) {
        this.mFastScrollRecyclerView = mFastScrollRecyclerView;
    }

    /**
     * Looks up the row views once per holder. A view whose id is not in the inflated layout stays
     * null, which is why onBindViewHolder checks ivMoreMenu for null.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        private SelectableRoundedImageView ivAlbumCdImage;
        private TextView tvAlbumTitle;
        private TextView tvMusicDirectorName;
        private TextView tvFollowersCount;
        private ImageView ivAlbumFavIcon;
        private TextView tvArtistsList;
        private ImageView ivMoreMenu;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            ivAlbumCdImage = itemView.findViewById(R.id.iv_album_cd_image);
            tvAlbumTitle = itemView.findViewById(R.id.tv_album_title);
            tvMusicDirectorName = itemView.findViewById(R.id.tv_music_director_name);
            tvFollowersCount = itemView.findViewById(R.id.tv_album_followers_count);
            ivAlbumFavIcon = itemView.findViewById(R.id.iv_album_fav_icon);
            tvArtistsList = itemView.findViewById(R.id.tv_artists_list);
            ivMoreMenu = itemView.findViewById(R.id.iv_more_menu);
        }


    }

}
