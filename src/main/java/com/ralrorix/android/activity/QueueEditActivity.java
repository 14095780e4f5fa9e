/*
 * Lets the user reorder, swipe away, select, delete or add to a playlist the songs of either the
 * player queue or the download queue, then saves the result. prepareObjects fills mSongs, which
 * the adapter and swipe helper share, and starts an action mode whose menu drives save, delete and
 * add-to-playlist. Swiped songs collect in removedItems, selections live in the adapter, and
 * updateQueue reads both. For a logged-in user's player queue the edit is sent to the server and
 * the list is rebuilt from its reply; otherwise the edited list is written through PlaybackHelper.
 * Closing the action mode asks whether to save before leaving.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.SongClickListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.GetPlayerQueueData;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.RecyclerViewEmptySupport;
import com.ralrorix.android.widget.RecyclerView.SwipeHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueEditActivity extends BaseActivity {

    /**
     * Set from the intent extra in prepareObjects to 0 or 4; updateQueue branches on it to decide
     * which queue is written and how.
     */
    int type = 0;
    ArrayList<Song> mSongs = new ArrayList<>() ;
    /**
     * Songs removed by swiping, keyed by Song.getId(); a second swipe of the same id overwrites
     * the entry. Cleared after a delete that the server accepts.
     */
    SparseArray<Song> removedItems = new SparseArray<>() ;
    public SongRowEditableAdapter mSongRowAdapter ;
    /**
     * Null once the action mode has been destroyed; the error listener in updateQueue checks for
     * that to start it again.
     */
    private ActionMode actionMode;
    private RecyclerViewEmptySupport mRecyclerView;
    private View itemRecyclerViewEmpty;
    private SwipeHelper itemSwipeHelper;
    /**
     * Assigned in onCreateActionMode, so toggleSelection relies on the action mode having been
     * created first.
     */
    private CheckBox cbSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        prepareObjects();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_queue_edit_actitvity;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    void initObjects() {
        mRecyclerView = findViewById( R.id.item_recycler_view);
        itemRecyclerViewEmpty = findViewById(R.id.item_recycler_view_empty);
    }

    void prepareObjects() {
        // The action mode opens as soon as the screen is built, so its menu serves as the screen's
        // editing toolbar and closing it leads to the save prompt.
        actionMode = startSupportActionMode( actionModeCallback );
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false ));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL ));
        //Set Empty view for RecyclerView
        mRecyclerView.setEmptyView(itemRecyclerViewEmpty);
        // The adapter and the swipe helper are given mSongs itself, so a swipe removes the row
        // from the same list the activity saves; onSongSwiped relies on this when it reinserts a
        // row.
        mSongRowAdapter = new SongRowEditableAdapter( this, mSongs, mRecyclerView );
        itemSwipeHelper = new SwipeHelper(mContext, mSongRowAdapter, mSongs);
        itemSwipeHelper.setItemSwipeEnabled(true, R.drawable.ic_delete);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemSwipeHelper);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mSongRowAdapter.setShowAlbumArt(true);
        mSongRowAdapter.setDraggable(true, itemTouchHelper);
        if( PreferenceManager.showSwipeGesture() )
            mSongRowAdapter.showSwipeAnimation() ;
        mSongRowAdapter.setSongListener(mSongClickListener);
        mRecyclerView.setAdapter( mSongRowAdapter );
        // 0 edits the player queue, 4 the download queue
        if( getIntent().getIntExtra("type",0) == 0 ){
            type = 0 ;
            mSongs.addAll( PlaybackHelper.getPlayerQueue() );
        }else {
            type = 4 ;
            mSongs.addAll( PlaybackHelper.getDownloadQueue() );
        }
        // The list is filled after setAdapter, so the adapter has to be told its data changed.
        mSongRowAdapter.notifyDataSetChanged();
    }

    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_queue_action_mode, menu);
            cbSelectAll = (CheckBox) menu.findItem(R.id.action_select_all).getActionView();
            // When every row is already selected the tap clears all selections, otherwise it
            // selects all; the title then shows the new count, e.g. 3 of 5 selected gives the
            // plural string for 3.
            cbSelectAll.setOnClickListener(v -> {
                if( mSongRowAdapter.getSelectedItemCount() == mSongs.size() ){
                    if( mSongRowAdapter != null )
                        mSongRowAdapter.clearEditSelections() ;
                }else if( mSongRowAdapter != null )
                    mSongRowAdapter.toggleEditSelectionAll() ;
                final int selectedItemCount = mSongRowAdapter.getSelectedItemCount();
                actionMode.setTitle(QueueEditActivity.this.getResources().getQuantityString(R.plurals.song,
                        selectedItemCount, selectedItemCount));
                actionMode.invalidate();
            });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // invalidate() leads here, and returning false reports the menu as unchanged; the
            // callers set the title themselves.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch ( item.getItemId() ) {
                case R.id.action_save:
                    updateQueue(false);
                    return true;
                case R.id.action_add_playlist:
                    addToPlaylistSelectedItems();
                    return true;
                case R.id.action_delete:
                    deleteSelectedItems();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the error path of updateQueue can tell the mode is gone; leaving
            // the mode always raises the save prompt.
            actionMode = null;
            confirmAndExit();
        }
    };

    private SongClickListener mSongClickListener = new SongClickListener() {

        @Override
        public void onSongClicked(int position, Song song) {
            // Refreshes the select-all box and the title from the adapter's current selected
            // count.
            toggleSelection();
        }

        @Override
        public void onIconClicked(int position, Song song) {
            toggleSelection();
        }

        @Override
        public boolean onLongClick(int position, Song song) {
            toggleSelection();
            return false;
        }

        @Override
        public void onSongReArranged(int fromPosition, int toPosition, Song song) {
        }

        @Override
        public void onSongSwiped(int position, Song song) {
            // The playing song is found by comparing its song id, ignoring case, with the media id
            // of the current metadata. It is put back at its old position and dropped from the
            // helper's lastRemoved, so the swipe leaves no trace.
            if( song.getSongId().equalsIgnoreCase( mCurrentMediaMeta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) )){
                ToastHelper.showShort(QueueEditActivity.this, "Cannot remove playing song!");
                mSongs.add( position, song );
                itemSwipeHelper.lastRemoved.delete(position);
                mSongRowAdapter.notifyItemInserted(position);
            }else {
                // Any other swiped song is remembered so updateQueue can add it to song_del_id.
                removedItems.put( song.getId() , song );
            }
        }
    };

    private void toggleSelection() {
        if (mSongRowAdapter != null) {
            final int selectedItemCount = mSongRowAdapter.getSelectedItemCount();
            // An empty queue with nothing selected also counts as all selected (0 equals 0), so
            // the box is checked.
            if (selectedItemCount == mSongs.size()) {
                cbSelectAll.setChecked(true);
            } else {
                cbSelectAll.setChecked(false);
            }
            actionMode.setTitle(getResources().getQuantityString(R.plurals.song,
                    selectedItemCount, selectedItemCount));
            actionMode.invalidate();
        }
    }

    private void deleteSelectedItems() {
        if ( mSongRowAdapter.getSelectedItemCount() > 0) {
            AlertHelper.Builder builder = new AlertHelper.Builder(mContext);
            builder.setRequestCode(106);
            builder.setCancelable(false);
            builder.setMessage("This will delete all the selected tracks from the queue. Do you wish to continue?");
            builder.setPositiveBtnText("Yes");
            builder.setNegativeBtnText("Cancel");
            // buttonType -1 only closes the dialog; 1 runs the delete through updateQueue(true).
            builder.setListener((requestCode, buttonType, dialog) -> {
                switch (buttonType) {
                    case -1:
                        dialog.dismiss();
                        break;
                    case 1:
                        updateQueue(true);
                        break;
                }
            });
            builder.show();
        }else {
            ToastHelper.showShort(mContext, "No items selected to delete!");
        }
    }

    private void addToPlaylistSelectedItems() {
        if ( mSongRowAdapter.getSelectedItemCount() > 0) {
            if( PreferenceManager.isUserLoggedIn() ) {
                // Selected keys are joined with commas, e.g. keys 12 and 40 give 12,40.
                StringBuilder sb = new StringBuilder();
                SparseBooleanArray selectedSongs = mSongRowAdapter.getSelectedSongs();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    int key = selectedSongs.keyAt(i);
                    if (sb.length() != 0) sb.append(",");
                    sb.append(key);
                }
                // With a pinned playlist the songs go straight into it; otherwise the playlist
                // picker is shown.
                if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                    Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), sb.toString(),"PlayerQueue" );
                } else
                    Helper.showAddToPlaylist(mContext, sb.toString(), "", "PlayerQueue", false);
            }else {
                IntentHelper.openSignInScreen( mContext );
            }
        } else ToastHelper.showShort(mContext, "No items selected");
    }

    /**
     * Persists the edited queue; isDelete means the adapter's selected songs are removed as well.
     * A delete keeps the screen open unless the queue ends up empty, while a save finishes with
     * RESULT_OK once it succeeds.
     */
    private void updateQueue( boolean isDelete ){
        if( type == 0 ){
            showLoadingDialog(false);
            if( PreferenceManager.isUserLoggedIn() ){
                StringBuilder deletedIds = new StringBuilder();
                SparseBooleanArray selectedSongs = mSongRowAdapter.getSelectedSongs();
                boolean removeAll = false ;
                if( isDelete ){
                    // Deleting every row uses the delete-all endpoint instead, e.g. 5 selected out
                    // of 5 songs sets removeAll.
                    if( selectedSongs.size() == mSongs.size() )
                        removeAll = true;
                    else {
                        // For a partial delete the selected adapter keys start song_del_id, e.g. 2
                        // selected out of 5 adds two ids here.
                        for (int i = 0; i < selectedSongs.size(); i++) {
                            int key = selectedSongs.keyAt(i);
                            if (deletedIds.length() != 0) deletedIds.append(",");
                            deletedIds.append(key);
                        }
                    }
                }
                if( removeAll==false ) {
                    // Swiped songs are appended by their song id, after any selected keys.
                    for (int i = 0; i < removedItems.size(); i++) {
                        Song song = removedItems.get(removedItems.keyAt(i));
                        if (deletedIds.length() != 0) deletedIds.append(",");
                        deletedIds.append(song.getSongId());
                    }
                    // song_id is the remaining queue in displayed order, so drags are kept.
                    // Selected songs are left out only when deleting.
                    StringBuilder remainingIds = new StringBuilder();
                    for (int i = 0; i < mSongs.size(); i++) {
                        if (!isDelete || !selectedSongs.get(mSongs.get(i).getId(), false)) {
                            if (remainingIds.length() != 0) remainingIds.append(",");
                            remainingIds.append(mSongs.get(i).getSongId());
                        }
                    }
                    VolleyRequest<JSONObject> request = new VolleyRequest(ApiHelper.updatePlayerQueue(),
                            JSONObject.class, true);
                    request.putParam("user_id", PreferenceManager.getRalrorixGuid());
                    request.putParam("song_id", remainingIds.toString());
                    request.putParam("song_del_id", deletedIds.toString());
                    request.putParam("v", "1");
                    request.listener( response -> {
                        // The server's reply replaces both mSongs and the music provider's queue,
                        // so the screen shows what was stored.
                        processPlayerQueueResponse(response);
                        GetPlayerQueueData.processPlayerQueueResponse(response, MusicProvider.getProvider());
                        hideLoadingDialog();
                        if ( !isDelete || mSongs.size()==0) {
                            ToastHelper.showShort( mContext,"Queue Updated Successfully!");
                            setResult(RESULT_OK);
                            finish();
                        }
                        // After a delete that leaves songs, the screen stays open with the
                        // selection, the swipe record and the title reset.
                        if( isDelete ) {
                            mSongRowAdapter.clearEditSelections();
                            removedItems.clear() ;
                            toggleSelection();
                        }
                    });
                    request.errorListener( error -> {
                        error.printStackTrace();
                        hideLoadingDialog();
                        Helper.errorMessage(mContext);
                        // A failure while the action mode is closed, as after the exit prompt,
                        // reopens it so the user can keep editing.
                        if( actionMode == null )
                            actionMode = startSupportActionMode( actionModeCallback );
                    });
                    RequestManager.getInstance().addToRequestQueue(request, "API_UPDATE_PLAYER_QUEUE");
                }else {
                    VolleyRequest<JSONObject> request = new VolleyRequest(ApiHelper.playerQueueDeleteAll() ,
                            JSONObject.class, true);
                    request.putParam("user_id", PreferenceManager.getRalrorixGuid());
                    request.listener( response -> {
                        hideLoadingDialog();
                        // The local player queue is emptied to match the server.
                        PlaybackHelper.insertSongsToQueue( new ArrayList<>(), "" ,false);
                        ToastHelper.showShort( mContext,"Queue Updated Successfully!");
                        setResult(RESULT_OK);
                        finish();
                    });
                    request.errorListener( error -> {
                        error.printStackTrace();
                        hideLoadingDialog();
                    });
                    RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_QUEUE_DELETE_ALL");
                }
            }else{
                // When logged out nothing goes to the server: the edited list, minus any deleted
                // selection, becomes the player queue.
                if ( isDelete)
                    removeSelectedSongs();
                PlaybackHelper.insertSongsToQueue( mSongs, "" ,false);
                mSongRowAdapter.notifyDataSetChanged();
                hideLoadingDialog();
                if ( !isDelete || mSongs.size()==0) {
                    ToastHelper.showShort( mContext,"Queue Updated Successfully!");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else {
            showLoadingDialog(true);
            // The download queue is stored only locally; deleted songs are removed from mSongs
            // first.
            if ( isDelete) {
                removeSelectedSongs();
                mSongRowAdapter.notifyDataSetChanged();
            }
            // When the player type is 4, the queue goes to setDownloadQueueAndPlay with the index
            // of the song whose id matches the current media id; current stays 0 when no song
            // matches.
            if( PlaybackHelper.getPlayerType() ==  4 ) {
                int current = 0 ;
                for( int i=0 ; i< mSongs.size() ; i++ ){
                    if( mSongs.get(i).getSongId().equalsIgnoreCase(mCurrentMediaMeta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) )) {
                        current = i ;
                        break;
                    }
                }
                PlaybackHelper.setDownloadQueueAndPlay( mSongs ,  current);
            }else
                PlaybackHelper.setDownloadQueue( mSongs );
            hideLoadingDialog();
            if ( !isDelete || mSongs.size()==0) {
                ToastHelper.showShort( mContext,"Queue Updated Successfully!");
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /** Drops the songs selected for delete from mSongs and clears the selection. */
    private void removeSelectedSongs() {
        ArrayList<Song> keptSongs = new ArrayList<>() ;
        SparseBooleanArray selectedSongs = mSongRowAdapter.getSelectedSongs();
        for (int i = 0; i < mSongs.size(); i++) {
            // The filter reads the selection, so it has to run before clearEditSelections; mSongs
            // is refilled in place because the adapter holds this same list.
            if (!selectedSongs.get(mSongs.get(i).getId(), false)) {
                keptSongs.add(mSongs.get(i));
            }
        }
        mSongRowAdapter.clearEditSelections();
        mSongs.clear();
        mSongs.addAll( keptSongs );
    }

    /**
     * Replaces mSongs with the player_songs array of a server reply, parsed by Gson. If reading or
     * parsing throws, mSongs is left empty, and the adapter is refreshed either way.
     */
    private void processPlayerQueueResponse( JSONObject dataResponse ){
        try {
            mSongs.clear();
            JSONArray songsJsonArray = dataResponse.getJSONArray( "player_songs" );
            Type type = new TypeToken<ArrayList<Song>>(){}.getType();
            Gson gson = new GsonBuilder().create();
            mSongs.addAll( gson.fromJson(songsJsonArray.toString(),type));
        }catch (Exception e){
        }
        mSongRowAdapter.notifyDataSetChanged();
    }

    /**
     * Asks whether to save the edited queue before closing the screen.
     */
    private void confirmAndExit() {
        AlertHelper.Builder builder = new AlertHelper.Builder(mContext);
        builder.setRequestCode(106);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.save_changes));
        builder.setPositiveBtnText(getResources().getString(R.string.yes));
        builder.setNegativeBtnText(getResources().getString(R.string.no));
        // buttonType 1 saves, which finishes the screen on success; -1 leaves with RESULT_CANCELED
        // and the edits unsaved.
        builder.setListener((requestCode, buttonType, dialog) -> {
            switch (buttonType) {
                case 1:
                    updateQueue(false);
                    break;
                case -1:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        });
        builder.show();
    }

}
