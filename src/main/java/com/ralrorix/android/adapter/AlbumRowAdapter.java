/*
 * Fills a RecyclerView on an album screen with a mixed list of AlbumItem rows. Each item's
 * viewType picks a holder class in onCreateViewHolder, and onBindViewHolder then fills that holder
 * from the item's fields: the section title in mSkeleton, the payload in mDataList, and mSong. The
 * album id and title, the download flag and the comment listener given to the constructor are
 * passed on to the holders that need them. RecyclerView calls getItemViewType, then
 * onCreateViewHolder, then onBindViewHolder, so both switches must map each type to the same
 * holder class.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.AlbumItem;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.fragment.AlbumFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.AdViewSmartHolder;
import com.ralrorix.android.holder.AdViewSquareHolder;
import com.ralrorix.android.holder.AlbumHolder;
import com.ralrorix.android.holder.AlbumTrackDownloadHolder;
import com.ralrorix.android.holder.ArtistFollowHolder;
import com.ralrorix.android.holder.ArtistHolder;
import com.ralrorix.android.holder.CommentHolder;
import com.ralrorix.android.holder.PaddingHolder;
import com.ralrorix.android.holder.PremiumPromoHolder;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.holder.RalrorixMixHolder;
import com.ralrorix.android.holder.SongRowHolder;
import com.ralrorix.android.holder.ViewMoreCommentsHolder;
import com.ralrorix.android.interfaces.CommentCreateListener;
import com.ralrorix.android.interfaces.SongListener;

import java.util.ArrayList;

public class AlbumRowAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Holds the most recent smart-mix info dialog so that the dialog's own button can dismiss it;
     * each click on the info icon replaces it.
     */
    private AlertDialog dialog;
    private RecyclerView mRecyclerView;
    private SongListener songClickListener;
    private ArrayList<AlbumItem> mDataList;
    /**
     * Read only when an album-track-download holder is created, so that holder keeps the value
     * that was set at that moment.
     */
    private boolean isDownloaded;
    String albumId, albumTitle;
    private CommentCreateListener mNewCommentListener;

    /**
     * The caller's list is stored by reference, not copied, so later edits to that list show up on
     * the next bind or count.
     */
    public AlbumRowAdapter(Context context, SongListener songClickListener, ArrayList<AlbumItem> mDataList, RecyclerView mRecyclerView, boolean isDownloaded, String albumId, String albumTitle, CommentCreateListener mNewCommentListener) {
        this.mContext = context;
        this.mDataList = mDataList;
        this.isDownloaded = isDownloaded;
        this.mRecyclerView = mRecyclerView;
        this.songClickListener = songClickListener;
        this.albumId = albumId;
        this.albumTitle = albumTitle;
        this.mNewCommentListener = mNewCommentListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type without a case here, including unknown values, gets a progress holder. The
        // SMART_AD, AD_LARGE_DYNAMIC and PADDING holders, and this default one, have no case in
        // onBindViewHolder, so they keep whatever state they were created with.
        switch (viewType) {
            case AlbumItem.CAST_CREW:
                return new ArtistHolder(mContext, AlbumFragment.class.getSimpleName(), LayoutInflater.from(mContext).inflate(R.layout.holder_row_inner, parent, false));

            case AlbumItem.CELEB_PROFILE:
                return ArtistFollowHolder.create(parent);

            case AlbumItem.PREMIUM_PROMO:
                return PremiumPromoHolder.create(parent);

            case AlbumItem.RELATED:
                return new AlbumHolder(mContext, AlbumFragment.class.getSimpleName(), mRecyclerView, LayoutInflater.from(mContext).inflate(R.layout.holder_row_inner, parent, false));
            case AlbumItem.SMART_AD:
                return AdViewSmartHolder.create(parent);

            case AlbumItem.SQUARE_AD:
                return AdViewSquareHolder.create(parent);

            case AlbumItem.AD_LARGE_DYNAMIC:
                return AdViewLargeDynamicHolder.create(mContext, parent);

            case AlbumItem.TRACK:
                return SongRowHolder.create(parent, false);

            case AlbumItem.RALRORIX_MIX:
                return new RalrorixMixHolder(mContext, LayoutInflater.from(mContext).inflate(R.layout.holder_row_smart_mix, parent, false));

            case AlbumItem.ALBUM_TRACK_DOWNLOAD:
                return new AlbumTrackDownloadHolder(isDownloaded, LayoutInflater.from(mContext).inflate(R.layout.holder_album_track_download, parent, false));

            case AlbumItem.COMMENT:
                return CommentHolder.create(mContext, parent, albumId, albumTitle, AlbumFragment.class.getSimpleName(), mNewCommentListener);

            case AlbumItem.MORE_COMMENT:
                return ViewMoreCommentsHolder.create(mContext, parent);

            case AlbumItem.PADDING:
                return PaddingHolder.create(parent);

            default:
                return ProgressViewHolder.create(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Switches on the type the holder was created for. The casts below rely on
        // onCreateViewHolder having built the matching class for each type.
        switch (holder.getItemViewType()) {
            case AlbumItem.CAST_CREW:
                ArtistHolder artistHolder = (ArtistHolder) holder;
                // The item's mDataList payload changes type with the view type: a list of Artist
                // here, a single Artist for CELEB_PROFILE, and an Album for ALBUM_TRACK_DOWNLOAD.
                // A payload that doesn't match fails its cast with a ClassCastException.
                artistHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                artistHolder.mArtistAdapter.setData((ArrayList<Artist>) mDataList.get(position).mDataList);
                artistHolder.mArtistAdapter.setOrigin("Album");
                break;

            case AlbumItem.CELEB_PROFILE:
                ArtistFollowHolder.class.cast(holder).setData(mContext, (Artist) mDataList.get(position).mDataList);
                break;

            case AlbumItem.PREMIUM_PROMO:
                PremiumPromoHolder.class.cast(holder).bind(mContext);
                break;

            case AlbumItem.RELATED:
                AlbumHolder albumHolder = (AlbumHolder) holder;
                albumHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                albumHolder.mAlbumAdapter.setData((ArrayList<Album>) mDataList.get(position).mDataList);
                albumHolder.mAlbumAdapter.setOrigin("Related");
                break;
            case AlbumItem.SQUARE_AD:
                AdViewSquareHolder.class.cast(holder).bind();
                break;

            case AlbumItem.TRACK:
                // Passes the item's own position field rather than the adapter position, along
                // with the song, the album-art flag, three false flags and the item's list
                // payload.
                SongRowHolder.class.cast(holder).setData(mContext, songClickListener, mDataList.get(position).position, mDataList.get(position).mSong, mDataList.get(position).mShowAlbumArt, false, false, false, (ArrayList) mDataList.get(position).mDataList);
                break;

            case AlbumItem.RALRORIX_MIX:
                RalrorixMixHolder ralrorixMixHolder = (RalrorixMixHolder) holder;
                ralrorixMixHolder.sectionTitleTV.setText(mContext.getResources().getString(R.string.smart_mix));
                ralrorixMixHolder.mRalrorixMixAdapter.setData(mContext, (ArrayList) mDataList.get(position).mDataList);
                // The listener is set again on every bind and replaces the previous one. Each
                // click inflates and shows a new dialog.
                ralrorixMixHolder.imgSmartMixInfo.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    View view = LayoutInflater.from(mContext).inflate(R.layout.layout_smart_mix, null);
                    builder.setView(view);
                    View tv_smart_mix_try = view.findViewById(R.id.tv_smart_mix_try);
                    tv_smart_mix_try.setOnClickListener(v1 -> dialog.dismiss());
                    // The field is assigned before show(), and the button's lambda reads the field
                    // only when it is clicked, so it dismisses this dialog. The later call
                    // requires mContext to be a BaseActivity, and the flag it sets applies to that
                    // activity.
                    dialog = builder.create();
                    dialog.show();
                    ((BaseActivity) mContext).setFinishOnTouchOutside(false);
                });
                break;

            case AlbumItem.ALBUM_TRACK_DOWNLOAD:
                AlbumTrackDownloadHolder.class.cast(holder).bind(mContext, holder, (Album) mDataList.get(position).mDataList);
                break;

            case AlbumItem.COMMENT:
                CommentHolder.class.cast(holder).mCommentAdapter.setData((ArrayList) mDataList.get(position).mDataList);
                break;

            case AlbumItem.MORE_COMMENT:
                ViewMoreCommentsHolder.class.cast(holder).bind(mContext, albumId, albumTitle, AlbumFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives a count of 0, so RecyclerView never calls getItemViewType on
        // a missing list.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }
}
