/*
 * Fills an artist page's RecyclerView with mixed rows, where each RowItem's viewType picks both
 * the holder built in onCreateViewHolder and the branch that binds it in onBindViewHolder. Each
 * branch casts the row's payload fields to the type it expects. The song, album and artist
 * sections get "show all" buttons that open ArtistOverviewActivity with headerArtistData. The
 * header row wires up radio playback, sharing, favoriting and image loading. A scroll listener
 * registered in init fires onLoadMore near the end of the list, then stays silent until setLoaded
 * is called.
 */
package com.ralrorix.android.adapter

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrorix.android.R
import com.ralrorix.android.activity.ArtistOverviewActivity
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.Artist
import com.ralrorix.android.data.RowItem
import com.ralrorix.android.data.Song
import com.ralrorix.android.holder.AlbumHolder
import com.ralrorix.android.holder.ArtistGenreHolder
import com.ralrorix.android.holder.ArtistHeaderHolder
import com.ralrorix.android.holder.ArtistHolder
import com.ralrorix.android.holder.PaddingHolder
import com.ralrorix.android.holder.SongsRegularHolder
import com.ralrorix.android.interfaces.FollowListener
import com.ralrorix.android.interfaces.OnLoadMoreListener
import com.ralrorix.android.interfaces.SongListener
import com.ralrorix.android.singleton.GlideApp
import com.ralrorix.android.utils.EventHelper
import com.ralrorix.android.utils.FavoritesHelper
import com.ralrorix.android.utils.Helper
import com.ralrorix.android.utils.IntentHelper
import com.ralrorix.android.utils.PlaybackHelper
import com.ralrorix.android.utils.PreferenceManager
import com.ralrorix.android.utils.ShareHelper
import com.ralrorix.android.utils.ToastHelper

import java.util.ArrayList

/**
 * mRowItemList is kept by reference and read on every count, type and bind call, so a caller that
 * changes it must notify the adapter. headerArtistData is the artist behind the whole page and is
 * used for navigation and favorites, whatever a single row holds.
 */
