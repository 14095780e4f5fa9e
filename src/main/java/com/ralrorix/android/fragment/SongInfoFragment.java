/*
 * Shows one song's info page: a title with its duration, the album, tappable contributor chips, a
 * like toggle, a play/pause button with a read-only progress bar, and a row of actions such as
 * details, play now, queue, playlist, download, share, dedication and home-screen shortcut. The
 * song arrives in the argument bundle from newInstance and is read in onCreate, and onCreateView
 * builds everything from it. The hosting SongInfoActivity receives play/pause requests through
 * InteractionListener. It reports playback back through updateSeekBar, which stores isPlaying and
 * redraws the button. The view is inflated once and cached, so later onCreateView calls return the
 * same tree.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.activity.SongInfoActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.MediaSeekBar;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Action-row clicks come through onClick, while the play button, like button, album row and
 * contributor chips use their own lambdas.
 */
public class SongInfoFragment extends Fragment implements View.OnClickListener{
    /**
     * Cached root view; onCreateView builds it only when this is still null, so widgets and
     * listeners are set up once per fragment instance.
     */
    private View view;
    private Song mSong;
    private FlowLayout artistsTagContainer;
    private TextView songsName;
    private MediaSeekBar seekPlayerProgress;
    private ConstraintLayout songAlbumLayout;
    private float scaleFactor;
    private ImageView btnPlay;
    private LikeButton songFav;
    /**
     * Host activity captured in onAttach; it is used for launching screens, for toasts and for
     * runOnUiThread in updateSeekBar.
     */
    SongInfoActivity context;
    /**
     * Last playback state reported by updateSeekBar; it starts false, so the button first shows
     * the play icon.
     */
    private boolean isPlaying = false;

    /**
     * The song is stored as a parcelable under the key "song", which onCreate reads back, so the
     * two keys must stay identical.
     */
    public static SongInfoFragment newInstance(Song song) {
        Bundle args = new Bundle();
        args.putParcelable("song", song);
        SongInfoFragment fragment = new SongInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host; play/pause taps go through it, and the host is expected to answer
     * through updateSeekBar.
     */
    public interface InteractionListener {
        void onPlayerStateChanged(boolean isPlaying);
    }

    public InteractionListener interactionListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts happen on attach, so a host that is not a SongInfoActivity or does not
        // implement InteractionListener fails here with a ClassCastException.
        this.context = (SongInfoActivity) context;
        if (context == null) {
            throw new IllegalArgumentException("Implement proper Listener!");
        } else {
            interactionListener = (InteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads mSong without a null check, so the fragment must be created through
        // newInstance with a non-null song.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSong = arguments.getParcelable("song");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and wires the layout; later calls skip straight to
        // scaleValue and return the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_song_info_page, container, false);
            seekPlayerProgress = (MediaSeekBar)view.findViewById(R.id.mediacontroller_progress);
            btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
            songsName = (TextView) view.findViewById(R.id.songs_name);
            TextView albumName = (TextView) view.findViewById(R.id.album_name);
            artistsTagContainer = view.findViewById(R.id.artists_tag_container);
            songAlbumLayout = view.findViewById(R.id.song_album_layout);
            songFav = view.findViewById(R.id.container_like);
            // The initial like state comes from the local upvote list, which markLikeDislike keeps
            // in step with server replies.
            if(FavoritesHelper.isSongUpVoted(mSong.getSongId())) {
                songFav.setLiked(true);
            } else {
                songFav.setLiked(false);
            }
            // The like callbacks send vote "1" on like and "0" on unlike only for logged-in users,
            // and otherwise open sign-in; the server reply then sets the button state explicitly.
            songFav.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    if(PreferenceManager.isUserLoggedIn())
                        markLikeDislike("1");
                    else
                        IntentHelper.openSignInScreen(context);
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    if(PreferenceManager.isUserLoggedIn())
                        markLikeDislike("0");
                    else
                        IntentHelper.openSignInScreen(context);
                }
            });
            // Draws the icon from the default isPlaying before any playback update has arrived.
            setPlayPause();
            // Asks the host for the opposite of the last reported state; the icon itself changes
            // only when the host calls updateSeekBar back.
            btnPlay.setOnClickListener(v -> {
                if(mSong.getAvailStatus()) {
                    interactionListener.onPlayerStateChanged(!isPlaying);
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
            });

            // Returning true consumes every touch, so the bar only displays progress and cannot be
            // dragged.
            seekPlayerProgress.setOnTouchListener((view, motionEvent) -> true);
            if(TextUtils.isEmpty(mSong.getDuration())) {
                songsName.setText(mSong.getSongTitle());
            } else {
                // The title gets the large size, and the duration is wrapped in parentheses,
                // shrunk and greyed, with two spaces between them; for example, title "Rain" and
                // duration "4:05" give "Rain  (4:05)", with spans covering 0..4 and 0..6 of their
                // pieces.
                int titleSmallSize = getResources().getDimensionPixelSize(R.dimen.text_large);
                int durationSmallSize = getResources().getDimensionPixelSize(R.dimen.text_standard);
                String title = mSong.getSongTitle();
                String duration = "(" + mSong.getDuration() + ")";
                Spannable spannableTitle = new SpannableString(title);
                spannableTitle.setSpan(new AbsoluteSizeSpan(titleSmallSize), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                Spannable spannableDuration = new SpannableString(duration);
                spannableDuration.setSpan(new AbsoluteSizeSpan(durationSmallSize), 0, duration.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannableDuration.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_secondary)), 0, duration.length(), 0);
                CharSequence charSequence = TextUtils.concat(spannableTitle, "  ", spannableDuration);
                songsName.setText(charSequence);
            }

