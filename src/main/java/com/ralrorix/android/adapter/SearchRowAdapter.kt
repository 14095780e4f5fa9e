/*
 * Builds the search screen's rows and asks for more data as the user scrolls near the end.
 * onCreateViewHolder maps each RowItem viewType to a search holder. onBindViewHolder casts that
 * row's mObjectList for the holder. A scroll listener registered at construction sets the loading
 * flag and calls the OnLoadMoreListener. The caller must call setLoaded once new rows are in
 * place, or no further load-more calls happen.
 */
package com.ralrorix.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrorix.android.R
import com.ralrorix.android.data.MusicCategory
import com.ralrorix.android.data.Playlist
import com.ralrorix.android.data.RowItem
import com.ralrorix.android.data.Skeleton
import com.ralrorix.android.data.TrendingSearch
import com.ralrorix.android.holder.ListenMixHolder
import com.ralrorix.android.holder.PlaylistCarousalHolder
import com.ralrorix.android.holder.SearchDiscoverHolder
import com.ralrorix.android.holder.SearchRecentHolder
import com.ralrorix.android.holder.SearchTrendingHolder
import com.ralrorix.android.holder.TopSearchHolder
import com.ralrorix.android.interfaces.ItemClickListener
import com.ralrorix.android.interfaces.OnLoadMoreListener

import ralrorix.devotional.android.data.ListenMix
import ralrorix.devotional.android.data.TopSearch

class SearchRowAdapter(private val mContext: Context, private val mRowItemList: ArrayList<RowItem>,
                       private val mSearchMenuList: ArrayList<Skeleton>, private val mSearchDiscoverList: ArrayList<Skeleton>,
                       private val mRecyclerView: RecyclerView, private val mClickListener: ItemClickListener,
                       private val simpleName: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * How many rows past the last visible one may remain before a load is requested.
     */
    private val visibleThreshold = 10
    private var lastVisibleItem = 0
    private var totalItemCount = 0
    /**
     * Latch that stops repeated load requests while one is pending; only setLoaded clears it.
     */
    private var loading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            RowItem.SEARCH_RECENT -> SearchRecentHolder(viewGroup.context, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_row_search_row, viewGroup, false), mClickListener)
            RowItem.SEARCH_TRENDING -> SearchTrendingHolder(viewGroup.context, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_row_search_row, viewGroup, false), mClickListener)
            // Discover holders get the menu and discover lists once at creation; binding only sets
            // the category data.
            RowItem.SEARCH_DISCOVER -> SearchDiscoverHolder(viewGroup.context, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_row_search_discover, viewGroup, false), mSearchMenuList, mSearchDiscoverList)
            // The top-search holder receives the outer RecyclerView as well as its own inflated
            // view.
            RowItem.SEARCH_TOP_LIST -> TopSearchHolder(viewGroup.context, mRecyclerView, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_row_recycler_view, viewGroup, false))
            RowItem.SEARCH_PLAYLISTS -> PlaylistCarousalHolder(viewGroup.context, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_row_inner, viewGroup, false))
            RowItem.SEARCH_LISTEN_MIX -> ListenMixHolder(viewGroup.context, LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_row_listen_mix, viewGroup, false))
            else -> {
                val v = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.holder_empty, viewGroup, false)
                return EmptyViewHolder(v)
            }
        }
    }

    /**
     * Runs after the property initializers above, so the threshold and flags are set before any
     * scroll event.
     */
    init {
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Assumes a layout manager is attached and is a LinearLayoutManager or subclass;
                // otherwise these lines throw on the first scroll.
                totalItemCount = recyclerView.layoutManager!!.itemCount
                lastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition()
                // Example: with 30 items and the last visible position at 20, 30 <= 20 + 10 holds,
                // so a load starts; at position 19 it does not.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener!!.onLoadMore()
                    }
                    // Set even when no listener is registered, so a listener added later fires
                    // only after setLoaded.
                    loading = true
                }
            }
        })
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            RowItem.SEARCH_RECENT -> {
                val recentHolder = viewHolder as SearchRecentHolder
                recentHolder.mSearchRecentAdapter.setData(mRowItemList[position].mObjectList as ArrayList<String>)
            }
            RowItem.SEARCH_TRENDING -> {
                val trendingHolder = viewHolder as SearchTrendingHolder
                trendingHolder.mSearchTrendingAdapter.setData(mRowItemList[position].mObjectList as ArrayList<TrendingSearch>)
            }
            RowItem.SEARCH_DISCOVER -> {
                val discoverHolder = viewHolder as SearchDiscoverHolder
                discoverHolder.mSearchDiscoverAdapter.setData(mRowItemList[position].mObjectList as ArrayList<MusicCategory>)
            }
            RowItem.SEARCH_TOP_LIST -> {
                val topSearchHolder = viewHolder as TopSearchHolder
                // The cast allows null, and the holder's adapter receives whatever the row holds.
                topSearchHolder.mTopAdapter.setData(mRowItemList[position].mObjectList as ArrayList<TopSearch>?)
            }
            RowItem.SEARCH_PLAYLISTS -> {
                val playlistCarousalHolder = viewHolder as PlaylistCarousalHolder
                playlistCarousalHolder.mPlaylistDetailsAdapter.setData(mRowItemList[position].mObjectList as ArrayList<Playlist>?)
            }
            RowItem.SEARCH_LISTEN_MIX -> {
                val listenMixHolder = viewHolder as ListenMixHolder
                // This row stores a single ListenMix object rather than a list, and the holder
                // binds it directly.
                listenMixHolder.setData(mContext, mRowItemList[position].mObjectList as ListenMix?)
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

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Call after appending rows so the next scroll near the end can request another page.
     */
    fun setLoaded() {
        loading = false
    }

    /**
     * IDs are just positions, so a row's ID changes whenever rows are inserted or removed before
     * it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
