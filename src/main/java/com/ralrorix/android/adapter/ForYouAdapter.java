/*
 * Shows a list of albums followed by one footer row whose text is set through setFooterText. Each
 * album row gets a description built from its track count, with an optional language prefix and
 * duration, and an image loaded with Glide, as an animated GIF when the image type says so. The
 * first album row is highlighted with the instant-play badge. The adapter also adjusts the bottom
 * padding of the RecyclerView it was given, so that padding is visible only while the footer is
 * bound. Clicking an album row updates a click counter and logs analytics events.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.instabug.library.Instabug;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;

public class ForYouAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder switches on to pick a
     * layout and holder class.
     */
    private static final int TYPE_ITEM  = 1;
    private static final int TYPE_FOOTER = 2;

    private ArrayList<Album> mDataList;
    private Context mContext;
    /**
     * The list this adapter fills. onBindViewHolder changes its bottom padding and asks it whether
     * the footer holder is currently attached.
     */
    private RecyclerView mRecyclerView;
    /**
     * Null until setFooterText is called. Whatever value it holds is written into the footer each
     * time the footer is bound.
     */
    private String mFooterMessage;

    public ForYouAdapter(Context context, ArrayList<Album> itemList, RecyclerView recyclerView) {
        this.mContext = context;
        this.mDataList = itemList;
        this.mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View mView;
        RecyclerView.ViewHolder mViewHolder = null;
        // getItemViewType only ever yields these two codes, so the null initial holder is never
        // returned for this adapter's own view types.
        if (viewType == TYPE_ITEM) {
            mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_foryou_instant, viewGroup, false);
            mViewHolder = new ItemViewHolder(mView);
        } else if (viewType == TYPE_FOOTER) {
            mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_foryou_footer, viewGroup, false);
            mViewHolder = new FooterViewHolder(mView);
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The last adapter position is the footer. For example, 3 albums give a count of 4, so the
        // footer is at position 3. Binding it adds bottom padding to the whole RecyclerView, and
        // binding any other row resets that padding to 0 while the footer is not shown.
        if (position == getItemCount() - 1) {
            mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.margin_foryou_header_overlap));
        } else if (mRecyclerView.findViewHolderForAdapterPosition(getItemCount() - 1) == null) {
            mRecyclerView.setPadding(0, 0, 0, 0);
        }

        // The footer is recognised by its holder class rather than its position, though both agree
        // because getItemViewType marks the slot after the last album as the footer.
        if (viewHolder instanceof FooterViewHolder) {
            ((FooterViewHolder) viewHolder).footerText.setText(mFooterMessage);
        } else if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Holders are recycled, so rows other than position 0 must undo the highlight and
            // badge explicitly. Otherwise a holder that once showed the first album would keep
            // them.
            if (position == 0) {
                holder.ivInstantPlay.setBackgroundResource(R.drawable.shape_circle_highlight_bg_fill);
                holder.tvInstantPlay.setVisibility(View.VISIBLE);
            } else {
                holder.ivInstantPlay.setBackgroundResource(R.color.transparent);
                holder.tvInstantPlay.setVisibility(View.INVISIBLE);
            }

            // When the track count is empty, tvDesc is not set at all, so it keeps the text of any
            // album it showed before being recycled.
            if (!TextUtils.isEmpty(mDataList.get(position).getTrackCount())) {
                try {
                    Integer.parseInt(mDataList.get(position).getTrackCount());
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }

                if (!TextUtils.isEmpty(mDataList.get(position).getTrackCount())) {
                    Spanned desc;
                    // With multi-language on, the text is prefixed by the language name. Parts are
                    // separated by non-breaking spaces (&#160;) and a bullet (&#8226;), which
                    // Html.fromHtml renders.
                    if (PreferenceManager.isMultiLanguageEnabled()) {
                        if (!TextUtils.isEmpty(mDataList.get(position).getTotalDuration())) {
                            if (!mDataList.get(position).getTotalDuration().equalsIgnoreCase("0")) {
                                // A total duration of exactly "1" picks the word "song"; any other
                                // non-zero duration picks "songs". The duration text itself comes
                                // from TimeStampUtils.
                                if (mDataList.get(position).getTotalDuration().equalsIgnoreCase("1")) {
                                    desc = Html.fromHtml(Helper.convertCodeToLanguage(mDataList.get(position).getLanguage()) + " &#160; &#8226; " + "&#160;" + mDataList.get(position).getTrackCount() + " " + "song" + "  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(mDataList.get(position).getTotalDuration()));
                                } else {
                                    desc = Html.fromHtml(Helper.convertCodeToLanguage(mDataList.get(position).getLanguage()) + " &#160; &#8226; " + "&#160;" + mDataList.get(position).getTrackCount() + " songs  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(mDataList.get(position).getTotalDuration()));
                                }
                            } else
                                desc = Html.fromHtml(Helper.convertCodeToLanguage(mDataList.get(position).getLanguage()) + " &#160; &#8226; " + "&#160;" + mDataList.get(position).getTrackCount());
                        } else {
                            desc = Html.fromHtml(Helper.convertCodeToLanguage(mDataList.get(position).getLanguage()) + " &#160; &#8226; " + "&#160;" + mDataList.get(position).getTrackCount());
                        }
                    } else {
                        // Example without multi-language: track count "12" with duration "300"
                        // gives "12 songs", a bullet, then the text TimeStampUtils returns for
                        // "300". With duration "0" or an empty duration, the result is just "12".
                        if (!TextUtils.isEmpty(mDataList.get(position).getTotalDuration())) {
                            if (!mDataList.get(position).getTotalDuration().equalsIgnoreCase("0")) {
                                if (mDataList.get(position).getTotalDuration().equalsIgnoreCase("1")) {
                                    desc = Html.fromHtml(mDataList.get(position).getTrackCount() + " " + "song" + "  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(mDataList.get(position).getTotalDuration()));
                                } else {
                                    desc = Html.fromHtml(mDataList.get(position).getTrackCount() + " songs  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(mDataList.get(position).getTotalDuration()));
                                }
                            } else
                                desc = Html.fromHtml(mDataList.get(position).getTrackCount());
                        } else {
                            desc = Html.fromHtml(mDataList.get(position).getTrackCount());
                        }
                    }

                    holder.tvDesc.setText(desc);
                }
            }

            // An empty image URL leaves the ImageView untouched. An image type of "gif" in any
            // letter case requests an animated GIF. Both paths show the same landscape placeholder
            // while loading.
            if (!TextUtils.isEmpty(mDataList.get(position).getEditorsImg())) {
                if (mDataList.get(position).getImgType().equalsIgnoreCase("gif")) {
                    GlideApp.with(mContext)
                            .asGif()
                            .load(mDataList.get(position).getEditorsImg())
                            .placeholder(R.drawable.img_default_land)
                            .into(holder.ivAlbumImage);
                } else {
                    GlideApp.with(mContext)
                            .load(mDataList.get(position).getEditorsImg())
                            .placeholder(R.drawable.img_default_land)
                            .into(holder.ivAlbumImage);
                }
            }

            // The counter is increased before it is read, so the Instabug attribute always holds
            // the updated total. The analytics event carries the clicked album's id.
            holder.itemView.setOnClickListener(v -> {
                PreferenceManager.increaseForYouClickCount();
                Instabug.setUserAttribute("ForYouClick", PreferenceManager.getForYouClickCount() + "");
                EventHelper.logFBEvent("RALRORIX_FORYOU_ALBUM_CLICKED", mDataList.get(position).getAlbumId());
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot is added for the footer, e.g. 5 albums give 6. A null or empty list gives
        // 0, so no footer is shown either.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size() + 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the list size is the slot just after the last album. getItemCount
        // only counts that slot when the list is non-empty.
        if (position == mDataList.size()) {
            return TYPE_FOOTER;
        } else
            return TYPE_ITEM;
    }

    /**
     * Passing the very list already held does nothing. Any other list is stored as given and every
     * row is rebound. The raw type lets any ArrayList through without a compile-time element
     * check.
     */
    public void setData(ArrayList list) {
        if (mDataList != list) {
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    /**
     * No change is notified here, so new text appears only when the footer row is next bound.
     */
    public void setFooterText(String footerText) {
        this.mFooterMessage = footerText;
    }

    /**
     * Holds the single footer TextView, looked up once when the holder is created.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        public FooterViewHolder(View mView) {
            super(mView);
            footerText = mView.findViewById(R.id.footer_text);
        }
    }

    /**
     * Looks up the row's views once per holder. tvDesc is bound to the view with id tv_title.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAlbumImage, ivInstantPlay;
        TextView tvDesc, tvInstantPlay;

        public ItemViewHolder(View mView) {
            super(mView);
            ivAlbumImage = mView.findViewById(R.id.iv_editors_image);
            ivInstantPlay = mView.findViewById(R.id.iv_instant_play);
            tvInstantPlay = mView.findViewById(R.id.tv_instant_play);
            tvDesc = mView.findViewById(R.id.tv_title);
        }
    }
}