            albumName.setText(mSong.getAlbumName());
            // Opens the album screen from the song's album fields; the album_fav_lay action reuses
            // this listener through performClick.
            songAlbumLayout.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("albumId", mSong.getAlbumId());
                bundle.putString("albumTitle", mSong.getAlbumName());
                bundle.putString("albumMusic", mSong.getAlbumArt());
                bundle.putString("albumImage", mSong.getAlbumThumb());

                Album album = new Album();
                album.setAlbumId(mSong.getAlbumId());
                album.setAlbumName(mSong.getAlbumName());
                album.setAlbumArt(mSong.getAlbumArt());
                album.setAlbumThumb(mSong.getAlbumThumb());
                IntentHelper.openAlbum(context, album);
            });

            // artistsArray starts empty and lyricistsEn starts as one empty entry, so these
            // defaults remain if the guarded splits below throw; each category is a comma list
            // whose local and English entries pair up by index.
            String[] artistsArray = new String[0],
                artEn,
                musicDirectors,
                musicDirectorsEn,
                singers,
                singersEn,
                lyricists,
                lyricistsEn = new String[]{""};
            // If the artist field cannot be split, for example because it is null, artistsArray
            // stays empty and no artist chips are added.
            try {
                artistsArray = mSong.getArtist().split(",");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // These splits are unguarded, so a null field here throws out of onCreateView.
            artEn = mSong.getArtistEn().split(",");
            musicDirectors = mSong.getMusic().split(",");
            musicDirectorsEn = mSong.getMusicEn().split(",");
            singers = mSong.getSingers().split(",");
            singersEn = mSong.getSingersEn().split(",");
            lyricists = mSong.getLyricist().split(",");
            try {
                // On failure the one empty English entry remains, which the loop below skips, so
                // no lyricist chips appear.
                lyricistsEn = mSong.getLyricistEn().split(",");
            } catch (Exception ex) {
                // keeps the single empty entry
            }

            // Records each added name only so the chip section can be shown or hidden afterwards.
            List<String> addedNamesList = new ArrayList<>();

            // Each loop stops at the shorter of its two lists and skips pairs whose English name
            // is empty; for example, music "X,Y,Z" with English "A,,B" adds X and Z but skips Y,
            // and String.split drops trailing empty entries, so English "A," pairs only X.
            for (int i=0; i < musicDirectors.length && i < musicDirectorsEn.length; i++) {
                if(!musicDirectorsEn[i].equalsIgnoreCase("")){
                    addNameToLayout(musicDirectors[i], musicDirectorsEn[i], "MD");
                    addedNamesList.add(musicDirectors[i]);
                }
            }

            // Singers use the same index pairing and get the singer icon.
            for (int i=0; i < singers.length && i < singersEn.length; i++) {
                if(!singersEn[i].equalsIgnoreCase("")) {
                    addNameToLayout(singers[i], singersEn[i], "S");
                    addedNamesList.add(singers[i]);
                }
            }

            // Lyricists follow the same rule with the "L" icon.
            for (int i=0; i < lyricists.length && i < lyricistsEn.length; i++) {
                if(!lyricistsEn[i].equalsIgnoreCase("")) { // the two lists may differ in length, so both bounds are checked
                    addNameToLayout(lyricists[i], lyricistsEn[i], "L");
                    addedNamesList.add(lyricists[i]);
                }
            }

            // Artists come last, so chips appear in the order music directors, singers, lyricists,
            // artists.
            for (int i=0; i < artistsArray.length && i < artEn.length; i++) {
                if(!artEn[i].equalsIgnoreCase("")) {
                    addNameToLayout(artistsArray[i], artEn[i], "A");
                    addedNamesList.add(artistsArray[i]);
                }
            }

            // The whole contributor section is hidden when every pair was skipped.
            if(addedNamesList.size() > 0)
                view.findViewById(R.id.flowlay).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.flowlay).setVisibility(View.GONE);

            // All of these ids are dispatched by the switch in onClick.
            view.findViewById(R.id.album_fav_lay).setOnClickListener(this);
            view.findViewById(R.id.song_lay).setOnClickListener(this);
            view.findViewById(R.id.play_song_icon).setOnClickListener(this);
            view.findViewById(R.id.song_addtoque_lay).setOnClickListener(this);
            view.findViewById(R.id.song_add_to_playlist).setOnClickListener(this);
            view.findViewById(R.id.song_download).setOnClickListener(this);
            view.findViewById(R.id.song_share_lay).setOnClickListener(this);
            view.findViewById(R.id.song_dedication).setOnClickListener(this);
            view.findViewById(R.id.song_add_to_home).setOnClickListener(this);

            // Pinned shortcuts need API 26 and launcher support, so the add-to-home action is
            // shown only when both hold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if(shortcutManager.isRequestPinShortcutSupported()) {
                    view.findViewById(R.id.song_add_to_home).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.song_add_to_home).setVisibility(View.GONE);
                }
            }else {
                view.findViewById(R.id.song_add_to_home).setVisibility(View.GONE);
            }
        }
        // Runs on every call, including when the cached view is returned.
        scaleValue(scaleFactor);
        return view;
    }

    /**
     * Picks the icon from isPlaying: the play icon when stopped and the small pause icon while
     * playing.
     */
    private void setPlayPause() {
        if(!isPlaying) {
            btnPlay.setImageResource(R.drawable.ic_play);
        } else {
            btnPlay.setImageResource(R.drawable.ic_pause_small);
        }
    }

    /**
     * Sends the vote with the device guid, song id, language, type "S", the vote value, source
     * "songinfo" and dtype "2". A reply action of "create" or "update" marks the song liked,
     * "delete" marks it unliked, and any other action changes nothing but still shows statusMsg.
     */
    private void markLikeDislike(String action) {
        if(PreferenceManager.isUserLoggedIn()) {
            // Offline taps send nothing and only show a toast, so the button keeps whatever state
            // the tap left it in.
            if (MyMethod.isNetworkAvailable()) {
                VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                request.putParam("ip", PreferenceManager.getRalrorixGuid());
                request.putParam("id", mSong.getSongId());
                request.putParam("l", mSong.getLanguage());
                request.putParam("type", "S");
                request.putParam("vote", action);
                request.putParam("source", "songinfo");
                request.putParam("dtype", "2");

                request.listener(response -> {
                    // A missing "action" or "statusMsg" key throws a JSONException that is printed
                    // here, so no state change or toast happens for that reply.
                    try {
                        if (response != null) {
                            String jsonAction = response.getString("action");
                            String message = response.getString("statusMsg");
                            if (jsonAction.equalsIgnoreCase("create") || jsonAction.equalsIgnoreCase("update")) {
                                // like
                                songFav.setLiked(true);
                                // A "create" or "update" reply counts as a new like. The count
                                // rises by one, and the song id joins the local list checked when
                                // the view is built.
                                mSong.setUpvoteCount(mSong.getUpvoteCount() + 1);
                                FavoritesHelper.addSongUpVotelist(mSong.getSongId());
                            } else if (jsonAction.equalsIgnoreCase("delete")) {
                                // dislike
                                songFav.setLiked(false);
                                // Keeps the upvote count from going below zero, so an unlike at 0
                                // leaves it at 0.
                                if(mSong.getUpvoteCount()>0) {
                                    mSong.setUpvoteCount(mSong.getUpvoteCount() - 1);
                                } else {
                                    mSong.setUpvoteCount(mSong.getUpvoteCount());
                                }
                                FavoritesHelper.removeSongUpVotelist(mSong.getSongId());
                            }
                            ToastHelper.showShort(context, message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Failures go to the shared Volley handler, and the request is queued under the
                // tag "API_LIKE_DISLIKE".
                request.errorListener(error -> VolleyErrorHandler.handle(context, request, error, false));
                RequestManager.getInstance().addToRequestQueue(request, "API_LIKE_DISLIKE");
            } else {
                ToastHelper.showShort(context, "Please check your internet connection");
            }
        } else {
            IntentHelper.openSignInScreen(context);
        }
    }

    /**
     * Stores the factor on the fragment; onCreateView passes the stored value back in on each
     * call.
     */
    public void scaleValue(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Inflates one chip with no parent, sets its icon by cast type ("MD", "S", "L" or "A", where
     * "A" also gets 4px padding), and appends it to the flow container. Tapping the chip opens the
     * artist overview with both names, the cast type and the song's language, tagged with the
     * origin "SongInfo".
     */
    private void addNameToLayout(String nameInChoosenLanguage, String nameInEnglish, String castType){
        View myView = LayoutInflater.from(getContext()).inflate(R.layout.layout_artist_view, null);
        TextView tvName = (TextView) myView.findViewById(R.id.artist_name);
        ImageView imgView = (ImageView) myView.findViewById(R.id.artists_image);
        tvName.setText(nameInChoosenLanguage);
        if (castType.equalsIgnoreCase("MD")) {
            imgView.setImageResource(R.drawable.img_music_director_icon);
        } else if(castType.equalsIgnoreCase("S")) {
            imgView.setImageResource(R.drawable.ic_singer_icon);
        } else if (castType.equalsIgnoreCase("L")) {
            imgView.setImageResource(R.drawable.ic_lyricist_icon);
        } else if(castType.equalsIgnoreCase("A")) {
            imgView.setImageResource(R.drawable.ic_act);
            imgView.setPadding(4,4,4,4);
        }
        myView.setOnClickListener(view -> {
            Artist artist = new Artist();
            artist.setName(nameInChoosenLanguage);
            artist.setNameEn(nameInEnglish);
            artist.setCastType(castType);
            artist.setLanguageCode(mSong.getLanguage());
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", artist);
            bundle.putString("content_origin", "SongInfo");
            IntentHelper.launch(context, ArtistOverviewHomeActivity.class, bundle);
        });
        artistsTagContainer.addView(myView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the details screen by song id only for available songs, and shows the
            // not-available toast otherwise.
            case R.id.song_lay:
                if (mSong.getAvailStatus()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", mSong.getSongId());
                    IntentHelper.launch(context, SongInfoDetailsActivity.class, bundle);
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
                break;
            case R.id.album_fav_lay:
                songAlbumLayout.performClick();
                break;
            // Plays now: it inserts the song with true, tells the host the state is false, then
            // closes the screen with onBackPressed.
            case R.id.play_song_icon:
                if (mSong.getAvailStatus()) {
                    PlaybackHelper.insertSongToQueue(mSong, true);
                    interactionListener.onPlayerStateChanged(false);
                    context.onBackPressed();
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
                break;
            case R.id.song_add_to_home:
                // The shortcut gets the song id, its English title and album art, plus an intent
                // string formatted from the language name and song id.
                Helper.createShortcut(context, mSong.getSongId(), mSong.getSongTitleEn(), mSong.getAlbumArt(), context.getResources().getString(R.string.shortcut_intent_song, Helper.convertCodeToLanguage(mSong.getLanguage()), mSong.getSongId()));
                break;
            case R.id.song_add_to_playlist:
                // With a pinned playlist the song is added straight to it, otherwise the playlist
                // picker opens; offline taps do nothing.
                if(MyMethod.isNetworkAvailable()) {
                    if(PreferenceManager.isUserLoggedIn()) {
                        if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                            Helper.addToPlaylist(context, PreferenceManager.getPinnedPlaylist(), mSong.getSongId(), "SongInfo");
                        } else {
                            Helper.showAddToPlaylist(context, mSong.getSongId(), "", "SongInfo", false);
                        }
                    } else {
                        IntentHelper.openSignInScreen(context);
                    }
                }
                break;
            case R.id.song_addtoque_lay:
                if (mSong.getAvailStatus()) {
                    // Queues the song with false, as opposed to the true used by play now.
                    PlaybackHelper.insertSongToQueue(mSong, false);
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
                break;
            case R.id.song_dedication:
                // Available songs open the dedication screen with the song and this activity's
                // simple name as origin, but only for logged-in users.
                if (mSong.getAvailStatus()) {
                    if(PreferenceManager.isUserLoggedIn()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("from", SongInfoActivity.class.getSimpleName());
                        bundle.putParcelable("song", mSong);
                        IntentHelper.openDedication(context, bundle);
                    }
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
                break;
            case R.id.song_share_lay:
                ShareHelper.share(context, mSong);
                break;
            case R.id.song_download:
                if (mSong.getAvailStatus()) {
                    // The download service takes a list, so the single song is wrapped in one, and
                    // the click event is logged first.
                    ArrayList<Song> mList = new ArrayList<>();
                    mList.add(mSong);
                    EventHelper.eventDownloadClicked("Song Info");
                    OfflineHelper.startDownloadService(this.context, mList);
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
                break;
            default:
        }
    }

    /**
     * May be called from any thread, because the body is posted to the UI thread; the long
     * position and duration are narrowed to int for the seek bar, and the stored isPlaying then
     * drives the icon.
     */
    public void updateSeekBar(boolean isPlaying, long pos, long duration) {
        context.runOnUiThread(() -> {
            seekPlayerProgress.setMax((int)duration);
            seekPlayerProgress.setProgress((int)pos);
            this.isPlaying = isPlaying;
            setPlayPause();
        });
    }
}
