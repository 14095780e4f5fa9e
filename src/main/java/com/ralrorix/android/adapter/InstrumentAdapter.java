/*
 * Shows one image per Artist and opens InstrumentActivity for the tapped artist, passing the
 * artist's name under the key "id". onBindViewHolder, getItemCount and setData all share
 * mDataList, which the constructor holds as the caller's instance.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.InstrumentActivity;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.interfaces.OnChildItemClickListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

public class InstrumentAdapter extends RecyclerView.Adapter {
    private ArrayList<Artist> mDataList;
    private Context mContext;
    private int adapterSelectedIndex;
    private OnChildItemClickListener onChildItemClickListener;

    public InstrumentAdapter(Context context, ArrayList<Artist> listItems) {
        this.mContext = context;
        this.mDataList = listItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so every row uses the same layout.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_plthemes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // Only the image reacts to taps, not the whole row.
        itemViewHolder.adapterInstrumentImage.setOnClickListener(view -> {
            // The row's position is read at the tap. A row not rebound since setData has none yet,
            // and the tap is ignored.
            int current = itemViewHolder.getAdapterPosition();
            if (current == RecyclerView.NO_POSITION) return;
            Bundle bundle=new Bundle();
            bundle.putString("id",mDataList.get(current).getName());
            IntentHelper.launchWithAnimation(mContext, InstrumentActivity.class, bundle);
        });
        // A non-empty URL is loaded. Otherwise the holder's pending load is cleared and its
        // drawable removed, so a recycled row does not keep showing the previous artist's image.
        if (!TextUtils.isEmpty(mDataList.get(position).getProfileImage()))
            GlideApp.with(mContext)
                    .load(mDataList.get(position).getProfileImage())
                    .into(itemViewHolder.adapterInstrumentImage);
        else {
            GlideApp.with(mContext).clear(itemViewHolder.adapterInstrumentImage);
            itemViewHolder.adapterInstrumentImage.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        if (mDataList != null && mDataList.size() > 0)
            return mDataList.size();
        return 0;
    }

    /**
     * Passing the same list instance reports no change. A new list replaces the old one and
     * every row is rebound.
     */
    public void setData(ArrayList mData) {
        if (mDataList != mData) {
            mDataList = mData;
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the index and rebinds every row.
     */
    public void setSelectedIndex(int index) {
        adapterSelectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Not static, so each holder keeps a reference to its enclosing adapter.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView adapterInstrumentImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            adapterInstrumentImage = itemView.findViewById(R.id.adapter_pl_image);
        }
    }

}
