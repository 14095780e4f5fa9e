/*
 * Renders a chat conversation in a RecyclerView, giving each message a sent or received bubble by
 * comparing its sender id with the stored user guid, plus a special typing-indicator row.
 * getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills in the text, the timestamp and an optional image, which Glide loads when
 * it is a URL and which is otherwise decoded from Base64. Tapping a bubble takes the first URL
 * from its text. A link matching the play pattern starts playback of the track named by its last
 * path segment and opens that track's details screen, and any other link opens in an external
 * viewer. The adapter keeps the caller's list object rather than a copy, so the caller's changes
 * show once the adapter is notified.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.data.Message;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; typing and friend rows share the received layout,
     * and only the user type gets the sent layout.
     */
    private static final int VIEW_TYPE_TYPING = 0;
    private static final int VIEW_TYPE_USER_MESSAGE = 1;
    private static final int VIEW_TYPE_FRIEND_MESSAGE = 2;
    private Context mContext;
    private ArrayList<Message> mConversation;

    public ChatAdapter(Context mContext, ArrayList<Message> messages) {
        this.mContext = mContext;
        mConversation = messages;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

        // Typing rows reuse the received bubble; onBindViewHolder then hides the image and sender
        // name and puts the typing string in the text field.
        if (viewType == VIEW_TYPE_TYPING) {
            final View layoutReceivedSms = LayoutInflater.from(mContext).inflate(
                    R.layout.item_message_received, parent, false);
            return new ItemReceivedMessageHolder(layoutReceivedSms);
        }

        if (viewType == VIEW_TYPE_USER_MESSAGE) {
            final View layoutSendSms = LayoutInflater.from(mContext).inflate(R.layout.item_message_sent, parent, false);
            return new ItemSentMessageHolder(layoutSendSms);
        }
        // Every other type, meaning friend messages, falls through to the received layout.
        final View layoutReceivedSms = LayoutInflater.from(mContext).inflate(
                R.layout.item_message_received, parent, false);
        return new ItemReceivedMessageHolder(layoutReceivedSms);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final Message currentMessage;
        currentMessage = mConversation.get(position);

        if (holder instanceof ItemReceivedMessageHolder) {
            final ItemReceivedMessageHolder itemReceivedMessageHolder = (ItemReceivedMessageHolder) holder;
            // The play icon is hidden first because holders are recycled and an earlier binding
            // may have left it visible; it is shown again below only for image messages whose text
            // holds a play link.
            itemReceivedMessageHolder.ivPlayIcon.setVisibility(View.GONE);
            if (getItemViewType(position) == VIEW_TYPE_TYPING) {
                itemReceivedMessageHolder.imgAttachment.setVisibility(View.GONE);
                itemReceivedMessageHolder.txtSenderName.setVisibility(View.GONE);
                itemReceivedMessageHolder.txtContent.setText(mContext.getString(R.string.typing));
            } else {
                itemReceivedMessageHolder.txtContent.setText(currentMessage.getText());
                itemReceivedMessageHolder.tvChatTime.setText(TimeStampUtils.getChatDateTime(currentMessage.getTimestamp()));

                if (!currentMessage.hasImage()) {
                    itemReceivedMessageHolder.imgAttachment.setVisibility(View.GONE);

                } else {
                    itemReceivedMessageHolder.imgAttachment.setVisibility(View.VISIBLE);
                    // A value not recognized as an image URL is treated as inline Base64 image
                    // data and decoded synchronously while binding; URLs go to Glide, which loads
                    // asynchronously into the view.
                    if (!MyMethod.isImageUrl(currentMessage.getImage())) {
                        byte[] decodedString = Base64.decode(currentMessage.getImage(), Base64.DEFAULT);
                        // If the bytes are not a decodable image, decodeByteArray returns null and
                        // setImageBitmap clears the view.
                        Bitmap decodeByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        itemReceivedMessageHolder.imgAttachment.setImageBitmap(decodeByte);
                    } else {
                        GlideApp.with(mContext).
                                load(currentMessage.getImage()).into(itemReceivedMessageHolder.imgAttachment);
                    }
                    // The icon overlays the attachment only when the text also carries a play
                    // link, so a play link in a message with no image gets no icon.
                    if (hasPlayUrl(currentMessage.getText())) {
                        itemReceivedMessageHolder.ivPlayIcon.setVisibility(View.VISIBLE);
                    } else {
                        itemReceivedMessageHolder.ivPlayIcon.setVisibility(View.GONE);
                    }

                }

                // The sender name is set in both branches but shown only for group messages, where
                // several people can be on the other side.
                if (currentMessage.isGroup()) {
                    itemReceivedMessageHolder.txtSenderName.setText(currentMessage.getSenderName());
                    itemReceivedMessageHolder.txtSenderName.setVisibility(View.VISIBLE);
                } else {
                    itemReceivedMessageHolder.txtSenderName.setText(currentMessage.getSenderName());
                    itemReceivedMessageHolder.txtSenderName.setVisibility(View.GONE);
                }

                // The listener captures this position's message and is reassigned on every
                // non-typing bind, so a recycled bubble acts on the message it now shows.
                itemReceivedMessageHolder.container.setOnClickListener(view -> {
                    String url = MyMethod.getUrlFromText(currentMessage.getText());
                    // A tap on text without a URL does nothing; this check relies on
                    // getUrlFromText returning an empty string, not null, when no URL is found.
                    if (!url.isEmpty()) {
                        Uri webPage = Uri.parse(url);
                        Logger.d("ContextLink", webPage);

                        // matches() requires the whole URL to fit the pattern. For example, a link
                        // ending in /play/123 counts as a track link, and getLastPathSegment gives
                        // 123 as the song id.
                        Pattern pattern = Pattern.compile("https://www.tunes.example/play/.*");
                        Matcher matcher = pattern.matcher(url);

                        if (matcher.matches()) {
                            // The same last segment is passed as both id arguments with type
                            // track, and the same id goes to SongInfoDetailsActivity under the key
                            // id, so playback starts and the details screen opens on the same tap.
                            PlaybackHelper.fetchAndPlayBySongIds(webPage.getLastPathSegment(), "track", webPage.getLastPathSegment(), true);
                            Bundle bundle = new Bundle();
                            bundle.putString("id", webPage.getLastPathSegment());
                            IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                        } else {
                            // Any other link is handed to whatever app handles ACTION_VIEW for
                            // that URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                            mContext.startActivity(intent);
                        }
                    }
                });

            }
        } else if (holder instanceof ItemSentMessageHolder) {
            final ItemSentMessageHolder itemSentMessageHolder = (ItemSentMessageHolder) holder;
            // Reset for recycled holders, as on the received path; it is shown again only for an
            // image with a play link.
            itemSentMessageHolder.ivPlayIcon.setVisibility(View.GONE);
            itemSentMessageHolder.txtContent.setText(currentMessage.getText());
            itemSentMessageHolder.tvChatTime.setText(TimeStampUtils.getChatDateTime(currentMessage.getTimestamp()));

            if (!currentMessage.hasImage()) {
                itemSentMessageHolder.imgAttachment.setVisibility(View.GONE);
            } else {
                itemSentMessageHolder.imgAttachment.setVisibility(View.VISIBLE);
                if (!MyMethod.isImageUrl(currentMessage.getImage())) {
                    byte[] decodedString = Base64.decode(currentMessage.getImage(), Base64.DEFAULT);
                    Bitmap decodeByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    itemSentMessageHolder.imgAttachment.setImageBitmap(decodeByte);
                } else {
                    GlideApp.with(mContext).
                            load(currentMessage.getImage()).into(itemSentMessageHolder.imgAttachment);
                }
                if (hasPlayUrl(currentMessage.getText())) {
                    itemSentMessageHolder.ivPlayIcon.setVisibility(View.VISIBLE);
                } else {
                    itemSentMessageHolder.ivPlayIcon.setVisibility(View.GONE);
                }
            }

            // Delivery marks: state 0 hides the icon, 1 shows a single tick and 2 shows a double
            // tick.
            switch (currentMessage.getMessageState()) {
                case 0:
                    itemSentMessageHolder.ivMessageState.setVisibility(View.GONE);
                    break;

                case 1:
                    itemSentMessageHolder.ivMessageState.setImageResource(R.drawable.ic_single_tick);
                    itemSentMessageHolder.ivMessageState.setVisibility(View.VISIBLE);

                    break;

                case 2:
                    itemSentMessageHolder.ivMessageState.setImageResource(R.drawable.ic_double_tick);
                    itemSentMessageHolder.ivMessageState.setVisibility(View.VISIBLE);
                    break;
            }

            // Same link handling as received bubbles: play links start the track and open its
            // details, and other links open externally.
            itemSentMessageHolder.container.setOnClickListener(view -> {
                String url = MyMethod.getUrlFromText(currentMessage.getText());
                if (!url.isEmpty()) {
                    Uri webPage = Uri.parse(url);
                    Logger.d("ContextLink", webPage);
                    Pattern pattern = Pattern.compile("https://www.tunes.example/play/.*");
                    Matcher matcher = pattern.matcher(url);

                    if (matcher.matches()) {
                        PlaybackHelper.fetchAndPlayBySongIds(webPage.getLastPathSegment(), "track", webPage.getLastPathSegment(), true);
                        Bundle bundle = new Bundle();
                        bundle.putString("id", webPage.getLastPathSegment());
                        IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                        mContext.startActivity(intent);
                    }
                }
            });

        }

    }

    @Override
    public int getItemViewType(int position) {
        // The typing check is case-insensitive and runs first, so a typing row is never treated as
        // a user message; the user check is an exact equals against the stored guid.
        if (mConversation.get(position).getIdSender().equalsIgnoreCase(Message.TYPING_ID))
            return VIEW_TYPE_TYPING;
        return (mConversation.get(position).getIdSender().equals(PreferenceManager.getRalrorixGuid())) ? VIEW_TYPE_USER_MESSAGE : VIEW_TYPE_FRIEND_MESSAGE;
    }

    @Override
    public int getItemCount() {
        return mConversation.size();
    }

    /**
     * Holds the views of a received bubble, looked up once per inflated layout so binding avoids
     * repeated findViewById calls.
     */
    class ItemReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView txtContent, txtSenderName;
        ImageView imgAttachment, ivPlayIcon;
        TextView tvChatTime;
        View container;


        ItemReceivedMessageHolder(View itemView) {
            super(itemView);

            txtContent = itemView.findViewById(R.id.tv_friend_message);
            txtSenderName = itemView.findViewById(R.id.tv_sender_name);
            imgAttachment = itemView.findViewById(R.id.iv_friend_attachment);
            ivPlayIcon = itemView.findViewById(R.id.iv_play_icon);
            tvChatTime = itemView.findViewById(R.id.tv_msg_timestamp);
            container = itemView.findViewById(R.id.container_received_msg);
        }
    }

    /**
     * Holds the views of a sent bubble; unlike the received holder it has a delivery-state icon
     * and no sender name.
     */
    class ItemSentMessageHolder extends RecyclerView.ViewHolder {
        TextView txtContent;
        ImageView imgAttachment, ivPlayIcon, ivMessageState;
        TextView tvChatTime;
        View container;

        ItemSentMessageHolder(View itemView) {
            super(itemView);

            txtContent = itemView.findViewById(R.id.tv_user_message);
            imgAttachment = itemView.findViewById(R.id.iv_user_attachment);
            ivPlayIcon = itemView.findViewById(R.id.iv_play_icon);
            ivMessageState = itemView.findViewById(R.id.iv_message_state);
            tvChatTime = itemView.findViewById(R.id.tv_msg_timestamp);
            container = itemView.findViewById(R.id.container_sent_msg);

        }
    }

    // True when the first URL in the text points to a playable track page.
    private boolean hasPlayUrl(String text) {

        // This uses the same extraction and pattern as the click handlers, so the icon appears
        // exactly when a tap would start playback.
        String url = MyMethod.getUrlFromText(text);

        Pattern pattern = Pattern.compile("https://www.tunes.example/play/.*");


        // An empty string means the text has no URL, so the method returns false without matching.
        if (!url.isEmpty()) {
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                Logger.d("hasPlayUrl", url);
                return true;
            }
        }
        return false;
    }

}
