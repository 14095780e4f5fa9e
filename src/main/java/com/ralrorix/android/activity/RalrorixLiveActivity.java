/*
 * Shows a horizontal list of live radio entries and can start live radio for a language taken from
 * an incoming link. onCreate sets up the toolbar and empty view, then processDeepLink resolves the
 * link, and only after that does getLiveRadioList fetch the list, whose reply rebuilds the
 * adapter. The context is wrapped with the user's display language before onCreate runs. Choosing
 * an entry closes the screen.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.PlayerBrowserAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.widget.RecyclerView.RecyclerViewEmptySupport;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class RalrorixLiveActivity extends BaseActivity {

    private RecyclerViewEmptySupport mRecyclerView;
    private ImageView ivEmptyLogo ;
    private TextView tvEmptyMessage ;
    /**
     * Language used when no link supplies one; replaced by the first path segment of a matching
     * link.
     */
    private String defaultLanguageToLoad = "Tamil";
    private PlayerBrowserAdapter mAdapter ;
    private ArrayList<Object> mDataList = new ArrayList<>() ;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the display language code so resources resolve in that
        // language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        prepareObjects();
        processDeepLink();
        EventHelper.eventContentHomeViewed( "RalrorixLive" );
    }

    @Override
    protected int getContentViewId() { return R.layout.activity_ralrorix_live; }

    @Override
    protected int getNavigationMenuItemId() { return 0;}

    void initObjects(){
        mRecyclerView = findViewById(R.id.recycle_view_player_queue);
        ivEmptyLogo = findViewById(R.id.empty_logo);
        tvEmptyMessage = findViewById( R.id.empty_message) ;
    }

    void prepareObjects(){
        mRecyclerView.setEmptyView(findViewById(R.id.empty_layout));
        setToolbarWithTitle( getString(R.string.raga_live) , R.drawable.ic_close_small);
        // The close icon in the toolbar acts as the back action.
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed() );
    }

    private void processDeepLink(){
        FirebaseAnalytics.getInstance( App.getInstance() );
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri deepLink = null;
                    // A resolved dynamic link takes precedence; otherwise the intent's own data
                    // URI is used, and that may also be null.
                    if ( task.isSuccessful() && task.getResult()!=null )
                        deepLink = task.getResult().getLink();
                    else if( getIntent().getData() != null )
                        deepLink = getIntent().getData();
                    // Only a link whose host matches, ignoring case, and that has at least one
                    // path segment sets the language, e.g. segments Hindi and x give Hindi. The
                    // list is fetched whether or not a link applied.
                    if( deepLink != null && deepLink.getHost().equalsIgnoreCase("www.radio-live.example")
                            && !deepLink.getPathSegments().isEmpty() ){
                        Logger.d( "RalrorixLive deepLink", deepLink) ;
                        defaultLanguageToLoad = deepLink.getPathSegments().get( 0 );
                        PlaybackHelper.setLiveLanguageCode( defaultLanguageToLoad  );
                        PlaybackHelper.openLiveRadio( mContext );
                    }
                    getLiveRadioList();
                }) ;
    }

    private void getLiveRadioList(){
        // The empty view shows a loading message until the reply arrives.
        ivEmptyLogo.setImageResource(R.drawable.ic_languages);
        tvEmptyMessage.setText(R.string.loading_data);
        VolleyRequest<JSONArray> request = new VolleyRequest(ApiHelper.getLiveRadiosList(),
                JSONArray.class,true );
        request.putParam("tz", TimeStampUtils.getTimeZoneOffset());
        request.putParam("time", TimeStampUtils.getCurrentTime());
        request.putParam("userip", PreferenceManager.getPublicIPAddress() );
        request.putParam("country", PreferenceManager.getUserCountryCode() );
        request.listener( (dataResponse) -> {
            try {
                // A null reply leaves mDataList as it was; otherwise entries parsed with
                // Song.LiveDeserializer replace the old contents.
                if( dataResponse != null ){
                    Type type = new TypeToken<ArrayList<Song>>(){}.getType();
                    mDataList.clear();
                    mDataList.addAll( new GsonBuilder().registerTypeAdapter(type,
                            new Song.LiveDeserializer()).create().fromJson(dataResponse.toString(),type ));
                }
                // A new adapter is built on each reply, and the layout manager is set to
                // horizontal along with it.
                mAdapter = new PlayerBrowserAdapter(this, mDataList, v -> {
                    onPlayerItemSelected( v );
                });
                mAdapter.setLiveData(true);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
                mRecyclerView.setAdapter(mAdapter);
            }catch ( Exception e ){
                // A parse failure is written to the exception file, and the empty view shows no
                // data.
                Logger.writeExceptionFile( e );
                tvEmptyMessage.setText( R.string.no_data);
            }
            hideLoadingDialog();
            tvEmptyMessage.setText( R.string.no_data);
        });
        // A failed request also ends the loading state, and the error is reported as by default.
        request.errorListener( error -> {
            hideLoadingDialog();
            tvEmptyMessage.setText( R.string.no_data);
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // Shown before queuing; the response and error listeners hide it.
        showLoadingDialog( true );
        RequestManager.getInstance().addToRequestQueue(request, "API_LIVE_RADIO_HOME");
    }

    private void onPlayerItemSelected( View view ){
        // Selecting any entry only closes the screen; the clicked view is not used.
        finish();
    }

}
