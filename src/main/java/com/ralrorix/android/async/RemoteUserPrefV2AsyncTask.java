/*
 * Applies a remote user-details JSON response on a background thread. It first hands the root
 * object to MyMethod.parseRemoteUserDetails, then copies promo text, subscription-box settings,
 * favorite and vote lists, counts, language codes, privacy flags and a token into
 * PreferenceManager, FavoritesHelper and Firebase user properties. It also moves push topic
 * subscriptions to the country in "geodata" and writes the "myplaylists" array into the playlist
 * database. It ends by starting a Firebase sign-in with the stored token. Back on the main thread,
 * onPostExecute refreshes the left navigation of a BaseActivity when the caller passed "SIGNIN".
 */
package com.ralrorix.android.async;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.db.OfflineDbHelper;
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
import java.util.Map;

import org.json.JSONObject;

public class RemoteUserPrefV2AsyncTask extends AsyncTask {
    private Context mContext;
    /**
     * Root of the server response. When it is null, doInBackground does nothing and returns null.
     */
    private JSONObject mRootJSONObject;
    /**
     * Caller tag. Only "SIGNIN", in any letter case, changes what onPostExecute does.
     */
    private String from;

    public RemoteUserPrefV2AsyncTask(Context context, String from, JSONObject rootJSONObject) {
        this.mRootJSONObject = rootJSONObject;
        this.mContext = context;
        this.from = from;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        if (mRootJSONObject != null) {
            try {
                // Everything inside this try shares one outer catch, so the first uncaught
                // exception logs and skips every later step. One example is reading from a missing
                // "userdata" object.
                MyMethod.parseRemoteUserDetails(mContext, mRootJSONObject);
                if (mRootJSONObject.has("promo")) {
                    try {
                        // Only the "android" entry under "promo" is used. If either object is
                        // absent, getJSONObject throws, the inner catch logs it, and the
                        // previously stored promo texts stay unchanged.
                        JSONObject jObj = mRootJSONObject.getJSONObject("promo").getJSONObject("android");
                        String promoImage = jObj.optString("img");
                        String promoTrialText = jObj.optString("txt");
                        String promoBtnText = jObj.optString("btntxt");
                        PreferenceManager.setOnPromoImage(promoImage);
                        PreferenceManager.setOnPromoTrialText(promoTrialText);
                        PreferenceManager.setOnPromoBtnText(promoBtnText);
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }

                // The subscription state becomes false when the key is absent or is not an object.
                // Title, subtitle and button are written only when the box exists, so the old
                // texts remain otherwise.
                if (mRootJSONObject.has("subscrptiontext")) {
                    JSONObject box = mRootJSONObject.optJSONObject("subscrptiontext");
                    if(box!=null) {
                        PreferenceManager.storeSubscrptionState(box.optBoolean("hasBox"));
                        PreferenceManager.storeSubscrptionTitle(box.optString("title"));
                        PreferenceManager.storeSubscrptionSubTitle(box.optString("subtitle"));
                        PreferenceManager.storeSubscrptionButton(box.optString("button"));
                    }else{
                        PreferenceManager.storeSubscrptionState(false);
                    }
                }else{
                    PreferenceManager.storeSubscrptionState(false);
                }

                // Each list below is a comma-separated string split into an ArrayList. For
                // example, "12,34" gives [12, 34]. A missing key yields "", which splits into a
                // one-element list holding an empty string, not an empty list.
                JSONObject mUserDataObj = mRootJSONObject.optJSONObject("userdata");

                //Set FavList
                FavoritesHelper.setFavAlbumList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("album_favlist", "").split(","))));
                FavoritesHelper.setFavPlaylistList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("playlist_list", "").split(","))));
                FavoritesHelper.setFavShowList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("program_favlist", "").split(","))));
                FavoritesHelper.setFavArtistList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("celeb_favlist_guid", "").split(","))));

                // Vote lists follow the same split rule as the favorite lists above.
                FavoritesHelper.setSongUpVoteList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("songupvotelist", "").split(","))));
                FavoritesHelper.setSongDownVoteList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("songdownvotelist", "").split(","))));
                FavoritesHelper.setEpisodeUpVoteList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("episodeupvotelist", "").split(","))));
                FavoritesHelper.setEpisodeDownVoteList(new ArrayList<>(Arrays.asList(mUserDataObj.optString("episodedownvotelist", "").split(","))));

                //set User Properties
                FirebaseHelper.setUserProperty("FU_program_follow_count", mUserDataObj.optString("program_fav", "0"));
                // Counts are passed as strings exactly as received and default to "0" when the key
                // is missing.
                FirebaseHelper.setUserProperty("FU_episode_favorite_count", mUserDataObj.optString("episodefavtotal", "0"));
                FirebaseHelper.setUserProperty("FU_album_favorite_count", mUserDataObj.optString("album_fav", "0"));
                FirebaseHelper.setUserProperty("FU_song_favorite_count", mUserDataObj.optString("songlikescount", "0"));
                FirebaseHelper.setUserProperty("FU_playlist_favorite_count", mUserDataObj.optString("playlist_fav", "0"));
                FirebaseHelper.setUserProperty("FU_celeb_favorite_count", mUserDataObj.optString("celeb_fav", "0"));
                FirebaseHelper.setUserProperty("FU_playlist_count", mUserDataObj.optString("plcount", "0"));

                try {
                    // A missing "geodata" object throws here. Only this inner try catches it, so
                    // the remaining steps still run.
                    JSONObject geoObj = mRootJSONObject.optJSONObject("geodata");
                    String country_code = geoObj.optString("country_code");
                    String country_name = geoObj.optString("country_name");
                    // If the stored code already matches (ignoring case), the code only
                    // re-subscribes. Otherwise it leaves the old topic before joining the new one.
                    // The stored value must be read before it is overwritten, or the old topic
                    // could not be left.
                    if (PreferenceManager.getUserCountryCode().equalsIgnoreCase(country_code)) {
                        FirebaseHelper.subscribeToTopic(country_code);
                    } else {
                        FirebaseHelper.unsubscribeFromTopic(PreferenceManager.getUserCountryCode());
                        FirebaseHelper.subscribeToTopic(country_code);
                    }
                    PreferenceManager.storeUserCountryCode(country_code);

                    // Same switch-and-store sequence as the country code, applied to the country
                    // name topic.
                    if (PreferenceManager.getUserCountryName().equalsIgnoreCase(country_name)) {
                        FirebaseHelper.subscribeToTopic(country_name);
                    } else {
                        FirebaseHelper.unsubscribeFromTopic(PreferenceManager.getUserCountryName());
                        FirebaseHelper.subscribeToTopic(country_name);
                    }
                    PreferenceManager.storeUserCountryName(country_name);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Only premium users report an offline-song count. A cursor with columns
                    // reports its row count, e.g. 7 rows sends "7". A cursor without columns
                    // reports "0".
                    if (PreferenceManager.getPremiumState()) {
                        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
                        Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsCount();
                        int mCursorColumnCount = cursor.getColumnCount();
                        if (mCursorColumnCount > 0) {
                            FirebaseHelper.setUserProperty("FU_offline_songs_count", "" + cursor.getCount());
                        } else {
                            FirebaseHelper.setUserProperty("FU_offline_songs_count", "0");
                        }
                        cursor.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // The array is re-serialized to a string so Gson can parse it with the custom
                // PlayListArrayDeserializer. Each playlist is added in turn.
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
                        // The database is closed even when addPlaylist throws. The exception then
                        // reaches the outer catch, skipping the rest.
                        playlistDbHelper.close();
                    }
                }
                // Album Favorites Count
                if (mUserDataObj.has("album_fav")) {
                    // Each count is stored only when it is positive, so 0 or a negative value
                    // keeps whatever was stored before. A value that getInt cannot read is logged,
                    // and processing continues.
                    try {
                        int count = mUserDataObj.getInt("album_fav");
                        if (count > 0) {
                            PreferenceManager.setAlbumFavCount(count);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }
                // Celeb Favorites count
                if (mUserDataObj.has("celeb_fav")) {
                    try {
                        int count = mUserDataObj.getInt("celeb_fav");
                        if (count > 0) {
                            PreferenceManager.setCelebFavCount(count);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }
                // Playlist Follow count
                if (mUserDataObj.has("playlist_fav")) {
                    try {
                        int count = mUserDataObj.getInt("playlist_fav");
                        if (count > 0) {
                            PreferenceManager.setPlaylistFavCount(count);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }

                // Same positive-only rule for the user's own playlist count.
                if (mUserDataObj.has("plcount")) {
                    try {
                        int count = mUserDataObj.getInt("plcount");
                        if (count > 0) {
                            PreferenceManager.setMyPlaylistCount(count);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }

                // Unlike the counts, the onboarding state is stored as received, including 0.
                if (mUserDataObj.has("onboarding")) {
                    try {
                        int onBoardingState = mUserDataObj.getInt("onboarding");
                        PreferenceManager.setOnBoardState(onBoardingState);
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }
                // An empty code string is skipped, so the stored codes are not cleared. A
                // non-empty one also sets the FU_channel property from
                // Helper.convertCodeToLanguage.
                if (mUserDataObj.has("lang")) {
                    try {
                        String langCodes = mUserDataObj.getString("lang");
                        if (!TextUtils.isEmpty(langCodes)) {
                            PreferenceManager.setSelectedLanguageCodes(langCodes);
                            FirebaseHelper.setUserProperty("FU_channel", Helper.convertCodeToLanguage(langCodes));
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }
                // The remaining language keys follow the same rule: only a non-empty string
                // replaces the stored value.
                if (mUserDataObj.has("pref_lang")) {
                    try {
                        String langCodes = mUserDataObj.getString("pref_lang");
                        if (!TextUtils.isEmpty(langCodes)) {
                            PreferenceManager.storePreferredLanguageCode(langCodes);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }
                if (mUserDataObj.has("display_lang")) {
                    try {
                        String langCodes = mUserDataObj.getString("display_lang");
                        if (!TextUtils.isEmpty(langCodes)) {
                            PreferenceManager.setDisplayLanguageCode(langCodes);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }
                if (mUserDataObj.has("talk_lang")) {
                    try {
                        String langCodes = mUserDataObj.getString("talk_lang");
                        if (!TextUtils.isEmpty(langCodes)) {
                            PreferenceManager.setTalkSelectedLanguageCodes(langCodes);
                        }
                    } catch (Exception ex) {
                        Logger.writeExceptionFile(ex);
                    }
                }

                // The default of false means a missing "onboard" key resets the stored preference
                // rather than keeping it.
                boolean onBoardStat = mUserDataObj.optBoolean("onboard", false);
                PreferenceManager.storeOnBoardPreference(onBoardStat);

                // Privacy flags are read from the root object, not from "userdata". Absent keys
                // overwrite the stored values with false and 1.
                boolean showMainPrivacy = mRootJSONObject.optBoolean("showmain", false);
                int playListPrivacy = mRootJSONObject.optInt("showpl", 1);
                int favoritesPrivacy = mRootJSONObject.optInt("showfav", 1);
                int listenPrivacy = mRootJSONObject.optInt("showlisten", 1);
                PreferenceManager.setManageSettingsPrivacy(showMainPrivacy);
                PreferenceManager.setManageSettingsShowPl(playListPrivacy);
                PreferenceManager.setManageSettingsShowFav(favoritesPrivacy);
                PreferenceManager.setManageSettingsShowListen(listenPrivacy);

                // The token must be stored before initFirebase, because that method reads it back
                // from PreferenceManager. A missing key stores "".
                String fToken = mUserDataObj.optString("firebase_token", "");
                PreferenceManager.storeFToken(fToken);

                initFirebase();

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        try {
            // A null caller tag throws here, and the catch only prints the stack trace.
            if (from.equalsIgnoreCase("SIGNIN") && mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).setLeftNavigation();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Runs only for a logged-in user. Sign-in is asynchronous, so the listener fires later. On
     * success it merges email, name and avatar under users/<guid>, and updateChildren leaves other
     * children of that node untouched. registerFCMToken(false) is called right away without
     * waiting for the sign-in result.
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
            MyMethod.registerFCMToken(false);
        }
    }


}
