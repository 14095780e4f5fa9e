/*
 * Shows a list of friend profiles drawn from one of three sources: a server friends list for a
 * given or signed-in user, a server suggested-user list, or the user's Facebook friends after a
 * Facebook login. Arguments read in onCreate choose the mode, and initObjects (run from
 * onViewCreated) either hides the invite buttons and loads the friends list, or shows them, sets
 * up Facebook login and optionally loads suggestions. Each loader refills the shared
 * addFriendsList and binds a fresh AddFriendsAdapter to the RecyclerView. The Facebook path relies
 * on onActivityResult passing login results to callbackManager so that the login callback can
 * fetch the friends edge.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriendsFragment extends Fragment implements View.OnClickListener {
    Context mContext;
    RecyclerView mRecyclerView;
    /**
     * Shared by every loader and by mFriendsListener. Each loader clears and refills this same
     * list object and hands it to a new adapter, and click positions index into it.
     */
    ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private View rootView;
    private ConstraintLayout btnFacebook, btnWhatsApp, btnInviteFriends;
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    private String accessTokenFb;
    LoginButton loginButton;
    private AddFriendsAdapter addFriendsAdapter;
    View separator;
    TextView tvSuggested;
    /**
     * Set from the SEEALL, OPEN_DEFAULT_FACEBOOK and FREINDSHOME arguments in onCreate.
     * isSuggested is also cleared when the Facebook button reuses a still-valid token.
     */
    private boolean isShowSeeAll = false, isSuggested = false, openFbDefault = false;
    /**
     * friendsRalrorixId comes from the FRIEND_ID argument. ralrorixId is the user id that
     * getFriendsDetails sends, and it is chosen in initObjects.
     */
    private String friendsRalrorixId = "", ralrorixId = "";

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for requests, adapters and intents. onClick casts it to BaseActivity for the invite
        // button, so that button only works when the host activity is a BaseActivity.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isShowSeeAll = getArguments().getBoolean("SEEALL", false);
            openFbDefault = getArguments().getBoolean("OPEN_DEFAULT_FACEBOOK", false);
            isSuggested = getArguments().getBoolean("FREINDSHOME", false);
            // May be null when the argument is absent, replacing the "" default. The
            // TextUtils.isEmpty check in initObjects copes with both.
            friendsRalrorixId = getArguments().getString("FRIEND_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once per fragment instance and then reused, so a later onCreateView
        // returns the same view. initObjects then runs again on it, which re-registers the
        // listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_friends, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects();
    }

    /**
     * Binds the views and attaches this fragment as the click handler for the three buttons. It
     * then picks the mode: SEEALL loads a friends list with the buttons hidden, while any other
     * mode shows the buttons, prepares Facebook login and, if FREINDSHOME was set, loads
     * suggestions.
     */
    private void initObjects() {
        btnFacebook = rootView.findViewById(R.id.btn_facebook);
        btnWhatsApp = rootView.findViewById(R.id.btn_whatsapp);
        btnInviteFriends = rootView.findViewById(R.id.btn_invite_friends);
        tvSuggested = rootView.findViewById(R.id.tv_suggesed_txt);
        separator = rootView.findViewById(R.id.separator);

        mRecyclerView = rootView.findViewById(R.id.add_friends_recyclerView);

        btnWhatsApp.setOnClickListener(this);
        btnInviteFriends.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);

        // This click runs before fbInitialize below, so in this pass callbackManager is
        // still null.
        if (openFbDefault) {
            btnFacebook.performClick();
        }

        if (isShowSeeAll) {
            btnFacebook.setVisibility(View.GONE);
            btnWhatsApp.setVisibility(View.GONE);
            btnInviteFriends.setVisibility(View.GONE);
            tvSuggested.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            // For example, FRIEND_ID "abc" loads that user's friends. A missing or empty FRIEND_ID
            // falls back to the signed-in user's GUID from preferences.
            if (!TextUtils.isEmpty(friendsRalrorixId)){
                ralrorixId = friendsRalrorixId;
            } else {
                ralrorixId = PreferenceManager.getRalrorixGuid();
            }
            getFriendsDetails();
        } else {
            btnFacebook.setVisibility(View.VISIBLE);
            btnWhatsApp.setVisibility(View.VISIBLE);
            btnInviteFriends.setVisibility(View.VISIBLE);
            tvSuggested.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            fbInitialize();
            if (isSuggested){
                getSuggestedList();
            }
        }
    }



    private void getSuggestedList() {
        // Asks the server for suggested users for the signed-in user and the selected language
        // codes. The "friends" array of the reply is parsed with Gson into FriendProfile objects.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getSuggestedUser(), JSONObject.class, true);
        request.putParam("userid", PreferenceManager.getRalrorixGuid());
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.listener(response -> {
            if (response != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<FriendProfile> friendProfileArrayList = gson.fromJson(String.valueOf(response.getJSONArray("friends")), new TypeToken<ArrayList<FriendProfile>>() {
                    }.getType());
                    // The clear only runs after parsing succeeds. If "friends" is missing or
                    // malformed, the exception is caught, the earlier entries stay in place, and
                    // the adapter below is still rebuilt from them.
                    addFriendsList.clear();
                    addFriendsList.addAll(friendProfileArrayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A new adapter is built on every reply rather than the old one being updated, and
                // it shares addFriendsList with this fragment.
                addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, AddFriendsFragment.class.getSimpleName(), 1, mFriendsListener, false, mRecyclerView,false);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                mRecyclerView.setAdapter(addFriendsAdapter);
                addFriendsAdapter.notifyDataSetChanged();

            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        // The tag names this request in the shared queue held by RequestManager.
        RequestManager.getInstance().addToRequestQueue(request, "API_SUGGESTED_LIST");
    }


    private void getFriendsDetails() {
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
        // Sends the id chosen in initObjects, the fixed users value "friends" and a count of "10",
        // all as string parameters.
        request.putParam("userid", ralrorixId);
        request.putParam("users", "friends");
        request.putParam("count", "10");

        request.listener(response -> {
            if (response != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<FriendProfile> friendProfileArrayList = gson.fromJson(String.valueOf(response.getJSONArray("friends")), new TypeToken<ArrayList<FriendProfile>>() {
                    }.getType());
                    addFriendsList.clear();
                    addFriendsList.addAll(friendProfileArrayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same binding as the suggested list. setAdapter with a new adapter makes the list
                // bind its items from the start, even without notifyDataSetChanged.
                addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, AddFriendsFragment.class.getSimpleName(), 1, mFriendsListener, false, mRecyclerView,false);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                mRecyclerView.setAdapter(addFriendsAdapter);

            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_USER_DETAILS");
    }

    /**
     * Opens the tapped profile when signed in, passing the FriendProfile at that position as a
     * Parcelable along with "from" set to "addfriends". Signed-out users are sent to the sign-in
     * screen instead.
     */
    FriendsListener mFriendsListener = (view, position) -> {
        if (PreferenceManager.isUserLoggedIn()) {
            Bundle data = new Bundle();
            data.putParcelable("FRIENDS", addFriendsList.get(position));
            data.putString("from", "addfriends");
            Intent intent = new Intent(mContext, FriendsProfileActivity.class);
            intent.putExtras(data);
            startActivity(intent);
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    };


    private void fbInitialize() {
        // The LoginButton is created only to register the callback and is not attached to any
        // layout here. Logins are started from onClick through LoginManager, and their results
        // reach this callback through callbackManager in onActivityResult.
        loginButton = new LoginButton(mContext);
        callbackManager = CallbackManager.Factory.create();
        // These match the permissions requested in onClick. user_friends is what lets the Graph
        // request in getFacebookDetails return the friends edge.
        loginButton.setReadPermissions("email", "public_profile", "user_friends");
        loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is stored so that onClick can skip a new login while it is
                        // unexpired. Setting it as the current token makes it the SDK-wide token
                        // as well.
                        accessTokenFb = loginResult.getAccessToken().getToken();
                        accessToken = loginResult.getAccessToken();
                        AccessToken.setCurrentAccessToken(accessToken);
                        getFacebookDetails();
                    }

                    @Override
                    public void onCancel() {
                        Logger.d("Facebook Login", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logger.d("Facebook Login onError", exception.getMessage());
                    }
                });
    }

    private void getFacebookDetails() {
        // Sends a Graph "me" request for friends{name,picture.type(large)}. The callback reads
        // friends.data, builds one FriendProfile per entry, and then swaps the screen over to that
        // list.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            Logger.t("Facebook Login response", object);
            if (object != null) {
                try {
                    if (object.has("friends")) {
                        JSONArray friendsRecord = object.getJSONObject("friends").getJSONArray("data");
                        String fbProfileImage = "";
                        String name = "", id = "";
                        StringBuilder stringBuilder = new StringBuilder();
                        // Cleared before the loop, so any server-list entries are replaced by the
                        // Facebook friends.
                        addFriendsList.clear();

                        for (int i = 0; i < friendsRecord.length(); i++) {
                            JSONObject jsonObject = friendsRecord.getJSONObject(i);
                            FriendProfile addFriendsPojo = new FriendProfile();
                            if (jsonObject.has("name")) name = jsonObject.getString("name");
                            if (jsonObject.has("id")) {
                                id = jsonObject.getString("id");
                                // Builds a comma-separated id list. For ids 1, 2 and 3 the loop
                                // yields "1,2,3".
                                if (i != 0) stringBuilder.append(",");
                                stringBuilder.append(id);
                            }
                            // getJSONObject throws when an entry has no picture object. The outer
                            // catch then stops the loop, leaving the list partly filled and no
                            // adapter set.
                            JSONObject pictureJsonObject = jsonObject.getJSONObject("picture").getJSONObject("data");
                            if (pictureJsonObject.has("url"))
                                fbProfileImage = pictureJsonObject.getString("url");
                            addFriendsPojo.setName(name);
                            addFriendsPojo.setProfileImg(fbProfileImage);
                            addFriendsPojo.setId(id);
                            addFriendsList.add(addFriendsPojo);
                        }

                        // id holds the last id read. With an empty friends array the loop never
                        // runs, id stays "", and fbAutoFriend is not called.
                        if (!id.isEmpty()){
                            Helper.fbAutoFriend(stringBuilder);
                        }
                        // Once Facebook friends are shown, the invite buttons and suggestion
                        // header are hidden, just as in SEEALL mode.
                        btnFacebook.setVisibility(View.GONE);
                        btnWhatsApp.setVisibility(View.GONE);
                        btnInviteFriends.setVisibility(View.GONE);
                        tvSuggested.setVisibility(View.GONE);
                        separator.setVisibility(View.GONE);
                        // This path passes true as the sixth adapter argument, where the
                        // server-list paths pass false.
                        addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, AddFriendsFragment.class.getSimpleName(), 1, mFriendsListener, true, mRecyclerView,false);
                        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                        mRecyclerView.setAdapter(addFriendsAdapter);
                        addFriendsAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "friends{name,picture.type(large)}");

        request.setParameters(parameters);
        // Runs in the background, and the list is only updated in the callback above.
        request.executeAsync();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login started in onClick returns its result here. Forwarding it to callbackManager
        // is what fires the callback registered in fbInitialize. In SEEALL mode no callback
        // manager exists, so the result goes to super.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_whatsapp:
                // When the check passes, the invite link is shared as plain text. setPackage
                // restricts the send intent to that one app package rather than opening a chooser;
                // otherwise a short toast is shown.
                if (Helper.whatsAppInstalledOrNot(mContext)) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)));
                    i.setType("text/plain");
                    i.setPackage("com.whatsapp");
                    startActivity(i);
                } else {
                    ToastHelper.showShort(mContext, "Please Install WhatsApp Messenger");
                }
                break;
            case R.id.btn_invite_friends:
                ((BaseActivity) mContext).openAppInviteDialog();
                break;
            case R.id.btn_facebook:
                // A stored, unexpired token goes straight to the friends request with no new
                // login. Otherwise the login starts from this fragment, so its result returns to
                // this fragment's onActivityResult.
                if (accessToken != null && !accessToken.isExpired()) {
                    isSuggested = false;
                    getFacebookDetails();
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends"));
                }
                break;
        }
    }
}