class ArtistRowAdapter(private val mContext: Context,
                       private val mRowItemList: ArrayList<RowItem>,
                       private val mRecyclerView: RecyclerView,
                       private val simpleName: String,
                       private val headerArtistData: Artist,
                       private val mSongClickListener: SongListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * lastVisibleItem and totalItemCount are refreshed on every scroll callback and are read only
     * inside that callback.
     */
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    private val visibleThreshold = 10
    /**
     * Paging gate: it is set to true when the threshold is crossed and is cleared only by
     * setLoaded.
     */
    private var loading: Boolean = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    /**
     * Used for any viewType without its own case. It inflates holder_empty and has no bind branch,
     * so it shows the layout as inflated.
     */
    class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * The type comes straight from the row, so one value drives both holder creation and the bind
     * branch for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return mRowItemList[position].viewType
    }

    /**
     * Most holders come from their own create factories and receive simpleName. The artist header
     * is inflated here because it is built with its constructor. Unknown types fall through to
     * EmptyViewHolder rather than failing.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            RowItem.TRACK_REGULAR -> return SongsRegularHolder.create(viewGroup, simpleName)
            RowItem.ALBUM -> return AlbumHolder.create(mContext, mRecyclerView, simpleName, viewGroup)
            RowItem.ARTIST -> return ArtistHolder.create(mContext, simpleName, viewGroup, true)
            RowItem.PADDING -> return PaddingHolder.create(viewGroup)
            RowItem.GENRES -> return ArtistGenreHolder.create(mContext, viewGroup)
            RowItem.ARTIST_HEADER -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_artist_header, viewGroup, false)
                return ArtistHeaderHolder(mContext, view, simpleName)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_empty, viewGroup, false)
                return EmptyViewHolder(view)
            }
        }
    }

    /**
     * Each branch reads mRowItemList[position] again and casts its payload. A row whose payload
     * does not match its viewType throws a ClassCastException at bind time.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {

            RowItem.TRACK_REGULAR -> {

                val songsRegularHolder = viewHolder as SongsRegularHolder
                songsRegularHolder.bind(
                        mRowItemList[position].mSkeleton.title,
                        mRowItemList[position].mSkeleton.subTitle,
                        mRowItemList[position].mObjectList as ArrayList<Song>?, mSongClickListener)
                // The song section's "show all" sends selected_position 2. The album and artist
                // sections send 1 and 3, so each section opens the overview screen with a
                // different value.
                songsRegularHolder.sectionShowAll.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        val bundle = Bundle()
                        bundle.putParcelable("data", headerArtistData)
                        bundle.putInt("selected_position", 2)
                        IntentHelper.launch(mContext, ArtistOverviewActivity::class.java, bundle)
                    }

                })

            }

            RowItem.ALBUM -> {

                val albumHolder = viewHolder as AlbumHolder

                // The whole section, including its title, listener and adapter data, is bound only
                // when sectionTitleTV exists. Otherwise a recycled holder keeps whatever it showed
                // before.
                if (albumHolder.sectionTitleTV != null) {
                    albumHolder.sectionTitleTV.text = mRowItemList[position].mSkeleton.title
                    albumHolder.sectionShowAll.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val bundle = Bundle()
                            bundle.putParcelable("data", headerArtistData)
                            bundle.putInt("selected_position", 1)
                            IntentHelper.launch(mContext, ArtistOverviewActivity::class.java, bundle)
                        }
                    })
                    albumHolder.mAlbumAdapter.setData(mRowItemList[position].mObjectList as ArrayList<Album>)
                    // The origin passed to the album adapter is this fixed string for every
                    // artist.
                    albumHolder.mAlbumAdapter.setOrigin("Devotional")

                }

            }

            RowItem.ARTIST -> {

                val artistHolder = viewHolder as ArtistHolder

                if (artistHolder.sectionTitleTV != null) {
                    artistHolder.sectionTitleTV.text = mRowItemList[position].mSkeleton.title
                    artistHolder.sectionShowAll.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val bundle = Bundle()
                            bundle.putParcelable("data", headerArtistData)
                            bundle.putInt("selected_position", 3)
                            IntentHelper.launch(mContext, ArtistOverviewActivity::class.java, bundle)
                        }
                    })

                    artistHolder.mArtistAdapter.setData(mRowItemList[position].mObjectList as ArrayList<Artist>)
                }

            }

            RowItem.ARTIST_HEADER -> {

                val artistHeaderHolder = viewHolder as ArtistHeaderHolder

                // Here mObjectList holds a single Artist, not a list. For albumCount 12, songCount
                // 40 and followCount 3, the description reads "12 Albums ", then the mid_dot
                // string, then "40 Songs ", then mid_dot again, then "3 Followers ".
                artistHeaderHolder.tvArtistTitle.text = Helper.toCamelCase((mRowItemList[position].mObjectList as Artist).name)
                artistHeaderHolder.tvArtistSubTitle.text = Helper.toCamelCase((mRowItemList[position].mObjectList as Artist).castTypeName)
                artistHeaderHolder.tvArtistDesc.text = (mRowItemList[position].mObjectList as Artist).albumCount + " Albums " +
                        mContext.resources.getString(R.string.mid_dot) +
                        (mRowItemList[position].mObjectList as Artist).songCount + " Songs " +
                        mContext.resources.getString(R.string.mid_dot) +
                        (mRowItemList[position].mObjectList as Artist).followCount + " Followers "

                // The favorite icon's state is looked up by headerArtistData's profileGUID, not by
                // the row's own Artist.
                if (FavoritesHelper.isArtistFav(headerArtistData.profileGUID)) {
                    artistHeaderHolder.ivFavorite.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_favorite_accent_fill))
                } else {
                    artistHeaderHolder.ivFavorite.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_favorite_primary))
                }

                // The click listeners capture the bind-time position and read
                // mRowItemList[position] only when clicked. A click therefore acts on whatever row
                // sits at that index at that moment.
                artistHeaderHolder.tvListen.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        val artist = mRowItemList[position].mObjectList as Artist
                        EventHelper.logFBEvent("RALRORIX_PLAY_RADIO_CLICKED", artist.nameEn)
                        PlaybackHelper.openRadio(mContext, artist.languageCode, artist.nameEn, artist.castType, artist.profileImage)
                    }
                })

                artistHeaderHolder.tvShare.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        ShareHelper.share(mContext, mRowItemList[position].mObjectList as Artist)
                    }
                })

                // A logged-in user triggers addArtistFav. On success the icon switches to the
                // filled drawable, and the returned message is toasted in both outcomes. A
                // logged-out user is sent to the sign-in screen. This handler only adds a favorite
                // and never switches the icon back.
                artistHeaderHolder.ivFavorite.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            FavoritesHelper.addArtistFav(headerArtistData, object : FollowListener {
                                override fun onFollowCompleted(success: Boolean, message: String?) {
                                    if (success) {
                                        artistHeaderHolder.ivFavorite.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_favorite_accent_fill))
                                        ToastHelper.showShort(mContext, message)
                                    } else {
                                        ToastHelper.showShort(mContext, message)
                                    }
                                }
                            })
                        } else {
                            IntentHelper.openSignInScreen(mContext)
                        }
                    }
                })


                // The image is loaded only for a non-empty profileImage, and the placeholder,
                // fallback and error images are all the default artist drawable. With an empty URL
                // nothing is set, so a recycled holder keeps its previous image.
                if (!TextUtils.isEmpty((mRowItemList[position].mObjectList as Artist).profileImage)) {
                    GlideApp.with(mContext)
                    .load((mRowItemList[position].mObjectList as Artist).profileImage)
                    .placeholder(R.drawable.ic_default_artists)
                    .fallback(R.drawable.ic_default_artists)
                    .error(R.drawable.ic_default_artists)
                    .into(artistHeaderHolder.ivArtistImage)
                }
            }

            RowItem.GENRES -> {

                val artistGenresHolder = viewHolder as ArtistGenreHolder

                // The genres row is fed from mHeaderArtist, mChannelList and mArtistGenresList,
                // not from mObjectList. The artist and the selected index are handed to the genre
                // adapter before setData supplies the list.
                artistGenresHolder.holderArtistData = mRowItemList[position].mHeaderArtist as Artist
                artistGenresHolder.holderChannelList = mRowItemList[position].mChannelList
                artistGenresHolder.mArtistGenreAdapter.setArtistData(mRowItemList[position].mHeaderArtist as Artist)
                artistGenresHolder.mArtistGenreAdapter.setSelectedIndex(mRowItemList[position].selectedGenrePos)
                artistGenresHolder.mArtistGenreAdapter.setData(mContext, mRowItemList[position].mArtistGenresList as ArrayList<*>?)

            }

        }

    }

    /**
     * The id is just the position, so a row that moves in the list gets a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return mRowItemList.size
    }

    /**
     * Can be set at any time. Scroll events that cross the threshold while it is null still set
     * loading.
     */
    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    init {

        // The listener uses layoutManager with a non-null assertion and casts it to
        // LinearLayoutManager. The RecyclerView must therefore have a LinearLayoutManager, or a
        // subclass of it, by the first scroll.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = recyclerView.layoutManager!!.itemCount
                lastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // With 30 items and the last visible position at 20, 30 <= 20 + 10 holds, so
                // loading starts ten rows before the end.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    // End has been reached, request more items
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener?.onLoadMore()
                    }

                    // This flag is set even when no listener exists, which stops any further
                    // onLoadMore calls until setLoaded is called.
                    loading = true
                }
            }
        })
    }

    /**
     * Re-arms paging. Call it after the requested rows have been added, or onLoadMore will not
     * fire again.
     */
    fun setLoaded() {
        loading = false
    }

}
