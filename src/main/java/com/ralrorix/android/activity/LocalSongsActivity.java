/*
 * Shows local media in three tabs, Songs, Albums and Folders, each a LocalSongsFragment of the
 * matching type in a ViewPager. When the activity is started or re-delivered with a data URI and
 * storage permission is held, the URI is resolved to a file path. That path is looked up in the
 * MediaStore audio table, and the matching songs are queued for local playback after a one-second
 * delay. prepareObjects must run after initObjects, because it uses the views that initObjects
 * finds, and before processDeepLink, because it sets the permission flag that processDeepLink
 * reads. A granted result for request code 402 rebuilds the tabs.
 */
package com.ralrorix.android.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.fragment.LocalSongsFragment;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FileUtil;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class LocalSongsActivity extends BaseActivity {

    /**
     * Used in the page-visit event name, giving "FE_LocalSongsActivity".
     */
    private static final String TAG = LocalSongsActivity.class.getSimpleName();
    private ViewPager viewpager;
    private TabLayout tabLayout;
    private MyFragmentStatePagerAdapter mPagerAdapter;
    /**
     * Set to true by prepareObjects when write access is granted. A permission result can set it
     * back to false.
     */
    public boolean hasStoragePermission = false;
    /**
     * Only the first entry is checked in prepareObjects.
     */
    public String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Parallel to mTitles: the title at index i labels the fragment at index i in the pager.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        prepareObjects();

        processDeepLink();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets processDeepLink read the new URI through getIntent().
        setIntent(intent);
        prepareObjects();
        processDeepLink();
    }

    private void processDeepLink() {
        Uri uri = null;

        if (getIntent().getData() != null) {
            uri = getIntent().getData();
        }

        if (uri != null) {
            EventHelper.eventFeatureUsed("Local Song External Played");

            if (hasStoragePermission) {
                PreferenceManager.setPlayerType(5);

                Logger.t("LocalSongs deepLink", uri.toString());

                // Passed as a LIKE argument below. A null path becomes the text "null" through
                // String.valueOf.
                String filePath = FileUtil.getRealPathFromURI(mContext,uri);
                Logger.t("LocalSongs deepLink path", filePath);

                // Look up the opened file in the media store by its path
                ContentResolver contentResolver = getContentResolver();
                Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // No wildcard is added, so rows match on the whole path. Under SQLite LIKE, any %
                // or _ in the path still acts as a wildcard, and ASCII letters match regardless of
                // case.
                String selection =  MediaStore.Audio.Media.DATA+ " LIKE ?";
                String[] selectionArgs = new String[] {String.valueOf(filePath)};

                String[] projection = new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.COMPOSER,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM_KEY,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATE_ADDED,
                };

                // Matches are sorted by display name, and the first one in that order is the track
                // that starts.
                String sortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
                Cursor cursor = contentResolver.query(mediaUri, projection, selection, selectionArgs, sortOrder);

                ArrayList<Song> songs = new ArrayList<>();

                // Each row is turned into a Song by its cursor constructor, using the columns in
                // the projection above.
                while (cursor.moveToNext()) {
                    Song currentSong = new Song(cursor);
                    songs.add(currentSong);
                }
                cursor.close();

                if (!songs.isEmpty()) {
                    // Playback starts at the first song's id, posted on the main looper after 1000
                    // ms. An empty result queues nothing.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> PlaybackHelper.setLocalQueueAndPlay(songs, songs.get(0).getId()),1000);
                }

            } else {
                // Without permission only a toast is shown. A later grant re-runs prepareObjects
                // but not this lookup.
                ToastHelper.showLong(mContext, "Please provide permissions to access media!");
            }

        }
    }

    void initObjects() {
        tabLayout = findViewById(R.id.tab_layout);
        viewpager = findViewById(R.id.viewpager);
    }

    private void prepareObjects() {
        setToolbarWithTitle(R.string.local_files, R.drawable.ic_close_small, false);

        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());

        if (ContextCompat.checkSelfPermission(this, permissions[0]) ==
                PackageManager.PERMISSION_GRANTED)
            hasStoragePermission = true;

        // Both lists are cleared first, because this runs again from onNewIntent and after a
        // permission grant, and would otherwise add the three tabs again.
        mTitles.clear();
        mFragments.clear();
        mTitles.add("Songs");
        mFragments.add(LocalSongsFragment.newInstance(LocalSongsFragment.TYPE_SONG));

        mTitles.add("Albums");
        mFragments.add(LocalSongsFragment.newInstance(LocalSongsFragment.TYPE_ALBUM));

        mTitles.add("Folders");
        mFragments.add(LocalSongsFragment.newInstance(LocalSongsFragment.TYPE_FOLDER));


        //noinspection deprecation
        mPagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
        viewpager.setAdapter(mPagerAdapter);
        // A limit of 2 keeps all three pages in memory, since no page has more than two
        // neighbours.
        viewpager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewpager);
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 402 is handled. An empty grantResults counts as denied.
        if (requestCode == 402) {
            hasStoragePermission =
                    grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasStoragePermission) {
                prepareObjects();
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_local_songs;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }
}
