/*
 * Renders a screen as a vertical list of RowItem rows, where each row's viewType picks the holder
 * to create and the bind branch to run. Most rows are horizontal sections whose holder owns its
 * own inner adapter. Binding such a row sets the section title and hands the row's mObjectList to
 * that inner adapter. A RADIO_DETAIL row instead carries a single Radio, drawn with a blurred
 * backdrop and a separate artist image, or with a plain image, as chosen by setIsOval. Every bind
 * also applies bottom padding equal to the player peek height: on the last row for the "home"
 * fragment type, and on the RecyclerView for any other type.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.LiveProgramHolder;
import com.ralrorix.android.holder.LiveRadioHolder;
import com.ralrorix.android.holder.OneTouchRowHolder;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.holder.RadioDetailHolder;
import com.ralrorix.android.holder.RadioHolder;
import com.ralrorix.android.holder.StarRadioRowHolder;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;

import java.util.ArrayList;

public class RadioHomeAdapter extends RecyclerView.Adapter {

    private ArrayList<RowItem> mDataList;
    /**
     * Used only to set bottom padding when fragmentType is not "home".
     */
    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * Compared with "home", ignoring case, on every bind to decide where the bottom padding goes.
     */
    private String fragmentType;
    /**
     * Defaults to the oval, blurred-backdrop style for RADIO_DETAIL rows.
     */
    private boolean isOvalImage = true;

    public RadioHomeAdapter(Context context,String FragmentType, ArrayList<RowItem> dataList, RecyclerView recyclerView) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mRecyclerView = recyclerView;
        this.fragmentType = FragmentType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view types are the RowItem.viewType values of the rows
        switch (viewType) {
            case RowItem.ALBUM:
                return new StarRadioRowHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_main, parent, false));
            case RowItem.AD_LARGE_DYNAMIC:
                return AdViewLargeDynamicHolder.create(mContext, parent);
            case RowItem.ONE_TOUCH:
                return new OneTouchRowHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_main, parent, false));
            case RowItem.LIVE_PROGRAM:
                return new LiveProgramHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_main, parent, false));
            // This literal must equal the one used in onBindViewHolder, or these rows would be
            // created but never filled.
            case 12:
                return new LiveRadioHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_main, parent, false));
            case RowItem.RADIO_DETAIL:
                // Only RADIO_DETAIL rows use adapter_radio_wrap and a holder built without a
                // Context. The section rows all share holder_row_main.
                return new RadioDetailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_radio_wrap, parent, false));
            case RowItem.RADIO:
                return new RadioHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_main, parent, false));
            // Any view type not listed here gets a progress holder. onBindViewHolder has no case
            // for it, so it stays as created.
            default:
                return ProgressViewHolder.create(parent);
        }
    }

    /**
     * Read only when a RADIO_DETAIL row is bound. There is no notify here, so rows already on screen
     * keep their old style until they bind again.
     */
    public void setIsOval(boolean isOval){
        this.isOvalImage = isOval;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (this.fragmentType.equalsIgnoreCase("home")) {
            // Only the last row gets the bottom padding, and all other rows are reset to zero
            // because holders are recycled. For example, with 5 rows, position 4 is padded and
            // positions 0 to 3 are not.
            if (position == mDataList.size() - 1) {
                holder.itemView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_with_menu_peek_height));
            } else {
                holder.itemView.setPadding(0, 0, 0, 0);
            }
        } else {
            // Outside "home", the padding goes on the RecyclerView itself. It is kept whenever
            // the list has rows, whichever row is bound.
            if (!mDataList.isEmpty()) {
                mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_with_menu_peek_height));
            } else {
                mRecyclerView.setPadding(0, 0, 0, 0);
            }
        }

        // getItemViewType supplies the row's own viewType, so this switch picks the same branch
        // that onCreateViewHolder used to build the holder.
        switch (holder.getItemViewType()) {
            case RowItem.RADIO:
                // The inner RadioAdapter ignores setData when given the same list instance again,
                // so rebinding an unchanged row does not reload its items.
                RadioHolder radioHolder = (RadioHolder)holder;
                // Section rows must have a non-null mSkeleton, because its title is read on every
                // bind.
                radioHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // For section rows, mObjectList holds a list of items. For RADIO_DETAIL rows it holds a
                // single Radio, as the cast below shows.
                radioHolder.mRadioAdapter.setData((ArrayList)mDataList.get(position).mObjectList);
                break;

            case 12:
                LiveRadioHolder liveRadioHolder = (LiveRadioHolder)holder;
                liveRadioHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // The show-all control is hidden for this section and for LIVE_PROGRAM and
                // ONE_TOUCH sections. RADIO and ALBUM sections leave it as the layout set it.
                liveRadioHolder.sectionShowAll.setVisibility(View.INVISIBLE);
                liveRadioHolder.mAdapter.setData((ArrayList)mDataList.get(position).mObjectList);
                break;

            case RowItem.LIVE_PROGRAM:
                LiveProgramHolder liveProgramHolder = (LiveProgramHolder)holder;
                liveProgramHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                liveProgramHolder.sectionShowAll.setVisibility(View.INVISIBLE);
                liveProgramHolder.mAdapter.setData((ArrayList)mDataList.get(position).mObjectList);
                break;

            case RowItem.ONE_TOUCH:
                OneTouchRowHolder oneTouchRowHolder = (OneTouchRowHolder)holder;
                oneTouchRowHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                oneTouchRowHolder.sectionShowAll.setVisibility(View.INVISIBLE);
                oneTouchRowHolder.mAdapter.setData((ArrayList)mDataList.get(position).mObjectList);
                // The origin is set on every bind, after the data has been handed over.
                oneTouchRowHolder.mAdapter.setOrigin("RadioHome");
                break;

            case RowItem.ALBUM:
                StarRadioRowHolder starRadioRowHolder = (StarRadioRowHolder)holder;
                starRadioRowHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                starRadioRowHolder.mAdapter.setData((ArrayList)mDataList.get(position).mObjectList);
                break;

            case RowItem.RADIO_DETAIL:
                final RadioDetailHolder holderItem = (RadioDetailHolder) holder;
                // This cast holds only if the row's mObjectList is one Radio object rather than a
                // list.
                final Radio radio = (Radio) mDataList.get(position).mObjectList;

                // Oval style shows ivArtistRadioImage and opacityFilter. The same URL loads
                // unblurred into the artist view and, through BlurTransform(mContext, 15),
                // stretched with FIT_XY into radioProfileImage.
                if (this.isOvalImage){
                    holderItem.ivArtistRadioImage.setVisibility(View.VISIBLE);
                    holderItem.opacityFilter.setVisibility(View.VISIBLE);
                    // The placeholder shows while the image loads, error covers a failed load, and
                    // fallback covers a null URL, so the view always ends on some image.
                    GlideApp.with(mContext).load(radio.getProfileImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .fallback(R.drawable.img_default_square)
                            .into(holderItem.ivArtistRadioImage);
                    holderItem.radioProfileImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    GlideApp.with(mContext)
                            .load(radio.getProfileImage())
                            .transform(new BlurTransform(mContext, 15))
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .fallback(R.drawable.img_default_square)
                            .into(holderItem.radioProfileImage);
                }else {
                    // Plain style hides the artist image and its filter, then loads the unblurred
                    // image straight into radioProfileImage.
                    holderItem.ivArtistRadioImage.setVisibility(View.INVISIBLE);
                    holderItem.opacityFilter.setVisibility(View.INVISIBLE);
                    GlideApp.with(mContext).load(radio.getProfileImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .fallback(R.drawable.img_default_square)
                            .into(holderItem.radioProfileImage);
                }
                holderItem.tvRadioName.setText(radio.getName());
                // The subtitle is the language derived from the channel id.
                holderItem.tvRadioSubName.setText(Helper.convertCodeToLanguage(radio.getChId()));

                holderItem.itemView.setOnClickListener(view -> PlaybackHelper.openRadio(mContext, radio.getChId(), radio.getName(), radio.getCastTypeName(), radio.getProfileImage()));
                holderItem.radioMore.setOnClickListener(view -> {
                    // This follows the same rule as RadioAdapter. With pinned shortcuts supported
                    // on API 26 and later, the menu always opens. Otherwise the menu opens when
                    // online and the radio is shared when offline.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            Helper.showRadioMoreMenu(mContext, radio);
                        } else {
                            if(!PreferenceManager.isInOfflineMode()) {
                                Helper.showRadioMoreMenu(mContext, radio);
                            } else{
                                ShareHelper.share(mContext, radio);
                            }
                        }
                    } else {
                        if(!PreferenceManager.isInOfflineMode()) {
                            Helper.showRadioMoreMenu(mContext, radio);
                        } else{
                            ShareHelper.share(mContext, radio);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes straight from RowItem.viewType. A value with no case in
        // onCreateViewHolder gets a progress holder.
        return mDataList.get(position).viewType;
    }


}
