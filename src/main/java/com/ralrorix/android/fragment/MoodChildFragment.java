/*
 * Shows the songs for a mood and year selection as a checkable list inside
 * ManageMyPlaylistActivity, fetched page by page from the mood-tracks API, and lets the user
 * search for songs or save the checked ones into a new playlist. onCreate reads the mood and year
 * arguments, onCreateView inflates and wires the view, and onViewCreated requests page 1 while a
 * skeleton placeholder covers the list. Later pages arrive through MoodLoadMoreListener and
 * MoodLoadMoreTask, which advance pageCurrentCount and call loadMoodTracks(true), so parseMoodData
 * appends instead of replacing. Checked songs live in the activity's selectedSongs, which the
 * adapter and the save button both read.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class MoodChildFragment extends Fragment {
	/**
	 * Created in onCreate and used by MoodLoadMoreListener to delay page loads; onDetach clears it
	 * together with any pending posts.
	 */
	Handler handler;
	private InputMethodManager mInputMethodManager;
	ManageMyPlaylistActivity mContext;
	SongRowEditableAdapter mSongRowAdapter;
	int size = 20;
	private String addSongId;
	private String resultYears;
	private String moodsResultValue;
	/**
	 * Copied from the search box by initialOperations just before a search request is built.
	 */
	private String queryString = "";
	private String searchText;
	private EditText mEtSearchBox;
	private TextView btnSave;
	private TextView songsFound;
	private View view;
	private CardView saveLay;
	private TextView selectedCntSave;
	/**
	 * Replaced by a new list on a first-page load or a search result, and appended to on a
	 * load-more.
	 */
	private ArrayList<Song> moodsTracklist = new ArrayList<>();

	// Load more variables
	int pageTotalCount = 1;
	/**
	 * The 1-based page sent as "p". Loading more stops once it reaches pageTotalCount, which comes
	 * from the response's "totalpages".
	 */
	int pageCurrentCount = 1;
	/**
	 * Page size sent as "c" with each mood-tracks request.
	 */
	private int segmentCount = 20;
	private SkeletonScreen skeletonScreen;
	/**
	 * Built at field initialisation and handed to the adapter in initWidgets.
	 */
	OnLoadMoreListener mLoadMoreListener = new MoodLoadMoreListener(MoodChildFragment.this);

	public MoodChildFragment() {
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a ManageMyPlaylistActivity, otherwise this cast throws
		// ClassCastException; its selectedSongs and fragment manager are used later.
		this.mContext = (ManageMyPlaylistActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (handler != null) {
			// Dropping pending posts stops a delayed load-more from starting a request after the
			// fragment has left its activity.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-argument Handler binds to the looper of the calling thread, which for onCreate is
		// the main thread.
		handler = new Handler();
		if (getArguments() != null) {
			// These strings are sent unchanged as the "m" and "year" parameters and later joined
			// into the playlist's mood value.
			moodsResultValue = getArguments().getString("MoodResultValues");
			resultYears = getArguments().getString("MoodResultYears");
			getArguments().getString("PlatylistID");
		}
		mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The view is inflated only once and kept, so when the fragment comes back from the back
		// stack the widgets and adapter are reused rather than rebuilt.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_mood_child, container, false);
			initWidgets();
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every view creation restarts from page 1 and replaces the list, because isLoadMore is
		// false.
		pageCurrentCount = 1;
		loadMoodTracks(false);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Requests the page in pageCurrentCount; isLoadMore is passed through to parseMoodData, where
	 * it chooses between appending and replacing.
	 */
	final void loadMoodTracks(boolean isLoadMore) {

		VolleyRequest<String> request = new VolleyRequest<>(
				Request.Method.GET, ApiHelper.getMoodTracks(), String.class,
				false);
		request.putParam("l", PreferenceManager.getPreferredLanguageCode());
		request.putParam("m", moodsResultValue);
		request.putParam("year", resultYears);
		request.putParam("v", "1");
		request.putParam("c", segmentCount + "");
		request.putParam("p", pageCurrentCount + "");
		request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
		request.listener(s -> {
			parseMoodData(isLoadMore, s);
		});
		request.errorListener(error -> {
			VolleyErrorHandler.handle(mContext, request, error, true);
		});

		RequestManager.getInstance().addToRequestQueue(request, "API_MOOD_TRACKS");
	}

	/**
	 * Reads the total page count and the "player_songs" array, then updates the adapter and the
	 * song count label.
	 */
	private void parseMoodData(boolean isLoadMore, String output) {

		try {
			JSONObject root = new JSONObject(output);
			// Defaults to 1 when the key is absent, which stops any further load-more requests.
			pageTotalCount = root.optInt("totalpages", 1);
			// Taken before appending so the inserted range is known: with 20 songs already listed
			// and 20 new ones, positions 20 to 39 are notified (start 20, count 20).
			int previousSize = moodsTracklist.size();
			if (isLoadMore) {
				ArrayList<Song> loadMoodTracklist = new GsonBuilder().create().fromJson(String.valueOf(root.getJSONArray("player_songs")),
						new TypeToken<ArrayList<Song>>() {
						}.getType());
				moodsTracklist.addAll(loadMoodTracklist);
				Logger.d("MoodChildFragment", "getPlaylistDetails lazy load  pageCurrentCount " + pageCurrentCount);
				Logger.d("MoodChildFragment", "getPlaylistDetails lazy load  PlaylistsArrayList size " + moodsTracklist.size());
			} else {
				// A first-page load builds a new list and removes the skeleton; a load-more leaves
				// the skeleton alone because it is already hidden.
				moodsTracklist = new GsonBuilder().create().fromJson(String.valueOf(root.getJSONArray("player_songs")),
						new TypeToken<ArrayList<Song>>() {
						}.getType());
				skeletonScreen.hide();
			}

			if (isLoadMore) {
				mSongRowAdapter.notifyItemRangeInserted(previousSize, moodsTracklist.size() - previousSize);
			} else {
				// The list reference changed on this path, so the adapter is given the new list
				// instead of just being notified.
				mSongRowAdapter.setData(moodsTracklist);
			}

			// The label is shown only when songs exist; an empty result leaves it as it was.
			if (moodsTracklist.size() != 0) {
				songsFound.setVisibility(View.VISIBLE);
				songsFound.setText(getString(R.string.songs_found, moodsTracklist.size()));
			}

			mSongRowAdapter.setLoaded();
		} catch (Exception e) {
			// Any parse failure, including a missing "player_songs" array, is logged before the
			// list, the adapter or the skeleton are touched, so all of them stay as they were.
			Logger.writeExceptionFile(e);
		}
	}


	private void initWidgets() {
		songsFound = view.findViewById(R.id.songs_found_txt);
		mEtSearchBox = view.findViewById(R.id.et_search_box);
		btnSave = view.findViewById(R.id.save_txt);
		selectedCntSave = view.findViewById(R.id.selected_cnt_save);
		saveLay = view.findViewById(R.id.save_lay);
		RecyclerView saveToPlaylistChild = view.findViewById(R.id.save_playlist_child_list);
		saveToPlaylistChild.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
		// The adapter starts with the same list instance held in moodsTracklist, and it shares the
		// activity's selectedSongs so that checks persist.
		mSongRowAdapter = new SongRowEditableAdapter(mContext, moodsTracklist, saveToPlaylistChild);
		mSongRowAdapter.setRecyclerView(saveToPlaylistChild);
		mSongRowAdapter.setOnLoadMoreListener(mLoadMoreListener);
		mSongRowAdapter.setShowAlbumArt(true);
		mSongRowAdapter.setShowCheckBox(true);
		mSongRowAdapter.setSelectedSongs(mContext.selectedSongs);
		saveToPlaylistChild.setAdapter(mSongRowAdapter);

		// Covers the list with 10 shimmer rows until parseMoodData hides them after the first
		// page.
		skeletonScreen = Skeleton.bind(saveToPlaylistChild)
				.adapter(mSongRowAdapter)
				.shimmer(true)
				.angle(10)
				.frozen(false)
				.duration(300)
				.count(10)
				.load(R.layout.layout_shimmer_song_items)
				.show();

		mEtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
			searchText = mEtSearchBox.getText().toString();
			// Returning true below consumes every editor action, but only the search action with
			// non-blank text sends a request.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (!TextUtils.isEmpty(searchText.trim())) {
					if (mInputMethodManager != null)
						mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					if (searchText.length() != 0) {
						initialOperations();
						String encodedString;
						try {
							// Spaces become %20 rather than '+', so "rock ballads" is sent as
							// "rock%20ballads".
							encodedString = URLEncoder.encode(queryString, "UTF-8");
							String encodedSearchString = encodedString.replace("+", "%20");
							VolleyRequest<SearchGSON> searchRequest = new VolleyRequest<>(
									ApiHelper.getSearchInstant(), SearchGSON.class,
									true);
							searchRequest.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
							searchRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
							searchRequest.putParam("fser", "1");
							searchRequest.putParam("fsize", "0");
							searchRequest.putParam("usize", "50");
							searchRequest.putParam("srchtxt", encodedSearchString);
							searchRequest.listener(searchGSON -> parseSearchData(searchGSON));
							searchRequest.errorListener(error -> {
								VolleyErrorHandler.handle(mContext, searchRequest, error, true);
							});
							RequestManager.getInstance().addToRequestQueue(searchRequest, "API_MOOD_TRACKS_SEARCH");
							mInputMethodManager.hideSoftInputFromWindow(mEtSearchBox.getWindowToken(), 0);

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return true;
		});
		btnSave.setOnClickListener(v -> {
			// Keys of selectedSongs are used as the song ids.
			int selectedCount = mContext.selectedSongs.size();
			// Only 1 to 100 selected songs reach addToPlaylist.
			if (selectedCount == 0) {
				ToastHelper.showShort(mContext, "Select atleast one track to save");
			} else if (selectedCount > 100) {
				ToastHelper.showShort(mContext, "Each playlist is limited to a maximum of 100 songs.");
			} else {
				// Joins the selected ids with commas in keyAt order, so keys 12, 40 and 7 give
				// "12,40,7".
				StringBuilder songIds = new StringBuilder();
				for (int i = 0; i < selectedCount; i++) {
					int id = mContext.selectedSongs.keyAt(i);
					if (i != 0)
						songIds.append(",");
					songIds.append(id);
				}
				addSongId = songIds.toString();
				addToPlaylist();
			}
		});
	}

	/**
	 * Shows the songs from the search response
	 */
	private void parseSearchData(SearchGSON output) {
		// A null response is ignored, leaving the current list and screen unchanged.
		if (output != null) {
			moodsTracklist = output.getSongs();
			elementsSearch();
		}
	}

	private void elementsSearch() {

		// Hands the search results to SmartPlaylistSearchFragment under the "Songs" key, shown in
		// the search container.
		Fragment fragment = new SmartPlaylistSearchFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("Songs", moodsTracklist);
		fragment.setArguments(bundle);

		FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.search_playlist_container, fragment, fragment.getClass().getSimpleName());

		// Back navigation returns from the search results to this list. The search response can
		// arrive after the screen saved its state, so the transaction allows state loss.
		ft.addToBackStack(fragment.getClass().getSimpleName());
		ft.commitAllowingStateLoss();
	}

	private void addToPlaylist() {
		// When the user is not logged in, nothing happens.
		if (PreferenceManager.isUserLoggedIn()) {
			String moodsCombinedValue = "";
			// Both non-empty values are joined with a comma, so "happy" and "2010" give
			// "happy,2010"; when one is set it is used alone, and when both are empty the value
			// stays "".
			if (!moodsResultValue.equals("") && !(resultYears.equalsIgnoreCase("")))
				moodsCombinedValue = moodsResultValue + "," + resultYears;
			else if (!resultYears.equals("")) {
				moodsCombinedValue = resultYears;
			} else if (!moodsResultValue.equals("")) {
				moodsCombinedValue = moodsResultValue;
			}
			Helper.showCreatePlaylist(mContext, addSongId, "moods", moodsCombinedValue);
		}

	}

	private void initialOperations() {
		queryString = mEtSearchBox.getText().toString();
	}
}
