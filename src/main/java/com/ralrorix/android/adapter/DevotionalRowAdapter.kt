/*
 * Shows a devotional screen as a vertical list of mixed rows. Each RowItem's viewType picks a
 * holder in onCreateViewHolder, and onBindViewHolder casts that row's mObjectList to the matching
 * data type and hands it to the holder's inner adapter. The genre string stored by
 * setDevotionalGenre is state shared by artist and album rows, both while binding and when their
 * "show all" link is tapped. Devotional-special rows get their data while the holder is created.
 * Progress, ad and padding rows receive no row data.
 */
package com.ralrorix.android.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralrorix.android.R
import com.ralrorix.android.activity.DevotionalMoreArtistActivity
import com.ralrorix.android.activity.ExploreAlbumsActivity
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.Artist
import com.ralrorix.android.data.CarousalData
import com.ralrorix.android.data.DevSpecial
import com.ralrorix.android.data.MusicCategory
import com.ralrorix.android.data.RowItem
import com.ralrorix.android.holder.AdViewLargeDynamicHolder
import com.ralrorix.android.holder.AlbumHolder
import com.ralrorix.android.holder.ArtistHolder
import com.ralrorix.android.holder.CarousalHolder
import com.ralrorix.android.holder.DevSpecialHolder
import com.ralrorix.android.holder.PaddingHolder
import com.ralrorix.android.holder.ProgressViewHolder
import com.ralrorix.android.utils.IntentHelper

class DevotionalRowAdapter(private val mContext: Context, mRowItemList: ArrayList<RowItem>, private val mRecyclerView: RecyclerView, private val simpleName: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter never changes this list, and positions from RecyclerView index straight into it,
     * so its size and order must match what was last reported to the view.
     */
    private val mRowItemList: List<RowItem> = mRowItemList;
    /**
     * Stays empty until setDevotionalGenre is called; artist adapters and both show-all targets
     * read it.
     */
    private var mDevGenre = ""
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            RowItem.ALBUM -> AlbumHolder.create(mContext, mRecyclerView, simpleName, viewGroup)
            RowItem.ARTIST -> ArtistHolder.create(mContext,  simpleName,viewGroup,true)
            RowItem.DEV_SPECIAL -> {
                // The last devotional-specials row decides the holder's content
                var mViewHolder: RecyclerView.ViewHolder = DevSpecialHolder.create(mContext, viewGroup)
                // Scans every row on each creation, so the cost grows with list length. If no row
                // has this type, the data-less holder built above is returned.
                for (i in mRowItemList.indices) {
                    if (getItemViewType(i) == RowItem.DEV_SPECIAL)
                        mViewHolder = DevSpecialHolder.create(mContext, viewGroup, mRowItemList[i].mObjectList as ArrayList<DevSpecial?>, mRowItemList[i].mSkeleton.title)
                }
                mViewHolder
            }
            RowItem.CAROUSEL -> CarousalHolder.create(mContext, viewGroup)
            // The ad holder gets no data from its row; the AD_LARGE_DYNAMIC bind branch is empty.
            RowItem.AD_LARGE_DYNAMIC ->  AdViewLargeDynamicHolder(mContext, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_adview_large_dynamic, viewGroup, false));
            RowItem.PROGRESS -> ProgressViewHolder.create(viewGroup)
            RowItem.PADDING -> PaddingHolder.create(viewGroup)
            else -> {
                // Any view type not handled above gets the empty layout, so the row still takes a
                // position but shows nothing.
                val v = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.holder_empty, viewGroup, false)
                return RowAdapter.EmptyViewHolder(v)
            }
        }
    }

    /**
     * Click lambdas capture this position, so if rows shift without a rebind, a tap reads whatever
     * row now sits at that index. DEV_SPECIAL has no branch here, so those holders keep the
     * content they got at creation.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        when (getItemViewType(position)) {
            RowItem.PROGRESS -> {
                (viewHolder as ProgressViewHolder).progressBar.isIndeterminate = true
            }
            RowItem.AD_LARGE_DYNAMIC -> {

            }
            RowItem.CAROUSEL -> CarousalHolder.bind(mContext, viewHolder as CarousalHolder, mRowItemList[position].mObjectList as ArrayList<CarousalData?>)
            RowItem.ARTIST -> {
                val mArtistHolder = viewHolder as ArtistHolder
                // A holder without a title view gets nothing: no title, no show-all listener and
                // no data.
                if (mArtistHolder.sectionTitleTV != null) {
                    mArtistHolder.sectionTitleTV.text = mRowItemList[position].mSkeleton.title
                    // The lambda reads mDevGenre when tapped, not when bound, so the newest genre
                    // travels in the bundle.
                    mArtistHolder.sectionShowAll.setOnClickListener { v: View? ->
                        val bundle = Bundle()
                        bundle.putString("content_origin", "Devotional")
                        bundle.putString("title", mRowItemList[position].mSkeleton.title)
                        bundle.putString("artist_genre", mDevGenre)
                        bundle.putParcelableArrayList("data", mRowItemList[position].mObjectList as ArrayList<Artist?>)
                        IntentHelper.launchWithAnimation(mContext, DevotionalMoreArtistActivity::class.java, bundle)
                    }
                    mArtistHolder.mArtistAdapter.setData(mRowItemList[position].mObjectList as ArrayList<Artist>)
                    mArtistHolder.mArtistAdapter.setOrigin("Devotional")
                    // Unlike the click lambda, the inner adapter gets the genre value as it is at
                    // bind time.
                    mArtistHolder.mArtistAdapter.setDevGenre(mDevGenre)
                }
            }
            RowItem.PADDING ->{

            }
            RowItem.ALBUM -> {
                val mAlbumHolder = viewHolder as AlbumHolder
                if (mAlbumHolder.sectionTitleTV != null) {
                    mAlbumHolder.sectionTitleTV.text = mRowItemList[position].mSkeleton.title
                    mAlbumHolder.sectionShowAll.setOnClickListener { v: View? ->
                        val bundle = Bundle()
                        val musicCategory = MusicCategory()
                        musicCategory.api = "devotional"
                        musicCategory.tag = mDevGenre
                        // The title depends on the genre code. For example, "DC" gives
                        // "Christianity Albums", and any value not listed gives "Devotional
                        // Albums".
                        musicCategory.title = when (mDevGenre) {
                            "D" -> "Hinduism Albums"
                            "DC" -> "Christianity Albums"
                            "DS" -> "Sikhism Albums"
                            "DI" -> "Islam Albums"
                            else -> "Devotional Albums"
                        }
                        // The album screen receives a category (api "devotional", tag = genre)
                        // rather than this row's albums.
                        bundle.putParcelable("data", musicCategory)
                        IntentHelper.launch(mContext, ExploreAlbumsActivity::class.java, bundle)
                    }

                    mAlbumHolder.mAlbumAdapter.setData(mRowItemList[position].mObjectList as ArrayList<Album>)
                    mAlbumHolder.mAlbumAdapter.setOrigin("Devotional")
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return mRowItemList[position].viewType
    }

    override fun getItemCount(): Int {
        return mRowItemList.size
    }

    class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Nothing is re-notified, so rows already bound keep the old genre in their inner adapters
     * until they are rebound.
     */
    fun setDevotionalGenre(religionGenre: String) {
        mDevGenre = religionGenre;
    }

}
