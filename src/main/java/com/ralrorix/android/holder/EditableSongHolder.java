/*
 * Holds the views of one editable song row and sets its download button from Fetch. For premium
 * users, checkTrackDownloadStatus builds four Fetch requests, one per quality URL, and looks up
 * the downloads with those ids on an I/O thread. On the main thread it then sets the icon and
 * click action from what comes back. Non-premium users skip the lookup and get a button that
 * starts a download. Each click path that starts a download goes through startDownload, which
 * hands the song to the download service through the hosting BaseActivity.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2rx.RxFetch;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Song row of the editable lists (select, reorder, swipe). It holds the views that
 * SongRowEditableAdapter binds, and binds the download button itself from the download state.
 */
public class EditableSongHolder extends RecyclerView.ViewHolder {

    public View mRootContainer;
    public ImageView ivSongThumb;
    public ImageView ivSongSelected;
    public ImageView ivSmallPlayIcon;
    public ImageView ivSongEqualizer;
    public View tintView;
    public TextView tvSongTitle;
    public TextView tvSongAlbum;
    public ImageView ivCheckBox;
    public ImageView ivDownloadSong;
    public ImageView ivSongMoreMenu;
    /**
     * Taken from App when the holder is built and used only for the download lookup.
     */
    private RxFetch mRxFetch;

    private EditableSongHolder(View view) {
        super(view);
        mRootContainer = view.findViewById(R.id.root_view);
        ivSongThumb = view.findViewById(R.id.iv_song_thumb);
        ivSongSelected = view.findViewById(R.id.iv_song_selected);
        ivSmallPlayIcon = view.findViewById(R.id.iv_play);
        ivSongEqualizer = view.findViewById(R.id.iv_song_equalizer);
        tintView = view.findViewById(R.id.tint_view);
        tvSongTitle = view.findViewById(R.id.tv_song_title);
        tvSongAlbum = view.findViewById(R.id.tv_song_album);
        ivCheckBox = view.findViewById(R.id.iv_check_box);
        ivDownloadSong = view.findViewById(R.id.iv_download_song);
        ivSongMoreMenu = view.findViewById(R.id.iv_song_more_menu);

        mRxFetch = App.getInstance().getRxMusicFetchInstance();
    }

    /**
     * The arguments come in the order the adapter passes them: parent first, then context.
     */
    public static EditableSongHolder create(ViewGroup parent, Context context) {
        // Inflated against the parent without being attached; the RecyclerView attaches the row.
        return new EditableSongHolder(LayoutInflater.from(context).inflate(R.layout.item_song_row, parent, false));
    }

