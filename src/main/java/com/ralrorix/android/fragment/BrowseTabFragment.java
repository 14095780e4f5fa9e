/*
 * Shows one tab of albums in a fast-scroll list and fetches them from the browse-albums API each
 * time the fragment resumes. onResume reads state on the host BrowseActivity (bundleYear,
 * bundleDecade, currentDecade) and the saved browse sort to choose a decade request or an A-Z
 * request. Both requests refill the shared mAlbumList and then call updateBrowseDataNew, which
 * re-sorts the list in place, refreshes the adapter and swaps the section-header decoration. The
 * host must be a BrowseActivity, which the code also casts to BaseActivity. Every request reads
 * mTab, which is only set from the "data" argument that newInstance stores.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.adapter.ItemRowAlbumDetailAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.RecyclerView.FastScrollRecyclerView;
import com.ralrorix.android.widget.RecyclerView.RecyclerSectionItemDecoration;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class BrowseTabFragment extends Fragment {

    private static final String TAG = BrowseTabFragment.class.getSimpleName();

    // Widgets & Objects
    private View rootView;
    /**
     * Public so other code can reach the list view; it stays null until bindWidgetsWithAnEvent
     * runs on the first onCreateView.
     */
    public FastScrollRecyclerView browseRecyclerView;

    private Context mContext;
    /**
     * The decoration currently attached to the list. It is kept so updateBrowseDataNew can remove
     * it before adding a new one, which stops headers from being drawn twice after a reload.
     */
    private RecyclerSectionItemDecoration sectionItemDecoration;

    // Adapter
    private ItemRowAlbumDetailAdapter mItemRowAlbumDetailAdapter;

    // Data
    private ArrayList<Album> mAlbumList = new ArrayList<>();

    // Variables
    private Tab mTab;

    public static BrowseTabFragment newInstance(Tab tab) {

        BrowseTabFragment fragment = new BrowseTabFragment();
        Bundle args = new Bundle();
        // The key "data" must match the one onCreate reads. Without these arguments mTab stays
        // null and the first request fails on mTab.getCastType().
        args.putParcelable("data", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTab = getArguments().getParcelable("data");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation, so bindWidgetsWithAnEvent and its
        // adapter setup run only once per fragment instance. It is inflated with a null parent, so
        // layout params from the container are not applied.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_browse_tab, null);
            bindWidgetsWithAnEvent();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A positive bundleYear from the activity takes priority and loads bundleDecade. Otherwise
        // the saved sort chooses between the activity's currentDecade and an A-Z load. In every
        // branch the activity's selector is switched to match before the request.
        if (((BrowseActivity) mContext).bundleYear > 0) {
            Logger.d(TAG, "bundleYear : " + ((BrowseActivity) mContext).bundleYear + " onResume");
            ((BrowseActivity) mContext).selectDecade();
            Logger.d(TAG, "bundleYear : " + ((BrowseActivity) mContext).bundleYear + " selectDecade");
            getBrowseDecadeAlbumDetails(String.valueOf(((BrowseActivity) mContext).bundleDecade));
            Logger.d(TAG, "bundleYear : " + ((BrowseActivity) mContext).bundleYear + " getBrowseDecadeAlbumDetails");
        } else if (PreferenceManager.getBrowseSortBy().equalsIgnoreCase("DECADE")) {
            ((BrowseActivity) mContext).selectDecade();
            getBrowseDecadeAlbumDetails(String.valueOf(((BrowseActivity) mContext).currentDecade));
        } else {
            ((BrowseActivity) mContext).selectAZ();
            // The sort field is "Albums". The page value 0 is ignored by getBrowseAlbumDetails,
            // and the tag text only labels the queued request.
            getBrowseAlbumDetails("Albums", 0, "Tabs OnResume");
        }
    }

    // Binding Widgets with an Event
    public void bindWidgetsWithAnEvent() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        browseRecyclerView = rootView.findViewById(R.id.browse_recycler_view);
        // The adapter is built on the same mAlbumList object, so the clear/addAll calls elsewhere
        // plus notifyDataSetChanged are enough to redraw it. Replacing the list reference would
        // disconnect it from the adapter.
        mItemRowAlbumDetailAdapter = new ItemRowAlbumDetailAdapter(mContext, BrowseTabFragment.class.getSimpleName(), mAlbumList, browseRecyclerView);
        mItemRowAlbumDetailAdapter.setFastScrollRecyclerView(browseRecyclerView);
        mItemRowAlbumDetailAdapter.setOrigin("Browse");

        browseRecyclerView.setHasFixedSize(true);
        browseRecyclerView.setLayoutManager(layoutManager);
        browseRecyclerView.setAdapter(mItemRowAlbumDetailAdapter);

        // Configures the side index bar and the large letter preview of the fast-scroll list.
        // Colours are passed as resource ids.
        browseRecyclerView.setIndexTextSize(12);
        browseRecyclerView.setIndexbarHighLateTextColor(R.color.colorAccent);
        browseRecyclerView.setIndexBarTransparentValue((float) 0.5);
        browseRecyclerView.setIndexBarVisibility(true);
        browseRecyclerView.setIndexBarHighLateTextVisibility(true);
        browseRecyclerView.setPreviewTextSize(60);
        browseRecyclerView.setPreviewColor(R.color.text_primary);
        browseRecyclerView.setPreviewTextColor(R.color.colorPrimary);
        browseRecyclerView.setPreviewTransparentValue(0.7f);
        browseRecyclerView.setPreviewPadding(10);
    }

    /**
     * Method to make data request to server
     *
     * @param sortBy    sort field sent to the server
     * @param page      int (not used)
     * @param cancelTag String appended to the request tag
     */
    public void getBrowseAlbumDetails(String sortBy, int page, final String cancelTag) {
        ((BaseActivity) mContext).showLoadingDialog(false);
        // The last constructor argument is false here, while the dedication fragment passes true
        // to the same request type.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(
                ApiHelper.getBrowseAlbums(), JSONObject.class, false
        );
        // The language code comes from the text of the activity toolbar spinner's current
        // selection, so the spinner must already hold a selected item when the request is built.
        request.putParam("l", Helper.convertLanguageToCode(((BrowseActivity) mContext).toolbarSpinner.getSelectedItem().toString()));
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("g", mTab.getCastType());
        request.putParam("sf", sortBy);
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        request.listener(object -> {
            ((BaseActivity) mContext).hideLoadingDialog();

            Gson gson = new GsonBuilder().create();
            try {
                // The list is cleared first, so a response without "album" leaves it empty. The
                // catch logs and shows the emptied list, and updateBrowseDataNew is skipped.
                mAlbumList.clear();
                // Gson parses the "album" array into Album objects. A missing key throws from
                // getJSONArray, which lands in the catch with the list already cleared.
                mAlbumList.addAll((Collection<? extends Album>) gson.fromJson(String.valueOf(object.getJSONArray("album")), new TypeToken<ArrayList<Album>>() {
                }.getType()));

                updateBrowseDataNew();

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                // Only the emptied list is shown here; updateBrowseDataNew is not run on this
                // path.
                mItemRowAlbumDetailAdapter.notifyDataSetChanged();
            }
        });

        request.errorListener(error -> {
            ((BaseActivity) mContext).hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, request, error, true);
        });

        // The request tag combines a fixed prefix with cancelTag, so requests from different
        // callers get distinct tags.
        RequestManager.getInstance().addToRequestQueue(request, "API_BROWSE_ALBUMS -> " + cancelTag);
    }

    public void updateBrowseDataNew() {

        // The saved browse sort at the time the response arrives, not at request time, picks the
        // decade or the album-name sorting.
        ArrayList<Album> albumList = (PreferenceManager.getBrowseSortBy().equalsIgnoreCase("DECADE"))
                ? MyMethod.getDecadeDefaultSorted(mAlbumList) : MyMethod.getAlbumDefaultSorted(mAlbumList);

        // The list is refilled in place rather than replaced, so the adapter's reference to
        // mAlbumList stays valid.
        mAlbumList.clear();
        mAlbumList.addAll(albumList);
        mItemRowAlbumDetailAdapter.notifyDataSetChanged();

        if (sectionItemDecoration != null)
            browseRecyclerView.removeItemDecoration(sectionItemDecoration);

        /*SET DECADE OR ALPHABETIC RECYCLER SECTION*/
        if (PreferenceManager.getBrowseSortBy().equalsIgnoreCase("DECADE")) {
            // Both decorations use the same header height and differ only in the callback that
            // decides where sections start.
            sectionItemDecoration =
                    new RecyclerSectionItemDecoration(mContext.getResources().
                            getDimensionPixelSize(R.dimen.browse_section_header_height),
                            true,
                            getDecadeSectionCallback(mAlbumList));
        } else {
            sectionItemDecoration =
                    new RecyclerSectionItemDecoration(mContext.getResources().
                            getDimensionPixelSize(R.dimen.browse_section_header_height),
                            true,
                            getAlphabetSectionCallback(mAlbumList));
        }
        browseRecyclerView.addItemDecoration(sectionItemDecoration);
    }

    /*Albums of the given decade*/
    public void getBrowseDecadeAlbumDetails(String decade) {
        ((BaseActivity) mContext).showLoadingDialog(false);

        // Same endpoint and shared parameters as getBrowseAlbumDetails, but the sort field is
        // fixed to "Decade" and the chosen decade is sent as an extra "Decade" parameter.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getBrowseAlbums(), JSONObject.class, false);
        request.putParam("l", Helper.convertLanguageToCode(((BrowseActivity) mContext).toolbarSpinner.getSelectedItem().toString()));
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("g", mTab.getCastType());
        request.putParam("sf", "Decade");
        request.putParam("Decade", decade);
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        request.listener(object -> {
            ((BaseActivity) mContext).hideLoadingDialog();

            try {
                mAlbumList.clear();
                Gson gson = new GsonBuilder().create();
                mAlbumList.addAll((Collection<? extends Album>) gson.fromJson(String.valueOf(object.getJSONArray("album")), new TypeToken<ArrayList<Album>>() {
                }.getType()));
                updateBrowseDataNew();

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                mItemRowAlbumDetailAdapter.notifyDataSetChanged();
            }

        });

        request.errorListener(error -> {
            ((BaseActivity) mContext).hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // Uses a fixed tag with no caller suffix, unlike the A-Z request.
        RequestManager.getInstance().addToRequestQueue(request, "API_BROWSE_DECADE_ALBUMS");
    }

    /**
     * A new alphabetic section starts at position 0 and wherever the first character of the name
     * differs from the previous item's. The comparison is case-sensitive, so for "Apple",
     * "Avocado", "Banana" headers appear at 0 and 2, while "apple" after "Apple" would start a new
     * one. An item with an empty name falls back to its English name.
     */
    private RecyclerSectionItemDecoration.SectionCallback getAlphabetSectionCallback(final ArrayList<Album> albumsList) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                try {
                    if (albumsList.get(position).getAlbumName().length() >= 1) {
                        if (Character.isLetter(albumsList.get(position).getAlbumName().charAt(0))) {
                            return position == 0
                                    || albumsList.get(position).getAlbumName().charAt(0)
                                    != albumsList.get(position - 1).getAlbumName().charAt(0);
                        } else {
                            // An item whose first character is not a letter only opens a section
                            // at position 0. A "#" item in the middle of the list joins the
                            // section above it.
                            return position == 0;
                        }
                    } else {
                        if (Character.isLetter(albumsList.get(position).getAlbumNameEn().charAt(0))) {
                            return position == 0 ||
                                    albumsList.get(position).getAlbumNameEn().charAt(0)
                                            != (albumsList.get(position - 1).getAlbumName().isEmpty()
                                            ? albumsList.get(position - 1).getAlbumNameEn()
                                            : albumsList.get(position - 1).getAlbumName()).charAt(0);

                        } else {
                            return position == 0;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a null or empty name or indexing the previous item,
                    // means no header at this position.
                    return false;
                }
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                try {
                    if (albumsList.get(position).getAlbumName().length() >= 1) {
                        if (Character.isLetter(albumsList.get(position).getAlbumName().charAt(0))) {
                            // The localized first character is returned as-is, while the English
                            // fallback below is upper-cased.
                            return albumsList.get(position).getAlbumName().substring(0, 1);
                        } else {
                            return "#";
                        }
                    } else {
                        if (Character.isLetter(albumsList.get(position).getAlbumNameEn().charAt(0))) {
                            return albumsList.get(position).getAlbumNameEn().substring(0, 1).toUpperCase();
                        } else {
                            return "#";
                        }
                    }
                } catch (Exception e) {
                    return "#";
                }
            }
        };
    }

    /**
     * Sections follow the first four characters of getAlbumYear. For example, years "1985" then
     * "1985" share one header, while "1986" next starts a new header showing "1986".
     */
    private RecyclerSectionItemDecoration.SectionCallback getDecadeSectionCallback(final ArrayList<Album> albumsList) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                try {
                    return position == 0
                            || !albumsList.get(position).getAlbumYear().substring(0, 4).
                            equals(albumsList.get(position - 1).getAlbumYear().substring(0, 4));
                } catch (Exception e) {

                    // A year shorter than four characters throws here, so that row gets no header.
                    return false;
                }
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                try {
                    Logger.d(TAG, "getDecadeSectionCallback : " + albumsList.get(position).getAlbumYear().substring(0, 4));
                    return albumsList.get(position).getAlbumYear().substring(0, 4);
                } catch (Exception e) {
                    // The same short-year failure shows "#" as the header text.
                    return "#";
                }
            }
        };
    }
}
