/*
 * Shows a playlist's tracks in a list where rows can be dragged to reorder or swiped to delete,
 * and saves the resulting order to the server. Once the view exists, the playlist details request
 * fills mPlTrackList. That list object is shared with the adapter and SwipeHelper, so all three
 * work on the same rows. A swipe sends a per-track delete request and, on success, offers an undo
 * that puts the row back and re-adds the track. Save sends every current song id in list order and
 * closes the host activity when the server confirms. Row click, icon click and long click each
 * toggle a flag for the song in the host activity's selectedSongs map.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.SongClickListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.SwipeHelper;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class EditPlaylistTracksFragment extends Fragment implements SongClickListener {
    private static final String TAG = EditPlaylistTracksFragment.class.getSimpleName();
    private View view;
    /**
     * Set in onAttach by casting the host, so this fragment can only be attached to a
     * ManageMyPlaylistActivity; any other host throws ClassCastException.
     */
    ManageMyPlaylistActivity mContext;
    int size = 20;
    private SongRowEditableAdapter mSongRowAdapter;
    /**
     * This one instance is handed to both the adapter and SwipeHelper, so it is cleared and
     * refilled in place rather than reassigned, and each change must be followed by an adapter
     * notify call.
     */
    private ArrayList<Song> mPlTrackList = new ArrayList<>();
    /**
     * Starts as an empty Playlist and is replaced in onCreate when arguments are present; in that
     * case the arguments must carry a Playlist under "playlist", since every request here reads
     * plData.getId().
     */
    private Playlist plData = new Playlist();
    private TextView tvSave, tvEditPlTracksCount;
    private CoordinatorLayout coordinatorLayout;
    private TextView etPlaylistName;
    private SwipeHelper swipeHelper;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast keeps the activity type so later code can reach selectedSongs and
        // supportFinishAfterTransition directly.
        mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            plData = getArguments().getParcelable("playlist");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, so widgets, listeners and the
        // adapter are set up only once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_edit_playlists_tracks, container, false);
            EventHelper.eventFeatureUsed("EditPlaylist Tracks");
            initWidgets();
        }

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Runs every time the view is created, including when the cached view is returned again,
        // so the track list is re-fetched and replaced each time.
        getPlaylistDetails();

        FirebaseHelper.logEvent("FE_"+TAG, "PAGE_VISIT");

    }

    private void getPlaylistDetails() {
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getMyPlaylistDetails(), String.class, true);
        // The server looks up the playlist by its id together with the device guid sent as "ip".
        request.putParam("playlistid", plData.getId());
        request.putParam("ip", PreferenceManager.getRalrorixGuid());
        request.listener(response -> {
            parseResponse(response);
        });
        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_MY_PLAYLIST_DETAILS_EDIT_TRACKS");
    }

    private void initWidgets() {
        coordinatorLayout = view.findViewById(R.id.base_coordinator_layout);
        tvSave = view.findViewById(R.id.label_save);
        tvEditPlTracksCount = view.findViewById(R.id.myraaga_mypl_selected_play_txt_new);
        etPlaylistName = view.findViewById(R.id.et_playlist_name);

        try {
            // The stored name is URL-encoded; for example "Road+Trip%21" decodes to "Road Trip!".
            // If decoding throws, for example on a malformed % sequence, the error is logged and
            // the field keeps its layout text.
            etPlaylistName.setText(URLDecoder.decode(plData.getPlName(), "UTF-8"));
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        tvSave.setOnClickListener(view -> {
            // Joins song ids in current list order with commas and no trailing separator; ids 11,
            // 42, 7 give "11,42,7", and an empty list gives "". The order sent is whatever drags
            // have left in mPlTrackList.
            StringBuilder builder = new StringBuilder();
            String[] stringArray = new String[mPlTrackList.size()];
            for (int i = 0; i < mPlTrackList.size(); i++) {
                stringArray[i] = mPlTrackList.get(i).getSongId();
                if (i != 0)
                    builder.append(",");
                builder.append(stringArray[i]);
            }
            try {
                // An "updateplorder" request replaces the playlist's song order with the joined id
                // string; its reply goes to parseUpdateTracks.
                VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.playlistModule(), String.class, false);
                request.putParam("type", "updateplorder");
                request.putParam("plid", plData.getId());
                request.putParam("ip", PreferenceManager.getRalrorixGuid());
                request.putParam("songs", builder.toString());
                request.listener(response -> {
                    parseUpdateTracks(response);
                });
                request.errorListener(error -> {
                    VolleyErrorHandler.handle(mContext, request, error, true);
                });
                RequestManager.getInstance().addToRequestQueue(request, "API_MY_PLAYLIST_TRACK_UPDATE");

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        });
        RecyclerView songrecyclerView = view.findViewById(R.id.rv_edit_playlist_tracks);
        songrecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mSongRowAdapter = new SongRowEditableAdapter(mContext, mPlTrackList, songrecyclerView);
        mSongRowAdapter.setRecyclerView(songrecyclerView);
        mSongRowAdapter.setShowAlbumArt(true);
        mSongRowAdapter.setShowCheckBox(false);
        mSongRowAdapter.setSongListener(this);
        songrecyclerView.setAdapter(mSongRowAdapter);

        // SwipeHelper gets the same adapter and list so it can remove the swiped row and keep the
        // removed item for undo.
        swipeHelper = new SwipeHelper(mContext,mSongRowAdapter,mPlTrackList);
        swipeHelper.setItemSwipeEnabled(true, R.drawable.ic_delete);

        // A single ItemTouchHelper serves both swipe-to-delete and drag-to-reorder; it is attached
        // to the list first and then passed to the adapter for dragging.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHelper);
        itemTouchHelper.attachToRecyclerView(songrecyclerView);

        mSongRowAdapter.setDraggable(true, itemTouchHelper);
    }

    private void parseResponse(String string) {

        // A null body is ignored, so the list and its count keep their previous contents.
        if (string == null)
            return;

        try {
            JSONObject response = new JSONObject(string);
            if (response.has("tracks")) {

                // Clearing and refilling keeps the shared list instance; Gson turns each element
                // of the "tracks" array into a Song.
                mPlTrackList.clear();
                mPlTrackList.addAll(new GsonBuilder().create().fromJson(String.valueOf(response.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                }.getType()));

                // The count label changes only when "tracks" is present, but the adapter is
                // refreshed in either case.
                tvEditPlTracksCount.setText(getString(R.string.songs_found, mPlTrackList.size()));
                Logger.d(TAG,"parseResponse tvEditPlTracksCount"+mPlTrackList.size());
            }
            mSongRowAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // A malformed body lands here; the list may already be cleared by then, and then the
            // adapter is not notified.
            Logger.writeExceptionFile(e);
        }
    }

    private void parseUpdateTracks(String string) {

        if (string == null)
            return;

        try {
            JSONObject response = new JSONObject(string);
            // Reading both keys with getString means a reply missing either one throws, is logged
            // below, and shows no toast.
            String status = response.getString("status");
            String statusMsg = response.getString("statusMsg");
            // Success is judged by an exact match on the message text: "Playlist Updated" closes
            // the screen, and any other message is shown while the editor stays open.
            if (statusMsg.equals("Playlist Updated")) {
                ToastHelper.showShort(mContext,statusMsg);
                // Finishes the host activity with its exit transition, which ends this editor as
                // well.
                mContext.supportFinishAfterTransition();
            } else {
                ToastHelper.showShort(mContext,statusMsg);
            }

        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSongClicked(int position, Song song) {
        //here we check if the song clicked is already checked in the sparse boolean array because if it is , we are gonna set it to false and vice versa ...
        if (mContext.selectedSongs.get(song.getId(), false)) {
            mContext.selectedSongs.put(song.getId(), false);
        } else {
            mContext.selectedSongs.put(song.getId(), true);
        }
    }

    @Override
    public void onIconClicked(int position, Song song) {

        //here we check if the song clicked is already checked in the sparse boolean array because if it is , we are gonna set it to false and vice versa ...
        if (mContext.selectedSongs.get(song.getId(), false)) {
            mContext.selectedSongs.put(song.getId(), false);
        } else {
            mContext.selectedSongs.put(song.getId(), true);
        }
    }

    @Override
    public boolean onLongClick(int position, Song song) {
        //here we check if the song clicked is already checked in the sparse boolean array because if it is , we are gonna set it to false and vice versa ...
        if (mContext.selectedSongs.get(song.getId(), false)) {
            mContext.selectedSongs.put(song.getId(), false);
        } else {
            mContext.selectedSongs.put(song.getId(), true);
        }
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }

    @Override
    public void onSongSwiped(int position, Song song) {
        // Called by the swipe handling for a row; the server-side delete is sent from here.
        deletePlTracksAPI(position,song);

    }

    private void deletePlTracksAPI(int position, Song song) {
        // The count and id string use the list as it stands when the swipe callback runs.
        tvEditPlTracksCount.setText(getString(R.string.songs_found, mPlTrackList.size()));
        Logger.d(TAG,"onSongSwiped tvEditPlTracksCount"+mPlTrackList.size());
        StringBuilder builder = new StringBuilder();
        String[] stringArray = new String[mPlTrackList.size()];
        for (int i = 0; i < mPlTrackList.size(); i++) {
            stringArray[i] = mPlTrackList.get(i).getSongId();
            if (i != 0)
                builder.append(",");
            builder.append(stringArray[i]);
        }
        // A "deleteclips" request removes the single track named by "pick" from the playlist given
        // by "plid".
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.playlistModule(),String.class,true);
        request.putParam("ip",PreferenceManager.getRalrorixGuid());
        request.putParam("type","deleteclips");
        request.putParam("plid",plData.getId());
        request.putParam("pick",song.getSongId());
        request.listener(response -> {
            // The Snackbar appears only after the delete request succeeds, and only while the
            // fragment is still added; a screen left by then shows nothing more. A failed request
            // goes to the error handler with no undo offer.
            if (!isAdded())
                return;
            Snackbar snackbar = Snackbar.make (coordinatorLayout, "Track removed", Snackbar.LENGTH_LONG)
                    .setAction("UNDO", v -> {
                        // Undo restores the row in the local list and adapter, using the item
                        // SwipeHelper stored for this position, and adds the track to the playlist
                        // on the server again. The position must still be within 0..size, or add
                        // throws.
                        mPlTrackList.add(position, (Song) swipeHelper.getRemovedItem(position));
                        mSongRowAdapter.notifyItemInserted(position);
                        Helper.addToPlaylist(mContext, plData.getId(), song.getSongId(), "EditPlaylist");
                        tvEditPlTracksCount.setText(getString(R.string.songs_found, mPlTrackList.size()));
                        Logger.d(TAG,"onSongSwiped undo tvEditPlTracksCount"+mPlTrackList.size());
                    });
            // The Snackbar's message view is looked up by the Material id snackbar_text so its
            // text can be drawn in white.
            View snackbarView = snackbar.getView();
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.white));
            snackbar.show();

        });
        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext,request,error,true);
        });
        // The tag groups these delete requests in the shared queue, apart from the detail and
        // reorder requests.
        RequestManager.getInstance().addToRequestQueue(request,"API_DELETE_PL_TRACKS");
    }

    @Override
    public void onSongReArranged(int oldPosition, int newPosition, Song song) {

    }

}
