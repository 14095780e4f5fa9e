/*
 * Shows a mixed list of top search results (albums, artists, songs, playlists, episodes, programs
 * and radio channels) in a RecyclerView, choosing a layout and bind logic from each item's runtime
 * class. getItemViewType maps the class to a type code. onCreateViewHolder picks the talk layout
 * for playlists and episodes and the browser layout for the rest. onBindViewHolder casts the item
 * back, fills title, subtitle and image, and installs a click handler. Albums, playlists and
 * programs open a detail fragment when the context is a ContentDetailActivity and otherwise launch
 * that activity with a bundle; artists open an artist screen, and songs, episodes and radios go to
 * PlaybackHelper.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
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
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.fragment.AlbumFragment;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.fragment.TalkProgramFragment;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

import java.util.ArrayList;

/**
 * The list is typed as Object, so every item must be one of the seven model classes that
 * getItemViewType checks. Binding casts each item to the class its type code implies.
 */
public class TopSearchAdapter extends RecyclerView.Adapter<TopSearchAdapter.ViewHolder> {

    /**
     * The type codes only need to be distinct. Their values also select the layout in
     * onCreateViewHolder and the branch in onBindViewHolder.
     */
    private static final int TYPE_ALBUM = 0;
    private static final int TYPE_ARTIST = 1;
    private static final int TYPE_SONG = 2;
    private static final int TYPE_PLAYLIST = 3;
    private static final int TYPE_EPISODE = 4;
    private static final int TYPE_PROGRAM = 5;
    private static final int TYPE_RADIO = 6;

    /**
     * Used both for inflating and Glide loads and, in click handlers, cast to
     * ContentDetailActivity to host a fragment. A context that is not that activity takes the
     * intent fallback path.
     */
    Context mContext;
    /**
     * Kept by reference, not copied, so the count and positions follow whatever the caller's list
     * holds when RecyclerView asks.
     */
    private ArrayList<Object> mDataList;

