/*
 * Loads the user's player queue and delivers it through a PlayerQueueReadyCallback. A logged-in
 * user who is online and not in offline mode triggers a server request. Guests, or users who are
 * offline, get the queue straight from PlayerQueueDbHelper. The server response is parsed on a
 * background AsyncTask, which compares the server sync version and song count with local state,
 * clears the local queue when they differ, and reports the newest songs with a flag saying whether
 * the local copy was current.
 */
package com.ralrorix.android.playback.mediasource;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.interfaces.PlayerQueueReadyCallback;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPlayerQueueData {
    public static void getPlayerQueueFromServer(PlayerQueueReadyCallback listener) {

        if (PreferenceManager.isUserLoggedIn()) {
            // Together, size 100 and from 0 ask for the first page of at most 100 entries.
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getUserPlayerQueue(), JSONObject.class, true);
            request.putParam("user_id", PreferenceManager.getRalrorixGuid());
            request.putParam("size", "100");
            request.putParam("from", "0");
            request.putParam("v", "1");
            request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());

            request.listener(response -> processPlayerQueueResponse(response, listener));
            request.errorListener(error -> {
                // On a network error the caller gets an empty list flagged as up to date, not the
                // local queue.
                listener.onPlayerQueueInitialized(new ArrayList<>(), true);
            });

            // The request is built even when it is not sent; the offline path falls back to the
            // database.
            if (MyMethod.isNetworkAvailable() && !PreferenceManager.isInOfflineMode()) {
                RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_QUEUE");
            } else {
                returnPlayerQueueFromDB(listener);
            }
        } else {
            returnPlayerQueueFromDB(listener);
        }
    }

    /**
     * The listener is invoked from the AsyncTask worker thread, not the main thread.
     */
    public static void processPlayerQueueResponse(JSONObject response, PlayerQueueReadyCallback listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<Song> returnListFromOnline = new ArrayList<>();
                try {
                    // getString and getJSONArray throw when a key is missing, which jumps to the
                    // catch; the opt calls fall back to defaults instead.
                    Logger.d("PlayerQueueResponse SERVER_QUEUE_COUNT", response.getString("player_list_cnt"));
                    PreferenceManager.setLastListenSongId(response.optString("recent_played", ""));
                    long serverQueueSyncedVersion = response.optLong("sync_version", 1);
                    JSONArray songs = response.getJSONArray("player_songs");

                    PlayerQueueDbHelper helper = new PlayerQueueDbHelper();
                    boolean isUpToDate = true;
                    // For example, a local version of 3 against a server version of 4 clears the
                    // queue, and equal versions with 90 local rows against 95 server songs also
                    // clear it; the cleared table is not refilled here, so the caller sees
                    // isUpToDate false.
                    if (PreferenceManager.getQueueSyncVersion() < serverQueueSyncedVersion ||
                            helper.getPlayerQueueCount() != songs.length()) {
                        helper.clearPlayerQueue();
                        isUpToDate = false;
                        PreferenceManager.setQueueSyncVersion(serverQueueSyncedVersion);
                        Logger.d("PlayerQueueResponse", "Needs Update");
                    } else {
                        Logger.d("PlayerQueueResponse", "UpToDate");
                    }
                    returnListFromOnline = new GsonBuilder().create().fromJson(songs.toString(), new TypeToken<ArrayList<Song>>() {
                    }.getType());
                    if (returnListFromOnline.size() > 0) {
                        // keep at most the last 100 songs
                        List<Song> finalList = returnListFromOnline.subList(returnListFromOnline.size() - Math.min(returnListFromOnline.size(), 100), returnListFromOnline.size());
                        // subList is a view, so it is copied into a standalone list before being
                        // handed out.
                        listener.onPlayerQueueInitialized(new ArrayList<>(finalList), isUpToDate);
                    } else {
                        listener.onPlayerQueueInitialized(new ArrayList<>(), isUpToDate);
                    }
                } catch (Exception e) {
                    // The list is still empty here unless the failure came after Gson parsing
                    // finished; either way it is flagged as up to date.
                    listener.onPlayerQueueInitialized(returnListFromOnline, true);
                    Logger.d("PlayerQueueResponse Exception", e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void returnPlayerQueueFromDB(PlayerQueueReadyCallback listener) {
        // Database results are always reported as up to date.
        listener.onPlayerQueueInitialized(new PlayerQueueDbHelper().getQueuedSongs(), true);
    }
}
