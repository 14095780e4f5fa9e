/*
 * Shows one inbox tab of notifications stored in the local database, with an ad placeholder before
 * every six messages. The view first loads from the database; pulling to refresh asks the server
 * for the tab's section, stores each message tagged with the tab id, and reloads from the database
 * so the list always comes from stored rows. Responses closer than MIN_DELAY_MS to the one before
 * are dropped. Each resume marks every held message as viewed and writes that state back on a pool
 * thread.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.InboxAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.InboxMessage;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class InboxFragment extends Fragment {
    private Context mContext;
    private View rootView;
    RecyclerView mRecyclerView;
    private ImageView inboxEmptyImg;
    private TextView inboxEmptyMsg;
    private Button btnInviteFriends;
    private ArrayList<InboxMessage> mInboxMessageList = new ArrayList<>();
    /**
     * Wall-clock time of the last response handled or dropped by the refresh listener; 0 until the
     * first one.
     */
    private long mLastResponseTime;
    private static final long MIN_DELAY_MS = 5000;
    private int rowLayoutType;
    private String sectionTitle;
    /**
     * Tab id from the selected_position argument; 1 picks the beamernotifylist section and row
     * layout 1, any other value targetnotifylist and layout 2, and it is the notification type
     * used to store and read messages.
     */
    private int tabId=1;

    public InboxFragment() {

    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when selected_position is missing, so arguments without it
            // select the second section rather than keeping the default 1.
            tabId = getArguments().getInt("selected_position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_inbox_rv, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects();
        // The interstitial helper is asked once per view creation, before the list is loaded.
        InterstitialAdHelper.showAdIfNecessary();
        // The stored list is loaded here, before onResume, so the first resume marks these entries
        // as viewed.
        getInboxMessageListFromDB();
    }

    @Override
    public void onResume() {
        super.onResume();
        markAllViewed();
    }

    private void markAllViewed() {
        // The pool thread works on a copy of the held entries, without the ad placeholders, so a
        // reload of the list on the main thread cannot change what it walks.
        final ArrayList<InboxMessage> messages = new ArrayList<>();
        for (InboxMessage message : mInboxMessageList) {
            // Placeholders are marked too, since the flag is set on every held entry, but only
            // real messages are sent to the database.
            message.setMsgIsViewed(true);
            if (!"AD_LARGE_DYNAMIC".equalsIgnoreCase(message.getType()))
                messages.add(message);
        }
        // The database writes run on the pool executor so the main thread does not wait on them;
        // the helper is opened and closed within the task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                InboxDbHelper dbHelper = new InboxDbHelper();
                dbHelper.open();
                for (InboxMessage message : messages) {
                    dbHelper.updateInboxOpenState(message);
                }
                dbHelper.close();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initObjects() {

        if (tabId==1){
            rowLayoutType = 1;
            sectionTitle = "beamernotifylist";
        }else {
            rowLayoutType = 2;
            sectionTitle = "targetnotifylist";
        }
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_inbox);
        inboxEmptyImg = rootView.findViewById(R.id.lottie_inbox_empty_img);
        inboxEmptyMsg = rootView.findViewById(R.id.lottie_inbox_empty_msg);
        btnInviteFriends = rootView.findViewById(R.id.btn_invite_friends);

        // The share dialog uses the app invite link both as link and inside the message text; 123
        // is passed as the dialog's id.
        btnInviteFriends.setOnClickListener(v -> {
            EventHelper.eventShareClicked("Invite Friends");
            ShareHelper.showShareDialog(mContext, ShareHelper.getAppInviteLink(mContext), getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)), "", "App", 123);
        });

        final SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe);
        swipe.setColorSchemeResources(R.color.colorAccent);

        swipe.setOnRefreshListener(() -> {
            Logger.d("SwipeRefreshLayout", "OnRefresh");
            // The spinner is stopped after one second regardless of the request, and the list
            // updates later when the response or error arrives.
            new Handler().postDelayed(() -> swipe.setRefreshing(false), 1000);
            getInboxMessagesFromAPI();
        });
    }

    private void getInboxMessagesFromAPI() {
        // With no network the list is simply reloaded from the database.
        if (MyMethod.isNetworkAvailable()) {
            // A GET request with the selected language codes, the user's id and the time-zone
            // offset as parameters.
            VolleyRequest<JSONObject> inboxMessagesRequest = new VolleyRequest<JSONObject>(Request.Method.GET, ApiHelper.getInboxMessages(), JSONObject.class, true);
            inboxMessagesRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            inboxMessagesRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            inboxMessagesRequest.putParam("tz", TimeStampUtils.getTimeZoneOffset());
            inboxMessagesRequest.listener(response -> {
                // The timestamp updates even when a response is ignored. With responses at 10000,
                // 13000 and 16000 ms, the last two are dropped because each is under 5000 ms after
                // the one before. The first response always passes, since mLastResponseTime starts
                // at 0. A dropped response does not reload the list.
                long previousResponseTime = mLastResponseTime;
                mLastResponseTime = System.currentTimeMillis();
                if (mLastResponseTime - previousResponseTime < MIN_DELAY_MS) {
                    Logger.d("Too fast: ignored", "API_ALBUMS_BY_TAG request");
                } else {
                    try {
                        if (response != null) {
                            try {
                                // optString returns an empty string for a missing section, which
                                // Gson parses to null; iterating that throws, the catch logs it,
                                // and the finally below still reloads from the database.
                                ArrayList<InboxMessage> mInbox = new GsonBuilder().create().fromJson(response.optString(sectionTitle), new TypeToken<ArrayList<InboxMessage>>() {
                                }.getType());
                                InboxDbHelper inboxDbHelper = new InboxDbHelper();
                                inboxDbHelper.open();
                                try {
                                    for (InboxMessage message : mInbox) {
                                        // Each message is tagged with this tab's id so that
                                        // getNotificationByType(tabId) reads it back into the same
                                        // tab.
                                        message.setNotificationType(tabId);
                                        inboxDbHelper.insertNotification(message);
                                    }
                                } finally {
                                    // The database is closed even when an insert throws.
                                    inboxDbHelper.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        // The list is rebuilt from the database whether parsing and storing
                        // succeeded or not, so the screen shows whatever was stored.
                        getInboxMessageListFromDB();
                    }
                }

            });
            inboxMessagesRequest.errorListener(error -> {
                // On error the stored messages are still shown before the error handler runs.
                getInboxMessageListFromDB();
                VolleyErrorHandler.handle(mContext, inboxMessagesRequest, error, true);
            });
            RequestManager.getInstance().addToRequestQueue(inboxMessagesRequest, "API_INBOX_MESSAGES_REFRESH");
        } else {
            getInboxMessageListFromDB();
        }
    }

    private void getInboxMessageListFromDB() {
        // Runs on the caller's thread; called from onViewCreated and from the refresh callbacks.
        InboxDbHelper inboxDbHelper = new InboxDbHelper();
        inboxDbHelper.open();
        // The held list is refilled in place, so the copy made in markAllViewed is not affected.
        mInboxMessageList.clear();
        mInboxMessageList.addAll(inboxDbHelper.getNotificationByType(tabId));

        // Insert an ad placeholder every seventh position
        for (int i = 0; i < mInboxMessageList.size(); i++) {
            // Because each insert shifts the list and the loop bound grows, placeholders land at
            // indices 0, 7, 14 and so on. With 7 stored messages the result is ad, six messages,
            // ad, the seventh; an empty list gets none.
            if (i % 7 == 0) {
                InboxMessage adPlaceholder = new InboxMessage();
                adPlaceholder.setType("AD_LARGE_DYNAMIC");
                mInboxMessageList.add(i, adPlaceholder);
            }
        }
        // A new layout manager and adapter are set on every load instead of updating the old
        // adapter.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        InboxAdapter mInboxAdapter = new InboxAdapter(mContext, mInboxMessageList, mRecyclerView, rowLayoutType);
        mRecyclerView.setAdapter(mInboxAdapter);
        inboxDbHelper.close();
        // Any stored message also brings a placeholder, so the size is above zero exactly when the
        // database returned rows.
        if (mInboxMessageList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            inboxEmptyImg.setVisibility(View.GONE);
            inboxEmptyMsg.setVisibility(View.GONE);
            btnInviteFriends.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            inboxEmptyImg.setVisibility(View.VISIBLE);
            inboxEmptyMsg.setVisibility(View.VISIBLE);
            // The invite button is shown only on an empty tab 2; on other tabs its visibility is
            // left unchanged.
            if (tabId == 2) {
                btnInviteFriends.setVisibility(View.VISIBLE);
            }
        }

    }
}
