/*
 * Drives the friends flow through the app's own screens with two accounts created on one simulated
 * device, switching between them with signIn. Each step is checked on screen (rows, button labels,
 * toasts, dialogs) and against the server's friendslist answers through friends and followers.
 * Host.runUntil steps the main looper until a list loads or a new activity is on top, so every
 * check that waits on a network answer or a started screen goes through it. The second test hands
 * AcceptFriendRequestActivity a request link directly, with a sender the server does not have.
 */
package com.ralrorix.android;

import static com.ralrorix.android.SocialSupport.me;
import static com.ralrorix.android.SocialSupport.open;
import static com.ralrorix.android.SocialSupport.row;
import static com.ralrorix.android.AppUser.signIn;
import static com.ralrorix.android.AppUser.signUp;
import static com.ralrorix.android.AccountJobsSupport.server;
import static com.ralrorix.android.Screen.texts;
import static com.ralrorix.android.SocialSupport.toastSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;
import com.ralrorix.android.activity.AcceptFriendRequestActivity;
import com.ralrorix.android.activity.AddFriendsActivity;
import com.ralrorix.android.activity.BlockedUsersActivity;
import com.ralrorix.android.activity.FriendsFavouriteActivity;
import com.ralrorix.android.activity.FriendsListActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.utils.FavoritesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Finding, asking and accepting friends, profiles, following, blocking (two users on one phone). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void askAcceptListFollowBlockAndUnblock() {
        // Set before any screen opens, so the profile screen's endless header animation cannot run
        // the clock far ahead in one round of runUntil.
        Host.framesWithClock();
        String bala = signUp("Bala");
        // Read straight after signUp, while Bala is still the current user; the next signUp makes
        // Asha current.
        String balaId = me();
        // Bala's favourites are stored on the server under Bala's id before Asha exists: one
        // album, one artist and four playlists, which later fill Bala's profile.
        server("https://api1.music.example/userfav-album", "ip", balaId, "aId", "501");
        server("https://api1.music.example/saveFavCeleb", "ip", balaId, "artist", "6716103b63b54eeab1e3112727d4129e");
        for (String playlist : new String[] {"9001", "9002", "9003", "9004"}) {
            server("https://api1.music.example/saveFavPL", "ip", balaId, "plId", playlist);
        }
        String asha = signUp("Asha");
        // Asha was signed up last, so the suggestions screen below opens as Asha.
        String ashaId = me();

        // A finds B among the suggestions (the newest user first) and asks
        Activity suggestions = open(AddFriendsActivity.class);
        View balaRow = row(suggestions, R.id.add_friends_recyclerView, "Bala");
        balaRow.findViewById(R.id.iv_add_friends).performClick();
        assertTrue(toastSays("Friend request sent to Bala"));
        // The same row changes its label to Requested without the screen being reopened.
        assertEquals("Requested", ((TextView) balaRow.findViewById(R.id.btn_add_friends)).getText().toString());

        // B sees the request and accepts it
        signIn(bala);
        // Bala sees Asha's row labelled Accept because the request from Asha is pending.
        View ashaRow = row(open(AddFriendsActivity.class), R.id.add_friends_recyclerView, "Asha");
        assertEquals("Accept", ((TextView) ashaRow.findViewById(R.id.btn_add_friends)).getText().toString());
        ashaRow.findViewById(R.id.btn_add_friends).performClick();
        // Tapping Accept starts AcceptFriendRequestActivity, and the wait also requires its dialog
        // with an accept button, which is tapped next.
        assertTrue(Host.runUntil(() -> Host.top() instanceof AcceptFriendRequestActivity && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept) != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        assertTrue(toastSays("You and Asha are now friends"));
        Activity balasFriends = open(FriendsListActivity.class);
        // The friends list is loaded from the server, so the wait is for Asha's name anywhere in
        // the window.
        assertTrue(Host.runUntil(() -> texts(balasFriends.getWindow().getDecorView()).contains("Asha"), 10000));

        // A, who keeps one of B's favourite playlists among A's own favourites, lists B, opens B's profile with B's
        // favourites, follows, unfollows and follows again, blocks and unblocks B
        server("https://api1.music.example/saveFavPL", "ip", ashaId, "plId", "9001");
        // Playlist 9001, saved for Asha just above, is now in both users' favourites; this is why
        // the heart checked below starts filled.
        signIn(asha);
        row(open(FriendsListActivity.class), R.id.item_recycler_view, "Bala").performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof FriendsProfileActivity, 5000));
        Activity profile = Host.top();
        // Monsoon Letters showing means Bala's favourites have loaded into the profile.
        assertTrue(Host.runUntil(() -> texts(profile.findViewById(R.id.rv_friends_fav)).contains("Monsoon Letters"), 10000));
        // Swiping along B's favourites (an album, an artist, then playlists), each one shows its title
        for (String title : new String[] {"Road Trip", "Calm Mornings", "Weekend Party", "Rainy Day Melodies", "Monsoon Letters"}) {
            // Each scrollTo brings the next title into view in the order the favourites are laid
            // out.
            Screen.scrollTo(R.id.rv_friends_fav, title);
        }
        // All of B's favourites, with hearts: A unlikes the playlist A keeps too, which leaves A's favourites
        profile.findViewById(R.id.tv_friends_fav_see_all).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof FriendsFavouriteActivity, 5000));
        LikeButton heart = Screen.scrollTo(R.id.dedicate_share_items_rv, "Rainy Day Melodies").findViewById(R.id.btn_fav);
        // LikeButton's state is read by reflection from its private liked field.
        assertTrue(ReflectionHelpers.<Boolean>getField(heart, "liked"));
        heart.performClick();
        // Unliking in a friend's list removes the playlist from Asha's own favourites, as
        // FavoritesHelper shows.
        assertFalse(FavoritesHelper.isPlaylistFav("9001"));
        assertFalse(ReflectionHelpers.<Boolean>getField(heart, "liked"));
        // Host closes the finished screen and resumes the profile under it.
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == profile, 5000));
        assertEquals("Bala", ((TextView) profile.findViewById(R.id.tv_fb_user_name)).getText().toString());
        // The message button shows because the two are friends.
        assertTrue(profile.findViewById(R.id.btn_message).isShown());
        profile.findViewById(R.id.btn_follow).performClick();
        assertTrue(toastSays("You are following Bala"));
        assertFalse(profile.findViewById(R.id.btn_follow).isShown());
        // The server's follower list is checked as well as the toast, so screen and server must
        // agree.
        assertTrue(followers(balaId).contains(ashaId));

        shadowOf(profile).clickMenuItem(R.id.unfollow);
        assertTrue(toastSays("You unfollowed Bala"));
        assertTrue(profile.findViewById(R.id.btn_follow).isShown());
        assertFalse(followers(balaId).contains(ashaId));
        profile.findViewById(R.id.btn_follow).performClick();
        assertTrue(toastSays("You are following Bala"));
        assertTrue(followers(balaId).contains(ashaId));

        // Blocking drops both the friendship and the following on the server, as the next two
        // checks show.
        shadowOf(profile).clickMenuItem(R.id.block);
        assertTrue(toastSays("Bala is blocked"));
        assertFalse(friends(ashaId).contains(balaId));
        assertFalse(followers(balaId).contains(ashaId));

        Activity blocked = open(BlockedUsersActivity.class);
        // In the blocked list, btn_add_friends is the unblock button.
        View blockedRow = row(blocked, R.id.dedicate_share_items_rv, "Bala");
        blockedRow.findViewById(R.id.btn_add_friends).performClick();
        assertTrue(toastSays("Bala is unblocked"));
        // The list empties only after the unblock answer returns.
        assertTrue(Host.runUntil(() -> ((RecyclerView) blocked.findViewById(R.id.dedicate_share_items_rv)).getAdapter().getItemCount() == 0, 5000));
        assertEquals(0, server("https://api1.music.example/friendslist", "userid", ashaId, "users", "blockedfriends")
                .optJSONArray("blockedfriends").length());
    }

    /** A friend-request link from someone the server does not know: accepting it shows the refusal. */
    @Test
    public void acceptingARequestNobodySentIsRefused() {
        // A signed-in user is needed to accept anything.
        signUp("Chitra");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), AcceptFriendRequestActivity.class)
                .setData(Uri.parse("https://www.musicsite.example/friendrequest?senderid=nobody&sendername=Ghost&senderimg=")));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        // The dialog's name comes from the link's sendername, not from the server.
        assertEquals("Ghost", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_user_profile_name)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        assertTrue(toastSays("This user could not be found"));
        // The empty JSON array prints as [], so no friend was added.
        assertEquals("[]", friends(me()));
    }

    /**
     * Returns the array as text, so callers test membership with contains on the id string.
     */
    private static String friends(String rguid) {
        return server("https://api1.music.example/friendslist", "userid", rguid, "users", "friends").optJSONArray("friends").toString();
    }

    private static String followers(String rguid) {
        return server("https://api1.music.example/friendslist", "userid", rguid, "users", "followers").optJSONArray("followers").toString();
    }
}
