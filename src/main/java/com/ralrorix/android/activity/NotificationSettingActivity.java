/*
 * Shows one switch per notification category and keeps each switch matched to the system
 * notification channel on Android O and later, or to a stored preference on older versions. On
 * every resume, toggleSwitches reads each channel through isChannelEnabled. That read also
 * subscribes to or unsubscribes from the matching Firebase messaging topic, so topic membership
 * follows what the user last set. Taps on a switch or its row go to goToNotificationSettings. On O
 * and later it opens the system page for that channel, and returning from that page triggers a
 * fresh read. Below O it flips the switch and stores the choice directly.
 */
package com.ralrorix.android.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrorix.android.R;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PreferenceManager;

public class NotificationSettingActivity extends BaseActivity {

    /**
     * Each row pairs with the switch of the same category; rows and switches are wired to the same
     * channel ID so either tap does the same thing.
     */
    private ConstraintLayout btnMusicRecommendation, btnNewAlbumAlert, btnNewEpisodeAlert, btnFriendsActivity,
            btnSomeoneFollowsMe, btnSomeoneFavoritesMyPlaylist, btnArtistUpdates, btnProductUpdates;
    private SwitchCompat switchMusicRecommendation, switchNewAlbumAlert, switchNewEpisodeAlert, switchFriendsActivity, switchSomeoneFollowsMe,
            switchSomeoneFavoritesMyPlaylist, switchArtistUpdates, switchProductUpdates;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initObjects finds views by id, so the layout must be set before it runs.
        setContentView(R.layout.activity_notification_setting);

