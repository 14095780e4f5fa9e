/*
 * Follows a dedication card across two accounts from creation through to removal, then checks how
 * a card's song preview shares playback with the main player. The first test builds a card step by
 * step, reaching each screen through next(), which waits for that activity to come to the top. It
 * then reads server replies through server() to check B's notification and the card count after
 * removal and after a blank dedication. Previews are watched through the editor's private player
 * field, and the main looper clock is advanced to run a preview to its end. The second test plays
 * an album song first and checks the main player through a preview, its resume and a user pause.
 */
package com.ralrorix.android;

import static com.ralrorix.android.AccountJobsSupport.ionOnPlatformTls;
import static com.ralrorix.android.AccountJobsSupport.server;
import static com.ralrorix.android.AppUser.signUp;
import static com.ralrorix.android.SocialSupport.befriend;
import static com.ralrorix.android.SocialSupport.me;
import static com.ralrorix.android.SocialSupport.open;
import static com.ralrorix.android.SocialSupport.row;
import static com.ralrorix.android.AppUser.signIn;
import static com.ralrorix.android.SocialSupport.toastSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.ralrorix.android.activity.ChooseBackGroundActivity;
import com.ralrorix.android.activity.DedicationAddSongActivity;
import com.ralrorix.android.activity.DedicationReceiverActivity;
import com.ralrorix.android.activity.DedicationSenderActivity;
import com.ralrorix.android.activity.DedicationTabActivity;
import com.ralrorix.android.activity.MyRalrorixActivity;
import com.ralrorix.android.activity.PhotoEditorActivity;
import com.ralrorix.android.activity.PostDedicationActivity;
import com.ralrorix.android.activity.TagFriendsActivity;
import com.ralrorix.android.playback.client.MediaBrowserHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Dedications and lyric cards: A draws a card on a background with a text and a song, tags B and
 * posts it; B receives and opens it; A finds it among the lyric cards and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DedicationTest {

    private static Activity next(Class<? extends Activity> screen) {
        // Fails with the activity's simple name if it isn't on top within 10 s; otherwise it
        // returns that activity for the next step.
        assertTrue(screen.getSimpleName(), Host.runUntil(() -> screen.isInstance(Host.top()), 10000));
        return Host.top();
    }

    @Test
    public void cardMadePostedReceivedAndRemoved() throws Exception {
        // Bala signs up first and Asha last, so Asha is the user who makes the card; both sign-up
        // results are kept for signIn later.
        String bala = signUp("Bala");
        String balaId = me();
        String asha = signUp("Asha");
        String ashaId = me();
        befriend(ashaId, balaId);
        // Storage write permission is granted up front, because the card is later saved as a
        // picture file that the test reads back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ionOnPlatformTls();

        // A background, a text and a song
        open(DedicationTabActivity.class).findViewById(R.id.fab_create_dedication).performClick();
        Activity backgrounds = next(ChooseBackGroundActivity.class);
        RecyclerView grid = backgrounds.findViewById(R.id.mRecyclerView);
        assertTrue(Host.runUntil(() -> grid.getChildCount() > 1, 10000));
        // Child 1, the second background, is picked, which is why the wait above requires more
        // than one child.
        grid.getChildAt(1).performClick();
        backgrounds.findViewById(R.id.btn_next).performClick();
        Activity editor = next(PhotoEditorActivity.class);
        editor.findViewById(R.id.btn_next).performClick();
        // Next with no song yet only shows a toast and leaves the editor on top.
        assertTrue(toastSays("Please select a song"));
        editor.findViewById(R.id.btn_edit_text_gravity).performClick();
        // Lets 300 ms run so the text editor dialog exists before it is looked up by its tag.
        Host.runUntil(() -> false, 300);
        DialogFragment textEditor = (DialogFragment) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("TextEditorDialogFragment");
        ((TextView) textEditor.requireView().findViewById(R.id.add_text_edit_text)).setText("For you, Bala");
        textEditor.requireView().findViewById(R.id.add_text_done_tv).performClick();
        editor.findViewById(R.id.btn_add_song).performClick();
        Activity songs = next(DedicationAddSongActivity.class);
        RecyclerView tracks = songs.findViewById(R.id.dedication_recycler_view);
        assertTrue(Host.runUntil(() -> tracks.getChildCount() > 0, 10000));
        // The first track's title is kept; it is the name the toast, My Ralrorix and the lyric
        // cards are checked by.
        String song = ((TextView) tracks.getChildAt(0).findViewById(R.id.adapter_dedication_title)).getText().toString();
        tracks.getChildAt(0).findViewById(R.id.tv_add_song).performClick();
        assertTrue(toastSays(song + " is added with your Dedication"));

        // A preview left playing for the song picker ends there after its 30 seconds: back on the
        // card, the song shows play again and a tap plays it again
        ImageView indicator = editor.findViewById(R.id.iv_play_stop_indicator);
        // The player is read by reflection from the editor's private field, so renaming that field
        // breaks this test.
        SimpleExoPlayer preview = ReflectionHelpers.getField(editor, "mSimpleExoPlayer");
        editor.findViewById(R.id.song_row).performClick();
        assertTrue(Host.runUntil(() -> preview.getPlaybackState() == Player.STATE_READY, 10000));
        editor.findViewById(R.id.btn_add_song).performClick();
        Activity picker = next(DedicationAddSongActivity.class);
        // Advances the main looper clock by 31 s, past the 30-second preview, while the picker is
        // on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        picker.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.top() == editor, 5000));
        // The indicator must be back to the play icon, compared by the resource the drawable was
        // created from.
        assertEquals(R.drawable.ic_play_solid_primary_small, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        editor.findViewById(R.id.song_row).performClick();
        assertTrue(Host.runUntil(() -> preview.getPlaybackState() == Player.STATE_READY && preview.getPlayWhenReady(), 10000));

        // The text tapped on the card and made larger: the card is saved at that size
        View onCard = Look.text(editor.findViewById(R.id.photoEditorView), "For you, Bala");
        // A synthetic tap, DOWN and then UP 50 ms later at (5, 5) inside the text view, reopens
        // the text dialog under the same tag.
        long now = SystemClock.uptimeMillis();
        onCard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        onCard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.runUntil(() -> false, 300);
        DialogFragment sizeEditor = (DialogFragment) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("TextEditorDialogFragment");
        // One increment; the post screen then receives 35 as the font size.
        sizeEditor.requireView().findViewById(R.id.img_text_increment).performClick();
        sizeEditor.requireView().findViewById(R.id.add_text_done_tv).performClick();

        // Saved as a picture, B tagged, posted
        editor.findViewById(R.id.btn_next).performClick();
        Activity post = next(PostDedicationActivity.class);
        assertEquals(35, post.getIntent().getIntExtra("preview_dedication_font_size", 0));
        // The saved card arrives as a File in the "from" extra.
        File picture = (File) post.getIntent().getSerializableExtra("from");
        // Decoding as ISO-8859-1 maps each byte to one char, so the first four chars are the PNG
        // signature's leading bytes: 0x89, 'P', 'N', 'G'.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(picture.toPath()), StandardCharsets.ISO_8859_1).substring(0, 4));
        post.findViewById(R.id.btn_tag_friends).performClick();
        Activity tag = next(TagFriendsActivity.class);
        row(tag, R.id.item_recycler_view, "Bala").performClick();
        tag.findViewById(R.id.btn_next).performClick();
        // Next on the tag screen returns to the same post screen, now with Bala tagged.
        assertTrue(Host.runUntil(() -> Host.top() == post, 5000));
        post.findViewById(R.id.btn_post).performClick();
        assertTrue(toastSays("Uploaded successfully!!"));
        // Posting leads to My Ralrorix, which must list a card for the chosen song.
        row(next(MyRalrorixActivity.class), R.id.recycler_view, song);

        // B receives the dedication in the inbox and opens it
        signIn(bala);
        // Bala's notifications are read from the server, and the first entry's launch URL opens
        // the receiver screen as its data.
        String link = server("https://api1.music.example/getPushNotificationALL", "userid", balaId)
                .optJSONArray("targetnotifylist").optJSONObject(0).optString("pLaunchURL");
        Activity received = Host.start(new Intent(RuntimeEnvironment.getApplication(), DedicationReceiverActivity.class).setData(Uri.parse(link)));
        assertTrue(Host.runUntil(() -> ((TextView) received.findViewById(R.id.tv_sender_name)).getText().toString().equals("Asha"), 10000));
        // The expected sub line starts with a space and is compared exactly.
        assertEquals(" has a dedication for you!", ((TextView) received.findViewById(R.id.tv_sub_line)).getText().toString());
        received.finish();

        // A shares the card from the lyric cards to a chat app: its text with the card's short link, and its picture
        signIn(asha);
        // A single app labelled Chat is registered for ACTION_SEND with text/plain, so the share
        // dialog lists exactly one app to tap.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Send";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        Activity cards = Host.start(new Intent(RuntimeEnvironment.getApplication(), MyRalrorixActivity.class).putExtra("load", "My Lyric Card"));
        View card = row(cards, R.id.recycler_view, song);
        card.findViewById(R.id.share_card).performClick();
        // The share dialog is the latest dialog, and its app list is looked up on each poll until
        // it appears.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rv_share_apps) != null, 5000));
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.rv_share_apps);
        assertTrue(Host.runUntil(() -> apps.getChildCount() == 1, 5000));
        apps.getChildAt(0).performClick();
        assertTrue(Host.runUntil(() -> !Host.otherApps.isEmpty(), 10000));
        Intent shared = Host.otherApps.get(0);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*FOR U!!\nhttps://[^/?]+/\\w+"));
        assertEquals("image/*", shared.getType());
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        // A removes the card from the lyric cards
        card.findViewById(R.id.img_remove_dedication).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the positive button must drop the card row from the window; the server's card
        // count then reads 0.
        assertTrue(Host.runUntil(() -> !card.isAttachedToWindow(), 5000));
        assertEquals(0, server("https://api1.music.example/myraaga-page", "ip", ashaId, "svc", "dedicationcard").optInt("carddetail_count"));

        // A blank dedication goes up with the song picked for it, and the share sheet opens
        Activity blank = Host.start(new Intent(RuntimeEnvironment.getApplication(), DedicationSenderActivity.class));
        // A new sender screen takes Next with nothing chosen, then a song is picked and the
        // dedication is sent.
        blank.findViewById(R.id.btn_next).performClick();
        blank.findViewById(R.id.btn_add_song).performClick();
        RecyclerView picks = next(DedicationAddSongActivity.class).findViewById(R.id.dedication_recycler_view);
        assertTrue(Host.runUntil(() -> picks.getChildCount() > 0, 10000));
        String picked = ((TextView) picks.getChildAt(0).findViewById(R.id.adapter_dedication_title)).getText().toString();
        picks.getChildAt(0).findViewById(R.id.tv_add_song).performClick();
        // Picking the song returns to the same sender screen.
        assertTrue(Host.runUntil(() -> Host.top() == blank, 5000));
        blank.findViewById(R.id.btn_send).performClick();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dedicate_share_items_rv) != null, 10000));
        JSONObject mine = server("https://api1.music.example/myraaga-page", "ip", ashaId, "svc", "dedicationcard");
        // The count is 1 again after the removal above set it to 0, and that one card carries the
        // picked song.
        assertEquals(1, mine.optInt("carddetail_count"));
        assertEquals(picked, mine.optJSONArray("carddetail").optJSONObject(0).optString("song"));
    }

    /**
     * The main player, which a song preview on the card paused and gave back at its end, stays
     * paused when the user pauses it and goes on to the song picker.
     */
    @Test
    @Config(qualifiers = "w360dp-h2000dp-xhdpi")
    public void mainPlayerPausedAfterAPreviewStaysPaused() {
        // An album song is first played on the main player.
        PlaybackHost.tapSong(PlaybackHost.albumPage(), "First Rain");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        // The editor starts with an empty image extra, and a song is added without choosing a
        // background.
        Activity editor = Host.start(new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class).putExtra("image", ""));
        editor.findViewById(R.id.btn_add_song).performClick();
        RecyclerView tracks = next(DedicationAddSongActivity.class).findViewById(R.id.dedication_recycler_view);
        assertTrue(Host.runUntil(() -> tracks.getChildCount() > 0, 10000));
        tracks.getChildAt(0).findViewById(R.id.tv_add_song).performClick();
        assertTrue(Host.runUntil(() -> Host.top() == editor, 5000));
        editor.findViewById(R.id.song_row).performClick();
        // Tapping the song row starts the preview and the main player stops; once the preview ends
        // the main player plays again, as the next wait requires.
        assertTrue(Host.runUntil(() -> !PlaybackHost.isPlaying(), 5000));
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        // The user then pauses the main player through the transport controls.
        MediaBrowserHelper.getTransportControls().pause();
        assertTrue(Host.runUntil(() -> !PlaybackHost.isPlaying(), 5000));
        editor.findViewById(R.id.btn_add_song).performClick();
        next(DedicationAddSongActivity.class);
        // Opening the picker must not restart the paused main player within 2 s.
        assertFalse("the main player the user paused plays again", Host.runUntil(PlaybackHost::isPlaying, 2000));
    }
}
