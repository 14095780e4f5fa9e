/*
 * Runs a single chat room backed by Firebase Realtime Database, either one-to-one or a group. The
 * room id, name and group flag come from a deep link or from intent extras; prepareObjects then
 * observes the room's messages through ChatViewModel and feeds them into ChatAdapter. Messages are
 * pushed as new children under "messages/<roomId>", from typed text, a picked image encoded as
 * base64, or a shared item carried in an intent. The user's own presence node
 * "/users/<guid>/status" is written online on start, offline on stop, and with a typing id while
 * the input box has text; in one-to-one chats the friend's presence node is observed to set the
 * toolbar subtitle. The static chatRoomInFocus holds the current room id while the screen is
 * active.
 */
package com.ralrorix.android.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ChatAdapter;
import com.ralrorix.android.data.FireBaseStatus;
import com.ralrorix.android.data.Message;
import com.ralrorix.android.fragment.AttachmentFragment;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.BitmapHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.viewmodel.ChatViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ChatActivity extends BaseActivity implements View.OnClickListener {


    public static final String INTENT_KEY_CHAT_ROOM_ID = "chat_room_id";

    public static final String INTENT_KEY_IS_GROUP = "is_group";
    public static final String INTENT_KEY_MESSAGE = "message";
    public static final String INTENT_KEY_LINK = "link";
    public static final String INTENT_KEY_IMAGE = "image";
    public static final String INTENT_KEY_DATA_ID = "data_id";
    public static final String INTENT_KEY_DATA_TYPE = "data_type";
    public static final String INTENT_KEY_CHAT_NAME = "chat_room_name";

    /**
     * Static and shared across the app: set to the room id in prepareObjects and reset to "" in
     * switchToOfflineMode.
     */
    public static String chatRoomInFocus = "";
    public static final int REQUEST_CODE_PICK_ATTACHMENT = 1995;
    private static final int REQUEST_CODE_PICK_IMAGE = 1994;
    private RecyclerView recyclerChat;
    private ArrayList<Message> mConversation = new ArrayList<>();
    private View messageContainer;
    private String chatName = "";
    private LinearLayoutManager linearLayoutManager;
    private EditText editWriteMessage;
    private ChatAdapter mChatAdapter;
    private boolean isGroup;
    private String mRoomId;
    /**
     * Moves the input container above the bottom player when a broadcast reports its visibility;
     * it is registered in onStart and unregistered in onDestroy.
     */
    private BroadcastReceiver mBottomSheetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateEtMargin(intent.getBooleanExtra("VISIBILITY", false));
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_chat;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        processDeepLink();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, which has already called switchToOnlineMode once; the
        // remove-then-add in that method prevents a second listener on the friend's status.
        switchToOnlineMode();

        IntentFilter filter = new IntentFilter("com.ralrorix.android.ACTION_PLAYER_VISIBILITY_CHANGED");
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(mBottomSheetStateReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        switchToOfflineMode();
    }

    private void switchToOfflineMode() {
        // Only one-to-one rooms observe a friend's status, so only they detach the listener; the
        // room id is resolved to the friend id by MyMethod.getFriendIdFromChatId.
        if (!isGroup) {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("/users/" + MyMethod.getFriendIdFromChatId(mRoomId) + "/status")
                    .removeEventListener(receiverStatusListener);
        }
        // Writes an offline status with the current time and an empty typing id, so the other side
        // shows "active ago" rather than online or typing.
        FireBaseStatus firebaseStatus = new FireBaseStatus();
        firebaseStatus.isOnline = false;
        firebaseStatus.timestamp = Calendar.getInstance().getTimeInMillis();
        firebaseStatus.typingId = "";

        FirebaseDatabase.getInstance().getReference().child("/users/" + PreferenceManager.getRalrorixGuid() + "/status")
                .setValue(firebaseStatus);

        ChatActivity.chatRoomInFocus = "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data == null) {
                //Display an error
                Toast.makeText(this, "No image attached!!!", Toast.LENGTH_LONG).show();
                return;
            }

            // The try-with-resources closes the image stream after decoding; the bitmap is sent as
            // a base64 image with empty text.
            try (InputStream inputStream = this.getContentResolver().openInputStream(data.getData())) {
                Bitmap image = BitmapFactory.decodeStream(inputStream);

                //encode bitmap to base 64
                String base64Image = BitmapHelper.encodeBase64(image);

                sendMessage("", base64Image);

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to open the image!!!", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CODE_PICK_ATTACHMENT && resultCode == RESULT_OK) {

            // An attachment result carries its payload in the returned intent's extras, read the
            // same way as a shared message.
            sendMessage(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateEtMargin(isBottomPlayerVisible);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBottomSheetStateReceiver);
    }

    /**
     * Raises the bottom margin to the player's peek height while the player shows, so the input is
     * not hidden behind it, and drops it back to margin_lite otherwise.
     */
    private void updateEtMargin(boolean isPlayerVisible) {
        if (messageContainer != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) messageContainer.getLayoutParams();
            if (isPlayerVisible) {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_sheet_player_peek_height);
            } else {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.margin_lite);
            }
            messageContainer.setLayoutParams(layoutParams);
        }
    }

    private void switchToOnlineMode() {
        if (!isGroup && !TextUtils.isEmpty(mRoomId)) {
            DatabaseReference receiverStatusRef = FirebaseDatabase.getInstance().getReference()
                    .child("/users/" + MyMethod.getFriendIdFromChatId(mRoomId) + "/status");
            // Removing before adding keeps a single registration when this runs more than once, as
            // it does from prepareObjects and then onStart.
            receiverStatusRef.removeEventListener(receiverStatusListener);
            receiverStatusRef.addValueEventListener(receiverStatusListener);
        }
        // Marks the user online with a fresh timestamp and clears any typing id left from before.
        FireBaseStatus firebaseStatus = new FireBaseStatus();
        firebaseStatus.isOnline = true;
        firebaseStatus.timestamp = Calendar.getInstance().getTimeInMillis();
        firebaseStatus.typingId = "";

        FirebaseDatabase.getInstance().getReference().child("/users/" + PreferenceManager.getRalrorixGuid() + "/status")
                .setValue(firebaseStatus);

    }

    /**
     * Sets the toolbar subtitle from the friend's status: "typing" when the friend's typingId
     * equals this room id ignoring case, otherwise "Online" or an "active ago" text from the
     * stored timestamp.
     */
    private ValueEventListener receiverStatusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            FireBaseStatus receiverStatus = dataSnapshot.getValue(FireBaseStatus.class);

            if (receiverStatus != null && receiverStatus.typingId.equalsIgnoreCase(mRoomId)) {
                Logger.t("TYPING_STATUS", true);
                baseToolbar.setSubtitle(getString(R.string.typing));
            } else if (receiverStatus != null) {
                Logger.t("TYPING_STATUS", false);
                if (receiverStatus.isOnline) {
                    baseToolbar.setSubtitle("Online");
                } else {
                    String timeAgo = TimeStampUtils.printTimeDifferenceFromSeconds(receiverStatus.timestamp, true);
                    baseToolbar.setSubtitle(getString(R.string.active_ago, timeAgo));
                }
                // Cancels notification 204 on every status update that is not a typing status for
                // this room.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(204);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    private void initViews() {
        editWriteMessage = findViewById(R.id.et_write_message);
        messageContainer = findViewById(R.id.message_container);
        recyclerChat = findViewById(R.id.rv_conversation);
        findViewById(R.id.btn_attach).setOnClickListener(this);
    }

    /**
     * The loading dialog shown here is hidden at the end of prepareObjects, which this method
     * always calls.
     */
    private void processDeepLink() {
        showLoadingDialog(false);
        Uri uri = null;
        if (getIntent().getData() != null) {
            uri = getIntent().getData();
        }
        //deeplink received
        if (uri != null) {
            if ("www.music.example".equalsIgnoreCase(uri.getHost())) {
                Logger.d("Chat deepLink", uri);
                mRoomId = uri.getQueryParameter("chatId");
                chatName = uri.getQueryParameter("chatName");
                // parseBoolean gives true only for "true" ignoring case, so a missing or other
                // value makes the room one-to-one.
                isGroup = Boolean.parseBoolean(uri.getQueryParameter("isGroup"));
            }
        } else if (getIntent() != null) {
            mRoomId = getIntent().getStringExtra(INTENT_KEY_CHAT_ROOM_ID);
            isGroup = getIntent().getBooleanExtra(INTENT_KEY_IS_GROUP, false);
            chatName = getIntent().getStringExtra(INTENT_KEY_CHAT_NAME);
        }
        prepareObjects();
    }

    private void prepareObjects() {
        // Published before anything else so other code can see which room is open as soon as setup
        // starts.
        chatRoomInFocus = mRoomId;

        // An intent that arrives with a message extra, such as a shared item, is sent straight
        // away before the screen finishes setting up.
        if (getIntent().getStringExtra(INTENT_KEY_MESSAGE) != null) {
            sendMessage(getIntent());
        }

        // Without a chat name the toolbar title and back navigation are left as they are.
        if (!TextUtils.isEmpty(chatName)) {
            setToolbarWithTitle(chatName, R.drawable.ic_back_arrow_small);
            baseToolbar.setSubtitle("");
            baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
        }

        editWriteMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                FireBaseStatus firebaseStatus = new FireBaseStatus();
                firebaseStatus.isOnline = true;
                firebaseStatus.timestamp = Calendar.getInstance().getTimeInMillis();
                String text = s.toString();
                if (text.isEmpty()) {
                    firebaseStatus.typingId = "";
                } else {
                    firebaseStatus.typingId = mRoomId;
                }

                FirebaseDatabase.getInstance().getReference()
                        .child("/users/" + PreferenceManager.getRalrorixGuid() + "/status")
                        .setValue(firebaseStatus);
            }
        });

        // Returns true for every IME action, so the editor never handles them itself; only the
        // send action with non-blank text sends.
        editWriteMessage.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (!TextUtils.isEmpty(editWriteMessage.getText().toString().trim())) {
                    // getCurrentFocus can return null, and the catch stops that from blocking the
                    // send below.
                    try {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sendMessage(editWriteMessage.getText().toString(), "");
                }
            }
            return true;
        });
        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,
                false);

        recyclerChat.setLayoutManager(linearLayoutManager);
        mChatAdapter = new ChatAdapter(this, mConversation);
        recyclerChat.setAdapter(mChatAdapter);

        ChatViewModel chatViewModel = ViewModelProviders.of(this).get(ChatViewModel.class);

        // Each emission replaces the whole conversation and scrolls to the newest message at the
        // end of the list.
        chatViewModel.getMessages(mRoomId, isGroup)
                .observe(this, messages -> {
                    mConversation.clear();
                    mConversation.addAll(messages);
                    mChatAdapter.notifyDataSetChanged();
                    linearLayoutManager.scrollToPosition(mConversation.size() - 1);
                });
        // Starts observing the friend's status here because mRoomId and isGroup are only known
        // after processDeepLink has read them.
        switchToOnlineMode();

        hideLoadingDialog();
    }

    /**
     * Sends only when the message extra is non-empty; link, data_id and data_type go into the
     * message's data map alongside the text and the optional image.
     */
    private void sendMessage(Intent data) {
        String link = data.getStringExtra(INTENT_KEY_LINK);
        String dataId = data.getStringExtra(INTENT_KEY_DATA_ID);
        String dataType = data.getStringExtra(INTENT_KEY_DATA_TYPE);
        String text = data.getStringExtra(INTENT_KEY_MESSAGE);
        if (!TextUtils.isEmpty(text)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("link", link);
            map.put("data_id", dataId);
            map.put("data_type", dataType);

            Message chat = new Message();
            chat.setText(text);
            chat.setImage(data.getStringExtra(INTENT_KEY_IMAGE));
            chat.setIdSender(PreferenceManager.getRalrorixGuid());
            chat.setSenderName(PreferenceManager.getDisplayName());
            chat.setData(map);

            // Group messages use the room id as the receiver; one-to-one messages use the friend
            // id derived from the room id.
            if (isGroup) {
                chat.setIdReceiver(mRoomId);
            } else {
                chat.setIdReceiver(MyMethod.getFriendIdFromChatId(mRoomId));
            }
            chat.setGroup(isGroup);
            chat.setTimestamp(System.currentTimeMillis());
            // push() makes a new, time-ordered child key, so each send adds a new node instead of
            // overwriting an older one.
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                    .child("messages/" + mRoomId).push();
            ref.setValue(chat);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with RESULT_OK instead of calling super, so the caller always gets a result
        // when the user leaves this screen.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void sendMessage(String text, String image) {
        // Sends when either text or image is non-empty; whitespace-only text passes this check,
        // unlike the trimmed check on the keyboard send action.
        if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(image)) {
            // The input is cleared before the push, which also fires the text watcher and writes
            // an empty typing id.
            editWriteMessage.setText("");

            Message chat = new Message();
            chat.setText(text);
            chat.setImage(image);
            chat.setIdSender(PreferenceManager.getRalrorixGuid());
            chat.setSenderName(PreferenceManager.getDisplayName());

            if (isGroup) {
                chat.setIdReceiver(mRoomId);
            } else {
                chat.setIdReceiver(MyMethod.getFriendIdFromChatId(mRoomId));
            }
            chat.setGroup(isGroup);
            chat.setTimestamp(System.currentTimeMillis());
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                    .child("messages/" + mRoomId).push();
            ref.setValue(chat);

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            sendMessage(editWriteMessage.getText().toString(), "");
        } else if (view.getId() == R.id.btn_attach) {
            // The attachment picker is a bottom-sheet fragment; its choice comes back through
            // onActivityResult with REQUEST_CODE_PICK_ATTACHMENT.
            AttachmentFragment fragment = new AttachmentFragment();
            fragment.show(getSupportFragmentManager(), getClass().getSimpleName());
        }
    }
}
