/*
 * Keeps one chat room's message list live for the screen by combining two Firebase listeners into
 * a single LiveData. The messages listener rebuilds mConversation and the status listener tracks
 * mIsFriendTyping, and both then call publish(). publish() merges the two into a new list and
 * emits it. getMessages must run first, because it attaches the listeners and sets mRoomId.
 * onCleared detaches whatever was attached.
 */
package com.ralrorix.android.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralrorix.android.data.FireBaseStatus;
import com.ralrorix.android.data.Message;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation of one chat room for ChatActivity, kept live from the Firebase Realtime
 * Database: the messages under messages/&lt;roomId&gt; in the order they were sent, followed in a
 * one-to-one chat by a typing row (sender Message.TYPING_ID) while the friend's status
 * (users/&lt;friendId&gt;/status) says they are typing in this room.
 */
public class ChatViewModel extends ViewModel {

    private static final String TAG = ChatViewModel.class.getSimpleName();

    private final MutableLiveData<List<Message>> mMessages = new MutableLiveData<>();
    /**
     * The latest snapshot of the room's messages without the typing row, replaced whole on every
     * messages update.
     */
    private final List<Message> mConversation = new ArrayList<>();
    /**
     * The last typing state that was published, kept so that only a change in it triggers a new
     * emission.
     */
    private boolean mIsFriendTyping = false;
    private String mRoomId;

    private DatabaseReference mMessagesReference;
    private DatabaseReference mFriendStatusReference;

    private final ValueEventListener mMessagesListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // Each callback carries the whole room, so the list is rebuilt from scratch in the
            // snapshot's child order, and children that do not map to a Message are skipped.
            mConversation.clear();
            for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                Message message = messageSnapshot.getValue(Message.class);
                if (message != null) {
                    mConversation.add(message);
                }
            }
            publish();
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Logger.d(TAG, "Messages listener cancelled");
        }
    };

    private final ValueEventListener mFriendStatusListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            FireBaseStatus status = dataSnapshot.getValue(FireBaseStatus.class);
            // A missing status node counts as not typing, and the comparison ignores case. mRoomId
            // is set before this listener is attached, so it is not null here.
            boolean isTyping = status != null && mRoomId.equalsIgnoreCase(status.typingId);
            // A status update that leaves the typing state unchanged emits nothing.
            if (isTyping != mIsFriendTyping) {
                mIsFriendTyping = isTyping;
                publish();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Logger.d(TAG, "Status listener cancelled");
        }
    };

    /**
     * The live conversation of roomId. The room is listened to from the first call until the
     * view model is cleared.
     */
    public LiveData<List<Message>> getMessages(String roomId, boolean isGroup) {
        // Only the first call attaches listeners. Later calls, even with another roomId or
        // isGroup, return the same LiveData, which stays bound to the first room.
        if (mMessagesReference == null) {
            mRoomId = roomId;
            DatabaseReference root = FirebaseDatabase.getInstance().getReference();
            mMessagesReference = root.child("messages/" + roomId);
            mMessagesReference.addValueEventListener(mMessagesListener);
            if (!isGroup) {
                // A group chat has no single friend, so no status listener is attached and
                // mFriendStatusReference stays null, which onCleared allows for.
                mFriendStatusReference = root.child("users/" + MyMethod.getFriendIdFromChatId(roomId) + "/status");
                mFriendStatusReference.addValueEventListener(mFriendStatusListener);
            }
        }
        return mMessages;
    }

    private void publish() {
        // A new list is emitted each time, so observers never hold mConversation itself while the
        // messages listener clears and refills it. The typing row, when present, always comes last
        // and carries the current time.
        List<Message> messages = new ArrayList<>(mConversation);
        if (mIsFriendTyping) {
            Message typing = new Message();
            typing.setIdSender(Message.TYPING_ID);
            typing.setTimestamp(System.currentTimeMillis());
            messages.add(typing);
        }
        mMessages.setValue(messages);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Either reference can still be null if getMessages was never called.
        if (mMessagesReference != null) {
            mMessagesReference.removeEventListener(mMessagesListener);
        }
        if (mFriendStatusReference != null) {
            mFriendStatusReference.removeEventListener(mFriendStatusListener);
        }
    }
}