    public TopSearchAdapter(Context context, ArrayList<Object> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Playlist and episode rows use the talk layout. Both bind to landscape default images,
        // while the other five types use square ones.
        if (viewType == TYPE_PLAYLIST || viewType == TYPE_EPISODE) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_player_browser_talk,
                    parent, false));
        }
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_player_browser,
                parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled across all seven types, so every per-type setting (line count,
        // gravity, oval shape) is reapplied on each bind rather than trusted from the previous
        // item.
        holder.mTitle.setMaxLines(1);
        holder.mSubTitle.setMaxLines(1);
        switch (getItemViewType(position)) {

            case TYPE_ALBUM:
                Album album = (Album) mDataList.get(position);
                holder.mTitle.setText(album.getAlbumName());
                holder.mSubTitle.setText(album.getActors());
                // Radio rows centre their text, so the start gravity must be set again here or a
                // recycled radio holder would keep centred text.
                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                // Radio rows turn the image oval; resetting it to false with 4dp corners gives
                // albums a rounded square even in a holder that last showed a radio.
                holder.mImageView.setOval(false);
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (!TextUtils.isEmpty(album.getAlbumArt())) {
                    GlideApp.with(mContext).load(album.getAlbumArt())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.mImageView);
                } else {
                    // Clearing first cancels any Glide request still pending from the holder's
                    // previous item, so a late load cannot overwrite the default image set on the
                    // next line.
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_square);
                }

                holder.itemView.setOnClickListener(v -> {
                    try {
                        // The fragment is built before the cast to ContentDetailActivity. If the
                        // cast throws, this fragment is dropped and the catch block opens a new
                        // activity instead.
                        AlbumFragment fragment = AlbumFragment.newInstance(album, false, "Top Search", false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Shared element transitions match views by transition name, so the
                            // album id becomes the name of this row's image just before the
                            // transition starts. The API 21 check guards setTransitionName.
                            holder.mImageView.setTransitionName(album.getAlbumId());
                            ((ContentDetailActivity) mContext).loadAlbumFragmentWithTransition(fragment, holder.mImageView);
                        } else {
                            ((ContentDetailActivity) mContext).loadAlbumFragment(fragment);
                        }
                    } catch (ClassCastException ex) {

                        // Fallback when the adapter lives in an activity other than
                        // ContentDetailActivity. The bundle gives the new activity the album id,
                        // title and art to load, with "load" set to "album" and the origin tag
                        // "Top Search".
                        Bundle bundle = new Bundle();
                        bundle.putString("from", album.getAlbumId());
                        bundle.putString("load", "album");
                        bundle.putString("album_id", album.getAlbumId());
                        bundle.putString("album_title", album.getAlbumName());
                        bundle.putString("album_image", album.getAlbumArt());
                        bundle.putString("content_origin", "Top Search");

                        // The same album id is passed as both the view's transition name and the
                        // shared element name, so the launched activity can pair it with its own
                        // image.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.mImageView.setTransitionName(album.getAlbumId());
                            IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, holder.mImageView, album.getAlbumId());
                        } else {
                            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                        }
                    }
                });
                break;

            case TYPE_ARTIST:
                Artist artist = (Artist) mDataList.get(position);
                holder.mTitle.setText(artist.getName());
                holder.mSubTitle.setText(artist.getCastTypeName());
                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                holder.mImageView.setOval(false);
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (!TextUtils.isEmpty(artist.getProfileImage())) {
                    GlideApp.with(mContext).load(artist.getProfileImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.mImageView);
                } else {
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_square);
                }

                // Artists always open ArtistOverviewHomeActivity directly, with the whole Artist
                // passed as a parcelable under "data", and never attempt the fragment path.
                holder.itemView.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", artist);
                    bundle.putString("content_origin", "Top Search");
                    IntentHelper.launch(mContext, ArtistOverviewHomeActivity.class, bundle);
                });
                break;

            case TYPE_SONG:
                Song song = (Song) mDataList.get(position);
                holder.mTitle.setText(song.getSongTitle());
                holder.mSubTitle.setText(song.getAlbumName());
                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                holder.mImageView.setOval(false);
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (!TextUtils.isEmpty(song.getAlbumArt())) {
                    GlideApp.with(mContext).load(song.getAlbumArt())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.mImageView);
                } else {
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_square);
                }

                // A tap on a song hands it straight to the playback queue; this adapter opens no
                // detail screen for songs.
                holder.itemView.setOnClickListener(v -> PlaybackHelper.insertSongToQueue(song, true));
                break;

            case TYPE_PLAYLIST:
                Playlist pList = (Playlist) mDataList.get(position);
                holder.mTitle.setText(pList.getPlName());
                holder.mSubTitle.setText(pList.getPlUserName());
                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                holder.mImageView.setOval(false);
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Swaps a size path segment for a larger one to get a bigger landscape image:
                // ".../300/pic.jpg" and ".../150/pic.jpg" both become ".../450/pic.jpg". A URL
                // without either segment is passed through unchanged.
                String landImage = pList.getPlImage().replace("/300/", "/450/")
                        .replace("/150/", "/450/");
                // The emptiness test runs on the rewritten URL; the replacements never turn a
                // non-empty string into an empty one, so the result matches testing the raw value.
                if (!TextUtils.isEmpty(landImage)) {
                    GlideApp.with(mContext).load(landImage)
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(holder.mImageView);
                } else {
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_land);
                }

                holder.itemView.setOnClickListener(v -> {
                    try {
                        PublicPlaylistFragment fragment = PublicPlaylistFragment.newInstance(pList, false, "Top Search");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A transition needs a non-empty name. Playlists without an id load
                            // the fragment without a shared element instead.
                            if (!TextUtils.isEmpty(pList.getId())) {
                                holder.mImageView.setTransitionName(pList.getId());
                                ((ContentDetailActivity) mContext).loadPlFragmentWithTransition(fragment, holder.mImageView);
                            } else {
                                ((ContentDetailActivity) mContext).loadPlFragment(fragment);
                            }
                        } else {
                            ((ContentDetailActivity) mContext).loadPlFragment(fragment);
                        }
                    } catch (ClassCastException ex) {

                        // The playlist fallback bundle carries both the whole Playlist under
                        // "data" and its id, title and raw (unrewritten) image URL as separate
                        // strings, with "load" set to "public_playlist".
                        Bundle bundle = new Bundle();
                        bundle.putString("from", pList.getId());
                        bundle.putString("load", "public_playlist");
                        bundle.putParcelable("data", pList);
                        bundle.putString("playlist_id", pList.getId());
                        bundle.putString("playlist_title", pList.getPlName());
                        bundle.putString("playlist_image", pList.getPlImage());
                        bundle.putString("content_origin", "Top Search");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (!TextUtils.isEmpty(pList.getId())) {
                                holder.mImageView.setTransitionName(pList.getId());
                                // This overload takes an extra false argument that the album
                                // fallback call does not pass; the program fallback uses the same
                                // overload.
                                IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, false, holder.mImageView, pList.getId());
                            } else {
                                IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                            }
                        } else {
                            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                        }

                    }
                });
                break;

            case TYPE_EPISODE:
                Episode episode = (Episode) mDataList.get(position);
                holder.mTitle.setText(episode.getPodcastTitleDecoded());
                // Html.fromHtml turns markup and entities in the program name into styled text
                // before display; the title already comes from a decoded getter.
                holder.mSubTitle.setText(Html.fromHtml(episode.getProgramName()));
                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                holder.mImageView.setOval(false);
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (!TextUtils.isEmpty(episode.getPodcastThumb250())) {
                    GlideApp.with(mContext).load(episode.getPodcastThumb250())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(holder.mImageView);
                } else {
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_land);
                }

                // Even a single episode is played through the talk queue API: a one-element list
                // is built and playback starts at index 0, its only entry.
                holder.itemView.setOnClickListener(v -> {
                    ArrayList<Episode> episodeList = new ArrayList<>();
                    episodeList.add(episode);
                    PlaybackHelper.setTalkQueueAndPlay(episodeList, 0);

                });
                break;

            case TYPE_PROGRAM:
                Program program = (Program) mDataList.get(position);
                holder.mTitle.setText(program.getProgramNameDecoded());
                holder.mSubTitle.setText(Html.fromHtml(program.getVendorName()));
                holder.mTitle.setGravity(Gravity.START);
                holder.mSubTitle.setGravity(Gravity.START);

                holder.mImageView.setOval(false);
                holder.mImageView.setCornerRadiiDP(4, 4, 4, 4);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Prefers the 250 thumbnail and falls back to the 150 one. When both are empty,
                // the default image is shown.
                if (!TextUtils.isEmpty(program.getProgramThumb250())) {
                    GlideApp.with(mContext).load(program.getProgramThumb250())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(holder.mImageView);
                } else if (!TextUtils.isEmpty(program.getProgramThumb150())) {
                    GlideApp.with(mContext).load(program.getProgramThumb150())
                            .placeholder(R.drawable.img_default_land)
                            .error(R.drawable.img_default_land)
                            .into(holder.mImageView);
                } else {
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_land);
                }

                // Programs follow the same pattern as albums: fragment in ContentDetailActivity
                // with a transition named by the program id, or a new activity on
                // ClassCastException.
                holder.itemView.setOnClickListener(v -> {
                    try {
                        TalkProgramFragment fragment = TalkProgramFragment.newInstance(program, "Top Search");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.mImageView.setTransitionName(program.getProgramId());
                            ((ContentDetailActivity) mContext).loadProgramFragmentWithTransition(fragment, holder.mImageView);
                        } else {
                            ((ContentDetailActivity) mContext).loadProgramFragment(fragment);
                        }
                    } catch (ClassCastException ex) {
                        Bundle bundle = new Bundle();
                        bundle.putString("from", program.getProgramId());
                        bundle.putString("load", "program");
                        bundle.putString("program_id", program.getProgramId());
                        bundle.putString("program_title", program.getProgramNameDecoded());
                        // The bundle passes the 150 thumbnail, even though the row itself prefers
                        // the 250 one when present.
                        bundle.putString("program_image", program.getProgramThumb150());
                        bundle.putString("content_origin", "Top Search");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.mImageView.setTransitionName(program.getProgramId());
                            IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, false, holder.mImageView, program.getProgramId());
                        } else {
                            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                        }
                    }
                });
                break;

            case TYPE_RADIO:
                Radio radio = (Radio) mDataList.get(position);
                holder.mTitle.setText(radio.getName());
                holder.mSubTitle.setText(radio.getCastTypeName());
                // &#160; is a non-breaking space and &#8226; a bullet. With multi-language on and
                // a channel id present, the subtitle reads cast type, a bullet between spaces,
                // then the language name from Helper.convertCodeToLanguage.
                if (PreferenceManager.isMultiLanguageEnabled()
                        && !TextUtils.isEmpty(radio.getChId())) {
                    holder.mSubTitle.setText(Html.fromHtml(radio.getCastTypeName() + " &#160; &#8226; &#160;"
                            + Helper.convertCodeToLanguage(radio.getChId())));
                } else {
                    holder.mSubTitle.setText(radio.getCastTypeName());
                }
                // Radio rows are the only type with centred title and subtitle and an oval image,
                // and they skip the corner and scale type settings the other branches apply.
                holder.mTitle.setGravity(Gravity.CENTER);
                holder.mSubTitle.setGravity(Gravity.CENTER);

                holder.mImageView.setOval(true);
                if (!TextUtils.isEmpty(radio.getProfileImage())) {
                    GlideApp.with(mContext).load(radio.getProfileImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.mImageView);
                } else {
                    GlideApp.with(mContext).clear(holder.mImageView);
                    holder.mImageView.setImageResource(R.drawable.img_default_square);
                }

                // Tapping a radio row starts that channel through PlaybackHelper with its id,
                // English name, cast type and profile image; no detail screen is opened.
                holder.itemView.setOnClickListener(v ->
                        PlaybackHelper.openRadio(mContext, radio.getChId(), radio.getNameEn(), radio.getCastTypeName(), radio.getProfileImage()));
                break;
        }
    }

    /**
     * The instanceof checks run in a fixed order, and the first match decides the type. An item
     * that matches none falls to RecyclerView.Adapter's default of 0, the same value as
     * TYPE_ALBUM.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = mDataList.get(position);
        if (object instanceof Album) return TYPE_ALBUM;
        else if (object instanceof Artist) return TYPE_ARTIST;
        else if (object instanceof Song) return TYPE_SONG;
        else if (object instanceof Playlist) return TYPE_PLAYLIST;
        else if (object instanceof Episode) return TYPE_EPISODE;
        else if (object instanceof Program) return TYPE_PROGRAM;
        else if (object instanceof Radio) return TYPE_RADIO;
        return super.getItemViewType(position);
    }

    /**
     * Reads the shared list's size at each call, so after the caller changes the list,
     * RecyclerView must be notified for rows to match it.
     */
    @Override
    public int getItemCount() {
        return mDataList.size();
    }


    /**
     * Holds the views found once per inflated row so binding does not search the hierarchy again.
     * Both layouts are looked up by the same ids.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * A rounded image view whose oval flag and corner radii are set per bind, giving round
         * radio avatars and rounded squares for every other type.
         */
        SelectableRoundedImageView mImageView;
        TextView mTitle, mSubTitle, tvPlayNow;
        ViewHolder(View itemView) {
            super(itemView);

            // The lookups run once per inflation; the layout chosen in onCreateViewHolder decides
            // which of these ids exist in the row.
            mImageView = itemView.findViewById(R.id.image_view);
            mTitle = itemView.findViewById(R.id.tv_title);
            mSubTitle = itemView.findViewById(R.id.tv_sub_title);
            tvPlayNow = itemView.findViewById(R.id.tv_play_now);

        }

    }
}