    /**
     * Same rule as the song rows: premium users see the download state read from Fetch, other
     * users get a button that starts a download.
     */
    public void checkTrackDownloadStatus(Context mContext, Song data) {
        // The premium state is read on each call, so a change takes effect the next time the row
        // is checked.
        if (PreferenceManager.getPremiumState()) {
            // One request per quality URL, all for the same local file. None is enqueued; their
            // ids find an existing download of this song in any quality.
            Request taskDownloadHigh = new Request(MyMethod.getDownloadingMediaUrl(data.getMediaUrl(), data.getEncState()), OfflineHelper.getDownloadSongPath(data.getSongId()));
            // All four requests share the song's local path and differ only in URL. The regular
            // URL is built from the media URL alone; the other three also use the encryption
            // state.
            Request taskDownloadRegular = new Request(MyMethod.getDownloadingMediaRegularUrl(data.getMediaUrl()), OfflineHelper.getDownloadSongPath(data.getSongId()));
            Request taskDownloadMedium = new Request(MyMethod.getDownloadingMediaMediumUrl(data.getMediaUrl(), data.getEncState()), OfflineHelper.getDownloadSongPath(data.getSongId()));
            Request taskDownloadHDQ = new Request(MyMethod.getDownloadingMediaHDUrl(data.getMediaUrl(), data.getEncState()), OfflineHelper.getDownloadSongPath(data.getSongId()));

            // The ids go in the order high, regular, medium, HD. With the rule that the last
            // non-null download wins, a song with both a high and an HD record is shown by the HD
            // one.
            ArrayList<Integer> downloadIdArrayList = new ArrayList<>();
            downloadIdArrayList.add(taskDownloadHigh.getId());
            downloadIdArrayList.add(taskDownloadRegular.getId());
            downloadIdArrayList.add(taskDownloadMedium.getId());
            downloadIdArrayList.add(taskDownloadHDQ.getId());

            // subscribeOn runs the lookup on an I/O thread, and observeOn delivers the result on
            // the main thread, where the view calls below must run.
            mRxFetch.getDownloads(downloadIdArrayList).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .subscribe(
                            new Observer<List<com.tonyodev.fetch2.Download>>() {
                                // Kept only so the subscription can be disposed when it completes.
                                Disposable mDisposable;

                                @Override
                                public void onSubscribe(Disposable d) {
                                    this.mDisposable = d;
                                }

                                @Override
                                public void onNext(List<com.tonyodev.fetch2.Download> downloads) {
                                    // The last non-null download decides the icon and the click.
                                    boolean isSet = false;

                                    // Null entries are skipped and do not count toward isSet.
                                    for (com.tonyodev.fetch2.Download download : downloads) {
                                        if (download != null) {
                                            switch (download.getStatus()) {
                                                case COMPLETED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_complete);
                                                    // A finished download only shows a toast on tap; no
                                                    // new download starts.
                                                    ivDownloadSong.setOnClickListener(view -> ToastHelper.showShort(mContext, "Song already downloaded"));
                                                    break;

                                                case DOWNLOADING:
                                                    ivDownloadSong.setImageResource(R.drawable.animation_download_progress);
                                                    ((AnimationDrawable) ivDownloadSong.getDrawable()).start();
                                                    // DOWNLOADING, PAUSED and QUEUED share one tap
                                                    // action. For an available song it disables the
                                                    // button; for an unavailable song it shows a toast.
                                                    // None of them starts or resumes a download.
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(false);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                case PAUSED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_primary);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(false);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                // Only the icon differs from the paused case.
                                                case QUEUED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_queue);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(false);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                // A retry clears Fetch's record of the failed
                                                // download, then starts a fresh one.
                                                case FAILED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_failed);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(true);
                                                            // This reads the Download object captured when the
                                                            // list arrived, and that object had the FAILED
                                                            // status.
                                                            if (download.getStatus() != Status.COMPLETED && download.getStatus() != Status.DELETED && download.getStatus() != Status.REMOVED) {
                                                                // Delete, remove and resume run on this id in that
                                                                // order, through the Fetch instance returned by
                                                                // getRalrorixMusicFetchInstance rather than the
                                                                // RxFetch field.
                                                                App.getInstance().getRalrorixMusicFetchInstance().delete(download.getId());
                                                                App.getInstance().getRalrorixMusicFetchInstance().remove(download.getId());
                                                                App.getInstance().getRalrorixMusicFetchInstance().resume(download.getId());
                                                            }
                                                            // The fresh download starts whether or not the
                                                            // status check above passed.
                                                            startDownload(mContext, data);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                default:
                                                    // Any status not handled above gets the plain
                                                    // download button.
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_secondary);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            startDownload(mContext, data);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;
                                            }

                                            // This is set even in the default case, so a record in
                                            // any status prevents the fallback below.
                                            isSet = true;
                                        }
                                    }

                                    // No known download in any quality: the plain download button.
                                    if (!isSet) {
                                        // Reached when the list is empty or every entry is null.
                                        ivDownloadSong.setImageResource(R.drawable.ic_download_secondary);
                                        ivDownloadSong.setOnClickListener(view -> {
                                            if (data.getAvailStatus()) {
                                                startDownload(mContext, data);
                                            } else {
                                                ToastHelper.showContentNotAvailableToast(mContext);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On error the stack trace is printed and the button keeps the
                                    // icon and click action it already had.
                                    e.printStackTrace();
                                }

                                @Override
                                public void onComplete() {
                                    // The subscription is disposed once the lookup completes.
                                    mDisposable.dispose();
                                }
                            }
                    );
        } else {
            // Non-premium rows get no lookup, only a click action; each tap on an available song
            // starts a download.
            ivDownloadSong.setOnClickListener(view -> {
                if (data.getAvailStatus()) {
                    startDownload(mContext, data);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
            });
        }
    }

    /**
     * The song goes to the download service as a one-element list. context is cast to
     * BaseActivity, so these lists must live in one.
     */
    private void startDownload(Context context, Song data) {
        // The download service takes a list, so the single song is wrapped in one.
        ArrayList<Song> list = new ArrayList<>();
        list.add(data);
        // The click is logged as a "Track" download before the service starts.
        EventHelper.eventDownloadClicked("Track");
        OfflineHelper.startDownloadService((BaseActivity) context, list);
    }
}
