/*
 * Finishes a sign-in or registration on a background thread. It saves the "myplaylists" array from
 * the user response into the playlist database, and passes either the user response (source
 * "SIGNIN") or the register response to OfflineHelper.processDeviceState. It then starts a
 * separate task that loads inbox messages, asks MusicProvider to fetch the player queue, fires the
 * login event, and starts the Firebase sign-in. Each Logger.d call records the milliseconds
 * elapsed since the start, which makes slow stages visible. One catch covers every step, so the
 * first failure is logged and the remaining steps are skipped.
 */
package com.ralrorix.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.db.PlaylistDbHelper;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserPrefAsyncTask extends AsyncTask {
    private Context mContext;
    private String mSource;
    private JSONObject mRegisterResponse;
    private JSONObject mUserResponse;

    public UserPrefAsyncTask(Context context, String source, JSONObject registerResponse, JSONObject userResponse) {
        this.mContext = context;
        this.mSource = source;
        this.mRegisterResponse = registerResponse;
        this.mUserResponse = userResponse;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            Logger.d("SIGN_IN UserPrefAsyncTask","started");
            long startTime = System.currentTimeMillis();
            Logger.d("SIGN_IN UserPrefAsyncTask StartTime",startTime);
            // mUserResponse must be non-null. The "userdata" object is optional, and without it
            // the playlist import is skipped.
            JSONObject mUserDataObj = mUserResponse.optJSONObject("userdata");

            if (mUserDataObj != null) {
                if (mUserDataObj.has("myplaylists")) {
                    Type listType = new TypeToken<ArrayList<Playlist>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().registerTypeAdapter(listType, new Playlist.PlayListArrayDeserializer()).create();
                    ArrayList<Playlist> myPlaylist = gson.fromJson(mUserDataObj.getJSONArray("myplaylists").toString(), listType);
                    PlaylistDbHelper playlistDbHelper = new PlaylistDbHelper();
                    playlistDbHelper.open();
                    try {
                        for (Playlist playlist : myPlaylist) {
                            playlistDbHelper.addPlaylist(playlist);
                        }
                    } finally {
                        // The database is closed even when an add fails. The exception still ends
                        // the whole task at the outer catch.
                        playlistDbHelper.close();
                    }
                }
            }
            Logger.d("SIGN_IN UserPrefAsyncTask running1",(System.currentTimeMillis() - startTime));

            // An empty or null source falls through to the register response, so only an explicit
            // "SIGNIN" uses the user response.
            if (!TextUtils.isEmpty(mSource) && mSource.equalsIgnoreCase("SIGNIN")){
                OfflineHelper.processDeviceState(mContext,mSource,mUserResponse, true,true);
            }else {
                OfflineHelper.processDeviceState(mContext, mSource, mRegisterResponse, true,true);
            }

            Logger.d("SIGN_IN UserPrefAsyncTask running2",(System.currentTimeMillis() - startTime));
            // The inbox load runs on THREAD_POOL_EXECUTOR, so it proceeds in parallel instead of
            // queueing behind other AsyncTasks on the default serial executor. It uses the App
            // instance rather than mContext.
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    Logger.d("UserPrefAsyncTask","getInboxMessageList");
                    Helper.getInboxMessageList(App.getInstance());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Logger.d("SIGN_IN UserPrefAsyncTask running3",(System.currentTimeMillis() - startTime));

            // Passing null supplies no callback for the queue fetch.
            MusicProvider.getProvider().fetchPlayerQueueFromServer(null);

            Logger.d("SIGN_IN UserPrefAsyncTask running4",(System.currentTimeMillis() - startTime));

            MyMethod.triggerLoginEvent();

            Logger.d("SIGN_IN UserPrefAsyncTask running5",(System.currentTimeMillis() - startTime));

            initFirebase();

            Logger.d("SIGN_IN UserPrefAsyncTask","finished");
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }

        return null;
    }

    /**
     * Firebase sign-in happens only for a logged-in user, and its listener writes email, name and
     * avatar under users/<guid> after success. Unlike the remote-prefs task,
     * registerFCMToken(true) is called here whether or not the user is logged in.
     */
    private void initFirebase() {
        if (PreferenceManager.isUserLoggedIn()) {
            FirebaseAuth.getInstance().signInWithCustomToken(PreferenceManager.getFToken())
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Map<String, Object> user = new HashMap<>();
                            user.put("email", PreferenceManager.getUserEmail());
                            user.put("name", PreferenceManager.getUserName());
                            user.put("avatar", PreferenceManager.getProfileImage());

                            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                            mDatabase.child("users/" + PreferenceManager.getRalrorixGuid()).updateChildren(user);
                        }
                    });

        }
        MyMethod.registerFCMToken(true);
    }

}
