/*
 * Hosts one playlist fragment in R.id.create_playlist_container and picks it from the launching
 * intent. When the "load" extra is empty, onCreate copies the song, source-screen and choice
 * extras into fields. loadCreatePlaylistFragment then picks a smart-playlist or create fragment
 * from fromChoice and passes those fields on as arguments. Otherwise the intent's "playlist"
 * parcelable goes to a tracks or details editor chosen from "load". The loader methods read only
 * the fields that onCreate fills, so those fields must be set before either loader runs. Each
 * visit also calls InterstitialAdHelper.showAdIfNecessary and logs a page-visit event.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.fragment.EditPlaylistDetailsFragment;
import com.ralrorix.android.fragment.EditPlaylistTracksFragment;
import com.ralrorix.android.fragment.SmartPlArtistsFragment;
import com.ralrorix.android.fragment.SmartPlCreatePlaylistFragment;
import com.ralrorix.android.fragment.SmartPlMoodsFragment;
import com.ralrorix.android.fragment.SmartPlMyChoiceFragment;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import org.json.JSONObject;

public class ManageMyPlaylistActivity extends BaseActivity {

    private static final String TAG = ManageMyPlaylistActivity.class.getSimpleName();

    Context mContext;

    /**
     * Defaults to empty and is overwritten only when the intent carries "songId". Only the
     * fallback create branch forwards it.
     */
    public String songId = "";

    private String load;

    private ImageView closeBtn;

    /**
     * Selects the branch in loadCreatePlaylistFragment. The empty default falls through to the
     * song-based create fragment.
     */
    String fromChoice = "";
    /**
     * Forwarded as the mood default for moodBased or the artist default for artistsBased, and only
     * when the source screen is "MUSICHOME".
     */
    private String defaultValue = "";
    /**
     * Forwarded only to the moods fragment, as "defaultYear", on the MUSICHOME path.
     */
    private String defaultValueYear = "";
    JSONObject customEventData = new JSONObject();

    public SparseBooleanArray selectedSongs = new SparseBooleanArray();

    /**
     * Compared with equals in the mood and artist branches, so those branches rely on a "from"
     * extra having been supplied.
     */
    private String fromScreen;

    /**
     * On the edit path, onCreate replaces this with the intent's "playlist" parcelable, which is
     * then passed unchanged to the editor fragment.
     */
    private Playlist plData = new Playlist();

    public ManageMyPlaylistActivity() {
        mContext = this;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display-language code, so resources this activity
        // resolves use the user's chosen language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            load = getIntent().getStringExtra("load");
            // An empty or absent "load" extra means a new playlist is being created. Any value
            // means an existing one is being edited.
            if (TextUtils.isEmpty(load)) {
                if (intent.hasExtra("songId")) {
                    songId = intent.getStringExtra("songId");
                }
                if (intent.hasExtra("from")) {
                    fromScreen = intent.getStringExtra("from");
                }
                if (intent.hasExtra("fromChoice")) {
                    fromChoice = intent.getStringExtra("fromChoice");

                }

                if (intent.hasExtra("defaultValue")) {
                    defaultValue = intent.getStringExtra("defaultValue");

                }
                if (intent.hasExtra("defaultValueYear")) {
                    defaultValueYear = intent.getStringExtra("defaultValueYear");

                }
                // initWidget runs only on this create path, so the close button gets its listener
                // only here.
                initWidget();
                loadCreatePlaylistFragment();
            } else {
                // On the edit path only the playlist and the source screen are read, and the
                // create-path extras are ignored.
                plData = getIntent().getParcelableExtra("playlist");
                fromScreen = getIntent().getStringExtra("from");
                attachFragmentToView();
            }
        }

        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Maps the fully qualified class name in "load" to a key for loadFragment. Any other non-empty
     * value attaches nothing, and an empty value shows a toast instead.
     */
    private void attachFragmentToView() {
        if (!TextUtils.isEmpty(load)) {
            switch (load) {
                case "com.ralrorix.android.fragment.EditPlaylistTracksFragment":
                    loadFragment("EditPlaylistTracks");
                    break;
                case "com.ralrorix.android.fragment.EditPlaylistDetailsFragment":
                    loadFragment("EditPlaylistDetails");
                    break;
            }
        } else {
            ToastHelper.showShort(mContext, "empty");
        }
    }

    /**
     * Both branches give the fragment the same "playlist" argument and replace the container,
     * tagged with the fragment's simple class name. Any key other than "EditPlaylistTracks"
     * produces the details editor. Neither transaction is added to the back stack.
     */
    private void loadFragment(String fragmentKey) {
        Fragment newFragment;
        FragmentTransaction fragmentTransaction;
        if (fragmentKey.equals("EditPlaylistTracks")) {
            newFragment = new EditPlaylistTracksFragment();
            Bundle newBundle = new Bundle();
            newBundle.putParcelable("playlist", plData);
            newFragment.setArguments(newBundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } else {
            newFragment = new EditPlaylistDetailsFragment();
            Bundle newBundle = new Bundle();
            newBundle.putParcelable("playlist", plData);
            newFragment.setArguments(newBundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        }


    }


    private void initWidget() {
        closeBtn = findViewById(R.id.close_btn);

        closeBtn.setOnClickListener(view -> {
            // Result code 0 is Activity.RESULT_CANCELED. supportFinishAfterTransition plays any
            // exit transition before finishing.
            setResult(0, new Intent());
            supportFinishAfterTransition();
        });
    }


    /**
     * fromChoice is matched ignoring case, but fromScreen must equal "MUSICHOME" exactly. For
     * example, fromChoice "MOODBASED" with from "MUSICHOME" gives a moods fragment with
     * defaultMood, defaultYear and from set. With from "SEARCH" it gives a moods fragment with no
     * arguments.
     */
    private void loadCreatePlaylistFragment() {
        Fragment newFragment;
        FragmentTransaction fragmentTransaction;
        if (fromChoice.equalsIgnoreCase("choiceBased")) {
            newFragment = new SmartPlMyChoiceFragment();
            fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
            // Only this branch puts its transaction on the back stack, so standard Back handling
            // pops this replace before it would finish the activity.
            fragmentTransaction.addToBackStack(newFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } else if (fromChoice.equalsIgnoreCase("moodBased")) {
            if (fromScreen.equals("MUSICHOME")) {
                newFragment = new SmartPlMoodsFragment();
                Bundle newBundle = new Bundle();
                newBundle.putString("defaultMood", defaultValue);
                newBundle.putString("defaultYear", defaultValueYear);
                newBundle.putString("from", fromScreen);
                newFragment.setArguments(newBundle);
                fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
                // disallowAddToBackStack makes any later addToBackStack call on this transaction
                // throw, which keeps it off the back stack.
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit();
            } else {
                newFragment = new SmartPlMoodsFragment();
                fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit();
            }

        } else if (fromChoice.equalsIgnoreCase("artistsBased")) {
            if (fromScreen.equals("MUSICHOME")) {
                Bundle newBundle = new Bundle();
                newBundle.putString("from", fromScreen);
                newBundle.putString("defaultValue", defaultValue);
                newFragment = new SmartPlArtistsFragment();
                newFragment.setArguments(newBundle);
                fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit();
            } else {
                Bundle newBundle = new Bundle();
                // Outside MUSICHOME the source is fixed to "MYRAAGA" and defaultValue is not
                // passed.
                newBundle.putString("from", "MYRAAGA");
                newFragment = new SmartPlArtistsFragment();
                newFragment.setArguments(newBundle);
                // Committed inline, and with no addToBackStack call it stays off the back stack
                // like the other branches.
                getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName()).commit();
            }
        } else if (fromChoice.equalsIgnoreCase("createBlanklist")) {
            // A blank playlist ignores songId and fromScreen and sends an empty song id with
            // fromSource "blank".
            newFragment = new SmartPlCreatePlaylistFragment();
            Bundle newBundle = new Bundle();
            newBundle.putString("songId", "");
            newBundle.putString("from", "MYRAAGA");
            newBundle.putString("type", "");
            newBundle.putString("fromSource", "blank");
            newFragment.setArguments(newBundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.commit();
        } else {
            // Fallback for any other fromChoice, including the empty default. It builds the
            // playlist around songId with fromSource "with_songs" and the caller's source screen.
            newFragment = new SmartPlCreatePlaylistFragment();
            Bundle newBundle = new Bundle();
            newBundle.putString("songId", songId);
            newBundle.putString("from", fromScreen);
            newBundle.putString("type", "");
            newBundle.putString("fromSource", "with_songs");
            newBundle.putString("tvalue", "");
            newFragment.setArguments(newBundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.create_playlist_container, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.commit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (!customEventData.optBoolean("isSuccess", false)) {
            customEventData.length();
        }

    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_create_playlist;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

}
