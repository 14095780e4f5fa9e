/*
 * Shows radio albums as rows with art, name and language. Tapping a row starts that album's star
 * radio through PlaybackHelper. The more button opens the album menu or a share sheet, depending
 * on the OS version, support for pinned shortcuts and offline mode. setData swaps in a new list
 * and refreshes the whole view.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;

import java.util.ArrayList;

public class StarRadioAdapter extends RecyclerView.Adapter<StarRadioAdapter.ItemViewHolder> {

    /**
     * Used for Glide loads and as the context for playback, menu and share calls.
     */
    private Context mContext;
    private ArrayList<Album> mDataList;

    public StarRadioAdapter(Context context, ArrayList<Album> data) {
        mContext = context;
        mDataList = data;
    }
    /**
     * Passing the same list instance does nothing. A new list is reported as a changed data set.
     */
    public void setData(ArrayList data) {
        if (mDataList != data) {
            mDataList = data;
            notifyDataSetChanged();
        }
    }
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_radio, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final Album album = mDataList.get(position);
        // Both placeholder and error use the default square image. With no art URL, nothing is
        // loaded and the default square image is shown.
        if (!TextUtils.isEmpty(album.getAlbumArt())) {
            GlideApp.with(mContext)
                    .load(album.getAlbumArt())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.musicAlbumImage);
        } else {
            GlideApp.with(mContext).clear(holder.musicAlbumImage);
            holder.musicAlbumImage.setImageResource(R.drawable.img_default_square);
        }
        holder.radioTitle.setText(album.getAlbumName());
        // The album's language code is turned into a display name by Helper.convertCodeToLanguage.
        holder.radioMusicLang.setText(Helper.convertCodeToLanguage(album.getLanguage()));
        holder.itemView.setOnClickListener(v -> {
            PlaybackHelper.openStarRadio(mContext, album);
        });
        holder.radioMore.setOnClickListener(view -> {
            // On Android O and later, when pinned shortcuts are supported, the album menu always
            // opens. In every other case, offline mode shares the album and online mode opens the
            // menu. For example, a device running O without pin support, in offline mode, shares.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getSystemService with a class argument exists only from API 23, so this call
                // stays inside the version check.
                ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                if (!shortcutManager.isRequestPinShortcutSupported()) {
                    if(!PreferenceManager.isInOfflineMode()) {
                        Helper.showAlbumMoreMenu(mContext, album, "Album");
                    }else {
                        ShareHelper.share(mContext, album);
                    }
                } else {
                    Helper.showAlbumMoreMenu(mContext, album, "Album");
                }
            } else {
                if(!PreferenceManager.isInOfflineMode()) {
                    Helper.showAlbumMoreMenu(mContext, album, "Album");
                }else {
                    ShareHelper.share(mContext, album);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null or empty list gives 0, so RecyclerView binds no rows instead of calling size() on
        // null.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Holds the art image, the more button, and the title and language labels of one radio row.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView musicAlbumImage, radioMore;
        TextView radioTitle, radioMusicLang;

        public ItemViewHolder(View view) {
            super(view);
            musicAlbumImage = view.findViewById(R.id.adapter_radio_image);
            radioMore = view.findViewById(R.id.adapter_radio_more);
            radioTitle = view.findViewById(R.id.adapter_radio_title);
            radioMusicLang = view.findViewById(R.id.adapter_radio_music_lang);
        }
    }
}
