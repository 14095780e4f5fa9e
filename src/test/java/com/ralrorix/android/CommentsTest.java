/*
 * Runs one comment thread through two accounts on one device. Asha comments on album 501, Bala
 * likes the comment and replies, then a newly started screen shows the like, the reply and who
 * liked it. Each step opens its screen through albumComments and reads texts through the two text
 * helpers, which cast the found view to TextView.
 */
package com.ralrorix.android;

import static com.ralrorix.android.AppUser.signUp;
import static com.ralrorix.android.SocialSupport.row;
import static com.ralrorix.android.SocialSupport.toastSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrorix.android.activity.CommentsActivity;
import com.ralrorix.android.activity.CommentsReplyActivity;
import com.ralrorix.android.activity.CommentsUserPostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Comments on an album, a reply, a like and who liked it, by two users on one phone. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /** The album page's "view more comments" row (ViewMoreCommentsHolder). */
    private static Activity albumComments() {
        // Each call starts a new screen for album 501, so the last section reads the like and the
        // reply afresh rather than seeing an earlier screen's state.
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("id", "501").putExtra("title", "Monsoon Letters").putExtra("from", "morecomment"));
    }

    private static String text(Activity screen, int id) {
        // Looks up the id under the window's root view, then reads it through the View overload.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Throws if the id isn't found or the view isn't a TextView, which fails the test at that
        // point.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void commentReplyLikeAndLikers() {
        Host.framesWithClock();
        signUp("Asha");
        Activity comments = albumComments();
        // The empty state must show first, so the count checked later comes from this test's
        // comment alone.
        assertTrue(Host.runUntil(() -> comments.findViewById(R.id.empty_desc).isShown(), 10000));
        ((TextView) comments.findViewById(R.id.et_write_message)).setText("   ");
        // A whitespace-only message hides the send button, yet a click on it is still answered
        // with a prompt, and the count below shows that nothing was posted.
        assertFalse(comments.findViewById(R.id.btn_send).isShown());
        comments.findViewById(R.id.btn_send).performClick();
        assertTrue(toastSays("Please enter your comment"));
        ((TextView) comments.findViewById(R.id.et_write_message)).setText("Lovely album");
        comments.findViewById(R.id.btn_send).performClick();
        row(comments, R.id.comment_recycler_view, "Lovely album");
        // One comment gives the singular form, "1 comment ", with a trailing space.
        assertEquals("1 comment ", text(comments, R.id.tv_title));
        comments.finish();

        // B likes A's comment and replies to it
        signUp("Bala");
        Activity seen = albumComments();
        View comment = row(seen, R.id.comment_recycler_view, "Lovely album");
        assertTrue(Screen.texts(comment).contains("Asha"));
        comment.findViewById(R.id.iv_like).performClick();
        // The count is read from the same row view, so the wait sees that row updated in place.
        assertTrue(Host.runUntil(() -> text(comment, R.id.tv_like_count).equals("1"), 5000));
        comment.findViewById(R.id.iv_reply).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof CommentsReplyActivity, 5000));
        Activity reply = Host.top();
        ((TextView) reply.findViewById(R.id.comment_text)).setText("Agreed");
        reply.findViewById(R.id.btn_send).performClick();
        row(reply, R.id.dedicate_share_items_rv, "Agreed");
        reply.finish();
        seen.finish();

        // Seen afresh: the like, the reply and who liked it
        View again = row(albumComments(), R.id.comment_recycler_view, "Lovely album");
        // Read on a newly started screen, the count of 1 shows that the like was kept.
        assertEquals("1", text(again, R.id.tv_like_count));
        assertTrue(again.findViewById(R.id.tv_view_reply).isShown());
        again.findViewById(R.id.tv_view_reply).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof CommentsReplyActivity, 5000));
        Activity thread = Host.top();
        row(thread, R.id.dedicate_share_items_rv, "Agreed");
        // The thread reads "1 Likes " while the likers screen below titles itself "1 Like"; both
        // are compared exactly as shown.
        assertEquals("1 Likes ", text(thread, R.id.tv_liked_users));
        thread.findViewById(R.id.tv_liked_users).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof CommentsUserPostActivity, 5000));
        Activity likers = Host.top();
        row(likers, R.id.mRecyclerView_friends_track, "Bala");
        assertEquals("1 Like", text(likers, R.id.tv_title));
    }
}
