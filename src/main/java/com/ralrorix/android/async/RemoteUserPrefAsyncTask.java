/*
 * Applies a user-data JSON response to local state on a background thread. The "userdata" object
 * supplies the FavoritesHelper favourite and vote id lists, Firebase user-property counts,
 * playlists for the local database, and counts, onboarding and language settings for
 * PreferenceManager. Four privacy display flags come from the root object whether or not userdata
 * is present. Finally it stores the Firebase custom token and, for a logged-in user, signs in to
 * Firebase Auth, updates the user's Realtime Database node and registers the FCM token. An
 * exception outside the per-key try blocks skips every later step and is only logged.
 */
package com.ralrorix.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.db.PlaylistDbHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Raw AsyncTask, so parameters, progress and result are all Object; the result is always null.
 */
public class RemoteUserPrefAsyncTask extends AsyncTask {
    private JSONObject mRootJSONObject;
    private Context mContext;

    public RemoteUserPrefAsyncTask(Context context, JSONObject jsonObject) {
        this.mRootJSONObject = jsonObject;
        this.mContext = context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // A null root makes the task do nothing at all.
        if (mRootJSONObject != null) {
            try {
                JSONObject mUserData = null;
                // optJSONObject returns null when "userdata" is missing or not an object;
                // mUserData then stays null and only the root-level flags and Firebase init run.
                if (mRootJSONObject.optJSONObject("userdata") != null) {
                    mUserData = mRootJSONObject.optJSONObject("userdata");
                }

                if (mUserData != null) {

                // Each list comes from a comma-separated string, so "12,34" gives ["12", "34"]. A
                // missing key yields "", and "".split(",") gives one empty string, so the list
                // then holds a single "" rather than being empty.
                FavoritesHelper.setFavAlbumList(new ArrayList<>(Arrays.asList(mUserData.optString("album_favlist", "").split(","))));
                FavoritesHelper.setFavPlaylistList(new ArrayList<>(Arrays.asList(mUserData.optString("playlist_list", "").split(","))));
                FavoritesHelper.setFavShowList(new ArrayList<>(Arrays.asList(mUserData.optString("program_favlist", "").split(","))));
                FavoritesHelper.setFavArtistList(new ArrayList<>(Arrays.asList(mUserData.optString("celeb_favlist_guid", "").split(","))));
                FavoritesHelper.setSongUpVoteList(new ArrayList<>(Arrays.asList(mUserData.optString("songupvotelist", "").split(","))));
                FavoritesHelper.setSongDownVoteList(new ArrayList<>(Arrays.asList(mUserData.optString("songdownvotelist", "").split(","))));
                FavoritesHelper.setEpisodeUpVoteList(new ArrayList<>(Arrays.asList(mUserData.optString("episodeupvotelist", "").split(","))));
                FavoritesHelper.setEpisodeDownVoteList(new ArrayList<>(Arrays.asList(mUserData.optString("episodedownvotelist", "").split(","))));

                // Count
                FirebaseHelper.setUserProperty("FU_program_follow_count", mUserData.optString("program_fav", "0"));
                // These counts go to Firebase as the raw response strings, "0" when a key is
                // missing; several of the same keys are parsed as ints further down for
                // PreferenceManager.
                FirebaseHelper.setUserProperty("FU_episode_favorite_count", mUserData.optString("episodefavtotal", "0"));
                FirebaseHelper.setUserProperty("FU_album_favorite_count", mUserData.optString("album_fav", "0"));
                FirebaseHelper.setUserProperty("FU_song_favorite_count", mUserData.optString("songlikescount", "0"));
                FirebaseHelper.setUserProperty("FU_playlist_favorite_count", mUserData.optString("playlist_fav", "0"));
                FirebaseHelper.setUserProperty("FU_celeb_favorite_count", mUserData.optString("celeb_fav", "0"));
                FirebaseHelper.setUserProperty("FU_playlist_count", mUserData.optString("plcount", "0"));

                if (mUserData.has("myplaylists")) {
                    // The TypeToken captures the generic ArrayList<Playlist> type so Gson uses the
                    // custom deserializer registered for exactly that type.
                    Type listType = new TypeToken<ArrayList<Playlist>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().registerTypeAdapter(listType, new Playlist.PlayListArrayDeserializer()).create();
                    // getJSONArray throws if "myplaylists" is present but not an array; the outer
                    // catch then skips every later step, including Firebase init.
                    ArrayList<Playlist> mListPlaylists = gson.fromJson(mUserData.getJSONArray("myplaylists").toString(), listType);
                    PlaylistDbHelper playlistDbHelper = new PlaylistDbHelper();
                    // The helper is opened before adding and closed in finally, so it is closed
                    // even if addPlaylist throws; that exception still reaches the outer catch.
                    playlistDbHelper.open();
                    try {
                        for (Playlist playlist : mListPlaylists) {
                            playlistDbHelper.addPlaylist(playlist);
                        }
                    } finally {
                        playlistDbHelper.close();
                    }
                }

                if (mUserData.has("album_fav")) {
                    try {
                        int count = mUserData.getInt("album_fav");
                        // Only positive counts are stored, so zero or negative leaves the earlier
                        // stored value in place. Each key has its own try, so a non-numeric value
                        // skips only that key.
                        if (count > 0) {
                            PreferenceManager.setAlbumFavCount(count);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }

                if (mUserData.has("celeb_fav")) {
                    try {
                        int count = mUserData.getInt("celeb_fav");
                        if (count > 0) {
                            PreferenceManager.setCelebFavCount(count);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }

                if (mUserData.has("playlist_fav")) {
                    try {
                        int count = mUserData.getInt("playlist_fav");
                        if (count > 0) {
                            PreferenceManager.setPlaylistFavCount(count);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }

                if (mUserData.has("plcount")) {
                    try {
                        int count = mUserData.getInt("plcount");
                        if (count > 0) {
                            PreferenceManager.setMyPlaylistCount(count);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }

                if (mUserData.has("onboarding")) {
                    try {
                        // The onboarding value is stored as an int; a non-numeric value throws and
                        // is logged, leaving later keys unaffected.
                        PreferenceManager.setOnBoardState(mUserData.getInt("onboarding"));
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }
                if (mUserData.has("lang")) {
                    try {
                        String lang = mUserData.getString("lang");
                        if (!TextUtils.isEmpty(lang)) {
                            PreferenceManager.setSelectedLanguageCodes(lang);
                            // The channel property gets the language name converted from the code,
                            // and is set only when a non-empty code arrived.
                            FirebaseHelper.setUserProperty("FU_channel", Helper.convertCodeToLanguage(lang));
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }
                if (mUserData.has("pref_lang")) {
                    try {
                        String lang = mUserData.getString("pref_lang");
                        if (!TextUtils.isEmpty(lang)) {
                            PreferenceManager.storePreferredLanguageCode(lang);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }
                if (mUserData.has("display_lang")) {
                    try {
                        String displayLang = mUserData.getString("display_lang");
                        if (!TextUtils.isEmpty(displayLang)) {
                            // An empty display language leaves the stored one unchanged.
                            PreferenceManager.setDisplayLanguageCode(displayLang);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }


                }
                if (mUserData.has("talk_lang")) {
                    try {
                        String talkLang = mUserData.getString("talk_lang");
                        if (!TextUtils.isEmpty(talkLang)) {
                            PreferenceManager.setTalkSelectedLanguageCodes(talkLang);
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }

                // A missing "onboard" key stores false, overwriting any earlier value.
                PreferenceManager.storeOnBoardPreference(mUserData.optBoolean("onboard", false));
                }

                // When these keys are absent, the privacy flag defaults to false and the three
                // show counters default to 1; they are read from the root, not from userdata.
                boolean showMain = mRootJSONObject.optBoolean("showmain", false);
                int showPl = mRootJSONObject.optInt("showpl", 1);
                int showFav = mRootJSONObject.optInt("showfav", 1);
                int showListen = mRootJSONObject.optInt("showlisten", 1);

                PreferenceManager.setManageSettingsPrivacy(showMain);
                PreferenceManager.setManageSettingsShowPl(showPl);
                PreferenceManager.setManageSettingsShowFav(showFav);
                PreferenceManager.setManageSettingsShowListen(showListen);

                if (mUserData != null) {
                    // Stored only when userdata exists, and "" if its key is missing; without
                    // userdata the earlier stored token stays, and initFirebase signs in with it.
                    PreferenceManager.storeFToken(mUserData.optString("firebase_token", ""));
                }

                // Initialise firebase real time db and auth
                initFirebase();

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
        return null;
    }

    private void initFirebase() {

        // Does nothing unless PreferenceManager reports a logged-in user.
        if (PreferenceManager.isUserLoggedIn()) {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Sign-in runs asynchronously; the profile update happens only in the completion
            // callback on success, and a failed sign-in is silently ignored.
            firebaseAuth.signInWithCustomToken(PreferenceManager.getFToken()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    HashMap<String, Object> userEntryVal = new HashMap<>();
                    userEntryVal.put("email", PreferenceManager.getUserEmail());
                    userEntryVal.put("name", PreferenceManager.getUserName());
                    userEntryVal.put("avatar", PreferenceManager.getProfileImage());
                    // updateChildren merges email, name and avatar into users/<guid>, leaving that
                    // node's other children untouched.
                    FirebaseDatabase.getInstance().getReference()
                            .child("users/" + PreferenceManager.getRalrorixGuid())
                            .updateChildren(userEntryVal);
                }
            });
            // Called straight after starting sign-in, without waiting for it to complete.
            MyMethod.registerFCMToken(false);
        }

    }
}