        initObjects();
        prepareObjects();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so a change made in the system channel
        // settings shows as soon as the user comes back.
        toggleSwitches();
    }

    void initObjects() {
        btnMusicRecommendation = findViewById(R.id.btn_notify_music_recommendation);
        btnNewAlbumAlert = findViewById(R.id.btn_new_music_alert);
        btnNewEpisodeAlert = findViewById(R.id.btn_new_episode_alert);
        btnFriendsActivity = findViewById(R.id.btn_friends_activity);
        btnSomeoneFollowsMe = findViewById(R.id.btn_someone_follows_me);
        btnSomeoneFavoritesMyPlaylist = findViewById(R.id.btn_someone_favorites_my_playlists);
        btnArtistUpdates = findViewById(R.id.btn_artists_updates);
        btnProductUpdates = findViewById(R.id.btn_product_updates);

        switchMusicRecommendation = findViewById(R.id.switch_notify_music_recommendation);
        switchNewAlbumAlert = findViewById(R.id.switch_new_music_alert);
        switchNewEpisodeAlert = findViewById(R.id.switch_new_episode_alert);
        switchFriendsActivity = findViewById(R.id.switch_friends_activity);
        switchSomeoneFollowsMe = findViewById(R.id.switch_someone_follows_me);
        switchSomeoneFavoritesMyPlaylist = findViewById(R.id.switch_someone_favorites_my_playlists);
        switchArtistUpdates = findViewById(R.id.switch_artists_updates);
        switchProductUpdates = findViewById(R.id.switch_product_updates);
    }

    void prepareObjects() {
        setToolbarWithTitle(R.string.notification_settings, R.drawable.ic_close_small, false);
        // Closing goes through onBackPressed, the same path as the system back button.
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Each channel ID string is repeated here, in toggleSwitches and in topicSubscriptions
        // with nothing tying the copies together, so a renamed channel must be changed in all
        // three places.
        switchMusicRecommendation.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.music.recommendation", switchMusicRecommendation);
        });

        switchNewAlbumAlert.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.latest.music", switchNewAlbumAlert);
        });

        switchNewEpisodeAlert.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.latest.episode", switchNewEpisodeAlert);
        });

        switchFriendsActivity.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.friends.activity", switchFriendsActivity);
        });

        switchSomeoneFollowsMe.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.follows.me", switchSomeoneFollowsMe);
        });

        switchSomeoneFavoritesMyPlaylist.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.favorites.mypl", switchSomeoneFavoritesMyPlaylist);
        });

        switchArtistUpdates.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.artist", switchArtistUpdates);
        });

        switchProductUpdates.setOnClickListener(view-> {
            goToNotificationSettings("channel.remote.product", switchProductUpdates);
        });

        // A row tap passes the row's switch, so below O the switch flips just as if it were tapped
        // directly.
        btnMusicRecommendation.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.music.recommendation", switchMusicRecommendation);   });
        btnNewAlbumAlert.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.latest.music", switchNewAlbumAlert);   });
        btnNewEpisodeAlert.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.latest.episode", switchNewEpisodeAlert);   });
        btnFriendsActivity.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.friends.activity", switchFriendsActivity);   });
        btnSomeoneFollowsMe.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.follows.me", switchSomeoneFollowsMe);   });
        btnSomeoneFavoritesMyPlaylist.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.favorites.mypl", switchSomeoneFavoritesMyPlaylist);   });
        btnArtistUpdates.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.artist", switchArtistUpdates);   });
        btnProductUpdates.setOnClickListener(view-> {   goToNotificationSettings("channel.remote.product", switchProductUpdates);   });
    }


    /**
     * setChecked does not fire the click listeners, so refreshing the switches does not reopen
     * settings or store anything.
     */
    private void toggleSwitches() {
        switchMusicRecommendation.setChecked(isChannelEnabled("channel.remote.music.recommendation"));
        switchNewAlbumAlert.setChecked(isChannelEnabled("channel.remote.latest.music"));
        switchNewEpisodeAlert.setChecked(isChannelEnabled("channel.remote.latest.episode"));
        switchFriendsActivity.setChecked(isChannelEnabled("channel.remote.friends.activity"));
        switchSomeoneFollowsMe.setChecked(isChannelEnabled("channel.remote.follows.me"));
        switchSomeoneFavoritesMyPlaylist.setChecked(isChannelEnabled("channel.remote.favorites.mypl"));
        switchArtistUpdates.setChecked(isChannelEnabled("channel.remote.artist"));
        switchProductUpdates.setChecked(isChannelEnabled("channel.remote.product"));
    }

    /**
     * On O and later a channel counts as enabled unless the user set its importance to
     * IMPORTANCE_NONE; below O the stored per-channel flag decides.
     */
    private boolean isChannelEnabled(String channelId) {
        boolean enabled;
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = notifManager.getNotificationChannel(channelId);
            int importance = channel.getImportance();
            enabled = importance != NotificationManager.IMPORTANCE_NONE;
        } else {
            enabled = PreferenceManager.getNotificationSubscriptionState(channelId);
        }

        // Every read also syncs the Firebase topic, so one toggleSwitches pass issues eight
        // subscribe or unsubscribe calls.
        topicSubscriptions(enabled, channelId);
        return enabled;
    }

    /**
     * Maps each channel ID to one topic name; an ID not listed here changes no subscription in
     * either direction.
     */
    private void topicSubscriptions(boolean isSubscribe, String channelId) {
        if(isSubscribe) {
            switch (channelId) {
                case "channel.remote.music.recommendation":
                    FirebaseHelper.subscribeToTopic("music_recommendation");
                    break;
                case "channel.remote.latest.music":
                    FirebaseHelper.subscribeToTopic("new_music_alert");
                    break;
                case "channel.remote.latest.episode":
                    FirebaseHelper.subscribeToTopic("new_episode_alert");
                    break;
                case "channel.remote.friends.activity":
                    FirebaseHelper.subscribeToTopic("friends_activity");
                    break;
                case "channel.remote.follows.me":
                    FirebaseHelper.subscribeToTopic("someone_follows_me");
                    break;
                case "channel.remote.favorites.mypl":
                    FirebaseHelper.subscribeToTopic("someone_favorites_my_playlist");
                    break;
                case "channel.remote.artist":
                    FirebaseHelper.subscribeToTopic("artist_updates");
                    break;
                case "channel.remote.product":
                    FirebaseHelper.subscribeToTopic("product_updates");
                    break;
            }
        } else {
            switch (channelId) {
                case "channel.remote.music.recommendation":
                    FirebaseHelper.unsubscribeFromTopic("music_recommendation");
                    break;
                case "channel.remote.latest.music":
                    FirebaseHelper.unsubscribeFromTopic("new_music_alert");
                    break;
                case "channel.remote.latest.episode":
                    FirebaseHelper.unsubscribeFromTopic("new_episode_alert");
                    break;
                case "channel.remote.friends.activity":
                    FirebaseHelper.unsubscribeFromTopic("friends_activity");
                    break;
                case "channel.remote.follows.me":
                    FirebaseHelper.unsubscribeFromTopic("someone_follows_me");
                    break;
                case "channel.remote.favorites.mypl":
                    FirebaseHelper.unsubscribeFromTopic("someone_favorites_my_playlist");
                    break;
                case "channel.remote.artist":
                    FirebaseHelper.unsubscribeFromTopic("artist_updates");
                    break;
                case "channel.remote.product":
                    FirebaseHelper.unsubscribeFromTopic("product_updates");
                    break;
            }
        }
    }

    /**
     * Handles a tap for one channel; the switch argument is used only below O.
     */
    public void goToNotificationSettings(String channelId, SwitchCompat switchCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the switch is left alone here; the new channel state is picked up by
            // toggleSwitches when the activity resumes.
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            startActivity(intent);
        }  else {
            // Below O, the switch is flipped unless a tap on the switch itself already flipped it,
            // and its resulting checked state is persisted for that channel, so the next
            // isChannelEnabled reads it back.
            if(switchCompat.isChecked() == PreferenceManager.getNotificationSubscriptionState(channelId)) {
                switchCompat.setChecked(!switchCompat.isChecked());
            }
            // Example: stored true, switch tapped so it reads false: states differ, no flip, false
            // is stored. Row tapped with switch true and stored true: states match, switch flips
            // to false, false is stored.
            PreferenceManager.toggleNotificationSubscriptionState(channelId, switchCompat.isChecked());

        }
    }

    /**
     * Opens the app-wide notification settings page rather than one channel's page.
     */
    public void goToNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        // Same layout that onCreate sets directly.
        return R.layout.activity_notification_setting;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Returns 0 rather than a menu item id.
        return 0;
    }




}
