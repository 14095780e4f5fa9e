/*
 * Shows a mixed list of Song, Album, Playlist and LocalFolder objects in one RecyclerView.
 * getItemViewType maps each item's class to a view type, ViewHolder.create inflates the matching
 * layout, initViews finds that layout's views, and onBindViewHolder fills them for the item's
 * class. Every row tap passes the item itself to OnClickListener.onSongClicked. SearchFilter keeps
 * items whose name contains the query, ignoring case, and swaps it in as the adapter's list. The
 * song matching QueueManager's current media id is marked with an equalizer whose animation
 * follows showPlayAnimation.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.LocalFolder;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;
import java.util.Locale;

public class LocalSongAdapter extends RecyclerView.Adapter<LocalSongAdapter.ViewHolder> implements Filterable {


    /**
     * View-type codes, one per supported item class. Items of any other class are treated as
     * songs.
     */
    private static final int VIEW_TYPE_SONG = 1;
    private static final int VIEW_TYPE_ALBUM = 2;
    private static final int VIEW_TYPE_PLAYLIST = 3;
    private static final int VIEW_TYPE_FOLDER = 4;

    private Context mContext;
    /**
     * Raw list holding items of different classes. It is replaced by SearchFilter results.
     */
    private ArrayList mList;
    private OnClickListener mListener;
    /**
     * Whether the current song's equalizer animates while bound. The setter does not refresh rows,
     * so a change shows only when rows are bound again.
     */
    private boolean showPlayAnimation = false;

    private SearchFilter mFilter;

    public LocalSongAdapter(Context context, ArrayList list, OnClickListener clickListener) {
        this.mContext = context;
        this.mList = list;
        this.mListener = clickListener;

    }

    /**
     * Every branch passes the same viewType to ViewHolder.create, which does the real branching on
     * layout and view ids.
     */
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SONG) {
            return ViewHolder.create(parent, viewType);
        } else if (viewType == VIEW_TYPE_ALBUM) {
            return ViewHolder.create(parent, viewType);
        } else if (viewType == VIEW_TYPE_PLAYLIST) {
            return ViewHolder.create(parent, viewType);
        } else if (viewType == VIEW_TYPE_FOLDER) {
            return ViewHolder.create(parent, viewType);
        } else {
            return ViewHolder.create(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // The type is worked out again from the item's class, so the cast in each branch matches
        // what getItemViewType returned.
        if (getItemViewType(position) == VIEW_TYPE_SONG) {
            final Song song = (Song) mList.get(position);

            // The thumbnail string is parsed as a Uri and loaded through Glide, and the default
            // square image is shown while loading and on failure.
            GlideApp.with(mContext).load(Uri.parse(song.getAlbumThumb())).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(holder.ivThumb);
            holder.tvTitle.setText(song.getSongTitle());
            holder.tvSubTitle.setText(song.getArtist());
            // Song rows always hide the more-menu and download icons.
            holder.itemView.findViewById(R.id.iv_song_more_menu).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.iv_download_song).setVisibility(View.GONE);

            // Compares the queue's current media id with this song's id, ignoring case. The
            // matching row shows the equalizer and tint, and all other rows hide them, which
            // resets recycled rows.
            if (QueueManager.getInstance().getCurrentMediaId().equalsIgnoreCase(song.getSongId())) {
                holder.itemView.findViewById(R.id.iv_song_equalizer).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.tint_view).setVisibility(View.VISIBLE);

                if (showPlayAnimation) {
                    // The equalizer's drawable is used as an AnimationDrawable and is started or
                    // stopped according to showPlayAnimation each time the row is bound.
                    AnimationDrawable animation = (AnimationDrawable) ((ImageView) holder.itemView.findViewById(R.id.iv_song_equalizer)).getDrawable();
                    animation.start();
                } else {
                    AnimationDrawable animation = (AnimationDrawable) ((ImageView) holder.itemView.findViewById(R.id.iv_song_equalizer)).getDrawable();
                    animation.stop();
                }
            } else {
                holder.itemView.findViewById(R.id.iv_song_equalizer).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.tint_view).setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(v -> mListener.onSongClicked(song));

        } else if (getItemViewType(position) == VIEW_TYPE_ALBUM) {
            final Album album = (Album) mList.get(position);

            // The album thumbnail is decoded straight from a file path on the binding thread. A
            // null bitmap, when the file is missing or cannot be decoded, falls back to the
            // default image.
            Bitmap myBitmap = BitmapFactory.decodeFile(album.getAlbumThumb());
            if (myBitmap != null) {
                holder.ivThumb.setImageBitmap(myBitmap);
            } else {
                holder.ivThumb.setImageResource(R.drawable.img_default_square);
            }
            holder.tvTitle.setText(album.getAlbumName());
            holder.tvSubTitle.setText(album.getActors());
            // Albums, playlists and folders also go to onSongClicked, so the listener has to check
            // the class of the object it receives.
            holder.itemView.setOnClickListener(v -> mListener.onSongClicked(album));

        } else if (getItemViewType(position) == VIEW_TYPE_PLAYLIST) {
            final Playlist playlist = (Playlist) mList.get(position);

            GlideApp.with(mContext).load(Uri.parse(playlist.getPlImage())).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(holder.ivThumb);
            holder.tvTitle.setText(playlist.getPlName());
            holder.tvSubTitle.setText(playlist.getPlDate());
            holder.itemView.setOnClickListener(v -> mListener.onSongClicked(playlist));

        } else if (getItemViewType(position) == VIEW_TYPE_FOLDER) {
            final LocalFolder folder = (LocalFolder) mList.get(position);

            holder.ivThumb.setImageResource(R.drawable.ic_songs_folder);
            // Shows the folder name with its song count using the default locale, e.g. name
            // "Music" and 12 songs give "Music (12)".
            holder.tvTitle.setText(String.format(Locale.getDefault(), "%s (%d)", folder.getName(), folder.getSongCount()));
            holder.tvSubTitle.setText(folder.getPath());
            // Folder rows reuse the song row layout, so they hide the same two icons.
            holder.itemView.findViewById(R.id.iv_song_more_menu).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.iv_download_song).setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> mListener.onSongClicked(folder));
        }

    }

    /**
     * Uses the runtime class of the item, checked in order Song, Album, Playlist, LocalFolder.
     */
    @Override
    public int getItemViewType(int position) {

        Object object = mList.get(position);
        if (object instanceof Song) {
            return VIEW_TYPE_SONG;
        } else if (object instanceof Album) {
            return VIEW_TYPE_ALBUM;
        } else if (object instanceof Playlist) {
            return VIEW_TYPE_PLAYLIST;
        } else if (object instanceof LocalFolder) {
            return VIEW_TYPE_FOLDER;
        } else {
            return VIEW_TYPE_SONG;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setShowPlayAnimation(boolean showPlayAnimation) {
        this.showPlayAnimation = showPlayAnimation;
    }

    /**
     * Callback for row taps. value is the bound item, which can be a Song, Album, Playlist or
     * LocalFolder.
     */
    public interface OnClickListener {

        void onSongClicked(Object value);
    }

    /**
     * Created once, from the list current at the first call, so every later search runs against
     * that list and not the last result.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SearchFilter(mList, this);
        }
        return mFilter;
    }

    /**
     * Matches each item on one name field chosen by its class: song title, album name, playlist
     * name or folder name.
     */
    public class SearchFilter extends Filter {

        ArrayList mSearchFilterList;
        LocalSongAdapter mAdapter;

        SearchFilter(ArrayList filteredList, LocalSongAdapter mAdapter) {
            this.mAdapter = mAdapter;
            this.mSearchFilterList = filteredList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            //CHECK TO AVOID NULL EXCEPTION
            if (constraint == null || constraint.length() <= 0) {
                // An empty constraint hands back the source list itself, which restores the full
                // list.
                results.count = mSearchFilterList.size();
                results.values = mSearchFilterList;
            } else {
                //CHANGE TO LOWER
                String filterPattern = constraint.toString().toLowerCase();
                //STORE OUR FILTERED ITEMS
                ArrayList filteredList = new ArrayList<>();

                // Substring match on the lower-cased name, e.g. the query "LOVE" becomes "love"
                // and matches "Lovely Day". Items of other classes never match.
                for (int i = 0; i < mSearchFilterList.size(); i++) {
                    Object object = mSearchFilterList.get(i);


                    if (object instanceof Song) {
                        if (((Song)object).getSongTitle().toLowerCase().contains(filterPattern)) {
                            filteredList.add(mSearchFilterList.get(i));
                        }
                    }
                    else if (object instanceof Album) {
                        if (((Album)object).getAlbumName().toLowerCase().contains(filterPattern)) {
                            filteredList.add(mSearchFilterList.get(i));
                        }
                    }
                    else if (object instanceof Playlist) {
                        if (((Playlist)object).getPlName().toLowerCase().contains(filterPattern)) {
                            filteredList.add(mSearchFilterList.get(i));
                        }
                    }
                    else if (object instanceof LocalFolder) {
                        if (((LocalFolder)object).getName().toLowerCase().contains(filterPattern)) {
                            filteredList.add(mSearchFilterList.get(i));
                        }
                    }

                }
                results.count = filteredList.size();
                results.values = filteredList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the result list and redraws every row. Rows are re-typed from the new list
            // through getItemViewType.
            mAdapter.mList = (ArrayList) results.values;
            //REFRESH
            mAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Single holder class for all four row kinds. The type field decides which view ids initViews
     * looks up.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivThumb;
        private TextView tvTitle;
        private TextView tvSubTitle;
        /**
         * The row kind this holder was inflated for, set by create before initViews.
         */
        int type;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Songs, folders and unknown types share item_song_row, while albums and playlists have
         * their own layouts. An unknown type is recorded as VIEW_TYPE_SONG.
         */
        public static ViewHolder create(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_SONG) {
                ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row, parent, false));
                // The type has to be set before initViews, because initViews branches on it and
                // leaves every view null when no branch matches.
                holder.type = VIEW_TYPE_SONG;
                holder.initViews();
                return holder;
            } else if (viewType == VIEW_TYPE_ALBUM) {
                ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_wrap, parent, false));
                holder.type = VIEW_TYPE_ALBUM;
                holder.initViews();
                return holder;
            } else if (viewType == VIEW_TYPE_PLAYLIST) {
                ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_playlist_linear, parent, false));
                holder.type = VIEW_TYPE_PLAYLIST;
                holder.initViews();
                return holder;
            } else if (viewType == VIEW_TYPE_FOLDER) {
                ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row, parent, false));
                holder.type = VIEW_TYPE_FOLDER;
                holder.initViews();
                return holder;
            } else {
                ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row, parent, false));
                holder.type = VIEW_TYPE_SONG;
                holder.initViews();
                return holder;
            }

        }

        /**
         * Fills the three shared view fields from the ids of the layout chosen in create. Folder
         * rows use the song ids because they use the same layout.
         */
        void initViews() {
            if (type == VIEW_TYPE_SONG) {
                ivThumb = itemView.findViewById(R.id.iv_song_thumb);
                tvTitle = itemView.findViewById(R.id.tv_song_title);
                tvSubTitle = itemView.findViewById(R.id.tv_song_album);
            } else if (type == VIEW_TYPE_ALBUM) {
                ivThumb = itemView.findViewById(R.id.adapter_album_image);
                tvTitle = itemView.findViewById(R.id.adapter_album_title);
                tvSubTitle = itemView.findViewById(R.id.adapter_album_music);
            } else if (type == VIEW_TYPE_PLAYLIST) {
                ivThumb = itemView.findViewById(R.id.adapter_playlist_bg_image);
                tvTitle = itemView.findViewById(R.id.adapter_playlist_details_title);
                tvSubTitle = itemView.findViewById(R.id.adapter_playlist_profile_name);
            } else if (type == VIEW_TYPE_FOLDER) {
                ivThumb = itemView.findViewById(R.id.iv_song_thumb);
                tvTitle = itemView.findViewById(R.id.tv_song_title);
                tvSubTitle = itemView.findViewById(R.id.tv_song_album);
            }
        }
    }
}
