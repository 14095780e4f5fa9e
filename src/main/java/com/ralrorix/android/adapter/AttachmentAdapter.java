/*
 * Lets the user pick an album, artist, playlist or lyric card from a list and hands the choice
 * back to the calling activity as a share attachment. getItemViewType maps each element's runtime
 * class to a view type. onCreateViewHolder inflates one shared row layout for the four known types
 * and a progress row for anything else. onBindViewHolder fills the title, subtitle and image and
 * attaches a click handler. A click builds a result Intent with data_type, data_id, message, image
 * and link extras, sets RESULT_OK on the hosting AttachmentActivity and finishes it. Lyric cards
 * first request a short dynamic link asynchronously and only return once that link is built.
 */
package com.ralrorix.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.AttachmentActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.MyRalrorixLyricCard;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter {

    /**
     * Stored as passed in, so any change the owner makes to this list shows up here once the
     * adapter is notified; elements of other classes render as progress rows.
     */
    ArrayList<Object> mDataList;
    /**
     * Typed as the activity rather than a plain Context because the click handlers call setResult
     * and finish on it.
     */
    AttachmentActivity mContext;

    public AttachmentAdapter(AttachmentActivity context, ArrayList<Object> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The four item types share the same layout and holder. INVALID_TYPE and any other value
        // fall back to a progress row.
        switch (viewType) {
            case RecyclerView.INVALID_TYPE:
                return ProgressViewHolder.create(parent);
            case 3:
                return new AttachmentAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_wrap, parent, false));
            case 7:
                return new AttachmentAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_wrap, parent, false));
            case 6:
                return new AttachmentAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_wrap, parent, false));
            case 9:
                return new AttachmentAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_wrap, parent, false));
            default:
                return ProgressViewHolder.create(parent);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the element, so each cast below matches the class that
        // getItemViewType tested. A progress row matches no case and is left unbound.
        switch (getItemViewType(position)) {
            case 3:
                final Album album = (Album) mDataList.get(position);
                final ItemViewHolder albumHolder = (ItemViewHolder) holder;

                albumHolder.tvTitle.setText(album.getAlbumName());
                albumHolder.tvSubtitle.setText(album.getMusic());

                GlideApp.with(mContext).load(album.getAlbumArt())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(albumHolder.ivImage);

                // These rows have no overflow menu; the whole row is the tap target.
                albumHolder.ivMore.setVisibility(View.GONE);
                albumHolder.itemView.setOnClickListener(view -> {
                    Intent data = new Intent();
                    data.putExtra("data_type", "Album");
                    data.putExtra("data_id", album.getAlbumId());
                    // The message is formatted from a string resource using the name and share
                    // URL, and the same URL is also sent separately as the link extra.
                    data.putExtra("message", mContext.getString(R.string.share_album_message_2,
                            album.getAlbumName(),
                            ShareHelper.getAlbumShareURL(album)));
                    data.putExtra("image", album.getAlbumArt());
                    data.putExtra("link", ShareHelper.getAlbumShareURL(album));
                    // setResult must precede finish so the caller receives RESULT_OK together with
                    // these extras.
                    mContext.setResult(Activity.RESULT_OK, data);
                    mContext.finish();
                });
                break;
            case 6:
                final Artist artist = (Artist) mDataList.get(position);
                final ItemViewHolder artistHolder = (ItemViewHolder) holder;

                artistHolder.tvTitle.setText(artist.getName());
                artistHolder.tvSubtitle.setText(artist.getCastTypeName());

                GlideApp.with(mContext).load(artist.getProfileImage())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(artistHolder.ivImage);

                artistHolder.ivMore.setVisibility(View.GONE);
                artistHolder.itemView.setOnClickListener(view -> {
                    Intent data = new Intent();
                    data.putExtra("data_type", "Artist");
                    data.putExtra("data_id", artist.getArtistId());
                    data.putExtra("message", mContext.getString(R.string.share_artist_message,
                            artist.getName(),
                            ShareHelper.getArtistShareURL(artist)));
                    data.putExtra("image", artist.getProfileImage());
                    data.putExtra("link", ShareHelper.getArtistShareURL(artist));
                    mContext.setResult(Activity.RESULT_OK, data);
                    mContext.finish();
                });
                break;
            case 7:
                final Playlist playlist = (Playlist) mDataList.get(position);
                final ItemViewHolder playlistHolder = (ItemViewHolder) holder;

                playlistHolder.tvTitle.setText(playlist.getPlName());
                playlistHolder.tvSubtitle.setText(playlist.getPlUserName());

                // Rewrites size segments in the path, so .../300/cover.jpg and .../450/cover.jpg
                // both become .../150/cover.jpg; a URL with neither segment is unchanged. This
                // rewritten URL is also the one returned as the image extra.
                final String playListImageUrl = playlist.getPlImage()
                        .replace("/300/", "/150/")
                        .replace("/450/", "/150/");
                GlideApp.with(mContext).load(playListImageUrl)
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(playlistHolder.ivImage);

                playlistHolder.ivMore.setVisibility(View.GONE);
                playlistHolder.itemView.setOnClickListener(view -> {
                    Intent data = new Intent();
                    data.putExtra("data_type", "Playlist");
                    data.putExtra("data_id", playlist.getId());
                    data.putExtra("message", mContext.getString(R.string.share_playlist_message,
                            playlist.getPlName(),
                            (TextUtils.isEmpty(playlist.getPlUserName()) ? "me" : playlist.getPlUserName()),
                            ShareHelper.getPlaylistShareURL(playlist)));
                    data.putExtra("image", playListImageUrl);
                    data.putExtra("link", ShareHelper.getPlaylistShareURL(playlist));
                    mContext.setResult(Activity.RESULT_OK, data);
                    mContext.finish();
                });
                break;
            case 9:
                final MyRalrorixLyricCard lyricCard = (MyRalrorixLyricCard) mDataList.get(position);
                final ItemViewHolder lyricCardHolder = (ItemViewHolder) holder;

                lyricCardHolder.tvTitle.setText(lyricCard.getSongName());
                lyricCardHolder.tvSubtitle.setText(lyricCard.getAlbum());

                GlideApp.with(mContext).load(lyricCard.getPreviewImg())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(lyricCardHolder.ivImage);

                        // The overflow icon is hidden here as well, so only a tap on the row
                        // applies.
                        lyricCardHolder.ivMore.setVisibility(View.GONE);
                        lyricCardHolder.itemView.setOnClickListener(view -> {
                            // A card without an id cannot form the dedication URL, so a toast is
                            // shown and the activity stays open.
                            if (!TextUtils.isEmpty(lyricCard.getCardId())) {
                                // Build a short dynamic link for the dedication before returning it
                                FirebaseApp.initializeApp(App.getInstance());
                                // The long link targets the dedication web page for this song and
                                // card. The builder then adds navigation, per-platform, analytics
                                // and social preview parameters. buildShortDynamicLink runs
                                // asynchronously, so the result can only be handled in the
                                // completion listener.
                                FirebaseDynamicLinks.getInstance().createDynamicLink()
                                        .setLink(ApiHelper.getDedicationWebUrl(lyricCard.getSongId(), lyricCard.getCardId()))
                                        .setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN)
                                        .setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder()
                                                .setForcedRedirectEnabled(true)
                                                .build())
                                        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder()
                                                .setMinimumVersion(104)
                                                .build())
                                        .setIosParameters(new DynamicLink.IosParameters.Builder("com.ralrorix.basic")
                                                .setAppStoreId("YOUR_APP_STORE_ID")
                                                .setMinimumVersion("5.6")
                                                .setCustomScheme("ralrorix")
                                                .build())
                                        .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                                                .setSource("Android Dedicate Song")
                                                .setMedium("Android Application")
                                                .setCampaign("Android Song Dedication")
                                                .build())
                                        .setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                                                .setProviderToken(PreferenceManager.getRalrorixGuid())
                                                .setCampaignToken("Dedicate Song")
                                                .setAffiliateToken("YOUR_AFFILIATE_TOKEN")
                                                .build())
                                        .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                                                .setTitle("Hey! Here is a dedication for you!")
                                                .setDescription("Checkout this song and message I have dedicated just FOR U!!")
                                                .build())
                                        .buildShortDynamicLink()
                                        .addOnCompleteListener(task -> {
                                            // A result is returned only on success; the short link
                                            // goes both into the message text and into the link
                                            // extra.
                                            if (task.isSuccessful()) {
                                                Intent data = new Intent();
                                                data.putExtra("data_type", "Dedication");
                                                data.putExtra("data_id", lyricCard.getCardId());
                                                // The message begins with the escaped character,
                                                // followed by fixed text and then the short link on
                                                // its own line.
                                                data.putExtra("message", "\ud83c\udf81"
                                                        + " Checkout this song and message I have dedicated just FOR U!!\n"
                                                        + task.getResult().getShortLink());
                                                data.putExtra("image", lyricCard.getPreviewImg());
                                                data.putExtra("link", task.getResult().getShortLink());
                                                mContext.setResult(Activity.RESULT_OK, data);
                                                mContext.finish();
                                            } else {
                                                // On failure the activity stays open, so the user
                                                // can tap the card again.
                                                ToastHelper.showShort(mContext, "Error Generating link!!!");
                                            }
                                        });
                            } else {
                                ToastHelper.showShort(mContext, "Error sharing dedication!!!");
                            }
                        });
                break;
        }
    }

    // View types: 3 album, 6 artist, 7 playlist, 9 lyric card
    @Override
    public int getItemViewType(int position) {
        if (mDataList.get(position) instanceof Album) {
            return 3;
        } else if (mDataList.get(position) instanceof Artist) {
            return 6;
        } else if (mDataList.get(position) instanceof Playlist) {
            return 7;
        } else if (mDataList.get(position) instanceof MyRalrorixLyricCard) {
            return 9;
        }
        // Any other class yields INVALID_TYPE, which onCreateViewHolder turns into a progress row.
        return RecyclerView.INVALID_TYPE;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * One holder serves all four types and binds the title, subtitle, image and overflow views of
     * the album row layout.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvSubtitle;
        ImageView ivImage, ivMore;

        ItemViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.adapter_album_title);
            tvSubtitle = itemView.findViewById(R.id.adapter_album_music);
            ivImage = itemView.findViewById(R.id.adapter_album_image);
            ivMore = itemView.findViewById(R.id.adapter_album_more);
        }
    }
}
