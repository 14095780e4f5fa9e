/*
 * Plays both sides of a one-to-one chat in one Robolectric run. Two accounts are made, befriended
 * and given a favourite album on the server, then A writes from B's profile and B signs in to read
 * it. The attachment sheet is found by its fragment tag and its list items are clicked by
 * position. The gallery pick is answered by giving the chat a PNG through the shadow content
 * resolver, together with an activity result. showsPhoto is the shared photo-row check and takes
 * the view ids for either the sender's side or the receiver's side.
 */
package com.ralrorix.android;

import static com.ralrorix.android.AccountJobsSupport.server;
import static com.ralrorix.android.AppUser.signUp;
import static com.ralrorix.android.SocialSupport.befriend;
import static com.ralrorix.android.SocialSupport.me;
import static com.ralrorix.android.SocialSupport.row;
import static com.ralrorix.android.AppUser.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.activity.AttachmentActivity;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.ChatActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.utils.MyMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** A writes B a text, sends a favourite album and a photo; B's chat shows all three and when A was last active. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void textAndAttachmentReachTheFriend() {
        Host.framesWithClock();
        // signUp returns a value that signIn takes later to switch back to Bala; me() is read
        // straight after each sign-up, so each id belongs to the user just made, and Asha, made
        // last, acts first.
        String bala = signUp("Bala");
        String balaId = me();
        signUp("Asha");
        String ashaId = me();
        befriend(ashaId, balaId);
        // Album 501 is put on Asha's favourites through the server, so the album picker has
        // "Monsoon Letters" to offer.
        server("https://api1.music.example/userfav-album", "ip", ashaId, "aId", "501");

        // A opens B's profile (as from a comment) and taps Message
        Activity profile = Host.start(new Intent(RuntimeEnvironment.getApplication(), FriendsProfileActivity.class)
                .putExtra("from", "comment").putExtra("friend_ralrorix_id", balaId).putExtra("FRIEND_NAME", "Bala").putExtra("FRIENDS", ""));
        assertTrue(Host.runUntil(() -> profile.findViewById(R.id.btn_message).isShown(), 10000));
        profile.findViewById(R.id.btn_message).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ChatActivity, 5000));
        Activity chat = Host.top();
        ((TextView) chat.findViewById(R.id.et_write_message)).setText("Hello Bala");
        chat.findViewById(R.id.btn_send).performClick();
        // The returned row is not used; the call serves as the check that the sent text shows in
        // the conversation.
        row(chat, R.id.rv_conversation, "Hello Bala");

        chat.findViewById(R.id.btn_attach).performClick();
        // The condition never holds, so this only lets 300 ms pass for the bottom sheet to be
        // added before it is looked up by its tag.
        Host.runUntil(() -> false, 300);
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) chat).getSupportFragmentManager().findFragmentByTag("ChatActivity");
        ListView kinds = sheet.requireView().findViewById(R.id.category_list);
        // Sheet item 3 leads to AttachmentActivity, where the favourite album is picked; its share
        // text then shows in the chat with the prefix checked below.
        kinds.performItemClick(null, 3, 3);
        assertTrue(Host.runUntil(() -> Host.top() instanceof AttachmentActivity, 5000));
        row(Host.top(), R.id.recycler_view, "Monsoon Letters").performClick();
        row(chat, R.id.rv_conversation, "Listen to the album Monsoon Letters on Ralrorix: https://");

        // A attaches a photo from the gallery, with the text box empty
        chat.findViewById(R.id.btn_attach).performClick();
        Host.runUntil(() -> false, 300);
        sheet = (DialogFragment) ((FragmentActivity) chat).getSupportFragmentManager().findFragmentByTag("ChatActivity");
        // The count before the tap is the index the outgoing request will take in Host.otherApps,
        // and it is used below to answer exactly that request.
        int before = Host.otherApps.size();
        ((ListView) sheet.requireView().findViewById(R.id.category_list)).performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> Host.otherApps.size() > before, 5000));
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 24x16 PNG is registered as the content behind the gallery URI, so the chat reads real
        // image bytes when it opens it.
        Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the photo URI as data to the chat, as the answer to that
        // request.
        shadowOf(chat).receiveResult(Host.otherApps.get(before), Activity.RESULT_OK, new Intent().setData(photo));
        // The text box was left empty, so the photo row must show an image and no message text.
        assertTrue("A's chat shows the photo", Host.runUntil(() -> showsPhoto(chat, R.id.iv_user_attachment, R.id.tv_user_message), 5000));
        // A's screens are closed before the sign-in switches the user.
        chat.finish();
        profile.finish();

        // B opens the same chat
        signIn(bala);
        // B opens the chat directly with is_group false; the room id is built from Asha's id by
        // MyMethod.getChatId.
        Activity balasChat = Host.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("chat_room_name", "Asha").putExtra("chat_room_id", MyMethod.getChatId(ashaId)).putExtra("is_group", false));
        // the photo, the latest message, shows at the bottom; B scrolls up to the first
        assertTrue("B's chat shows the photo", Host.runUntil(() -> showsPhoto(balasChat, R.id.iv_friend_attachment, R.id.tv_friend_message), 15000));
        ((RecyclerView) balasChat.findViewById(R.id.rv_conversation)).scrollToPosition(0);
        // The list was scrolled to the top first, because off-screen rows are not children of the
        // RecyclerView and the earliest message could not be found.
        View received = row(balasChat, R.id.rv_conversation, "Hello Bala");
        // On B's side the text sits in the friend message view, not in the user message view.
        assertEquals("Hello Bala", ((TextView) received.findViewById(R.id.tv_friend_message)).getText().toString());
        row(balasChat, R.id.rv_conversation, "Listen to the album Monsoon Letters on Ralrorix: https://");
        // Only the "Active " prefix is checked, since the time that follows it varies.
        assertTrue(Host.runUntil(() -> String.valueOf(((BaseActivity) balasChat).baseToolbar.getSubtitle()).startsWith("Active "), 5000));
    }

    /** Whether the conversation has a row with a picture in its attachment view and no message text. */
    private static boolean showsPhoto(Activity chat, int attachmentId, int textId) {
        // Only the rows currently laid out are checked; the text view is read without a null
        // check, so every row with the attachment view must also hold the text view.
        RecyclerView conversation = chat.findViewById(R.id.rv_conversation);
        for (int i = 0; i < conversation.getChildCount(); i++) {
            ImageView attachment = conversation.getChildAt(i).findViewById(attachmentId);
            TextView text = conversation.getChildAt(i).findViewById(textId);
            // All four must hold in one row: the attachment view is present, shown and holds a
            // drawable, and the text is empty; a text message row with a hidden attachment view
            // doesn't count.
            if (attachment != null && attachment.isShown() && attachment.getDrawable() != null && text.getText().length() == 0) return true;
        }
        return false;
    }
}
