/*
 * Stand-in for com.tonyodev.fetch2.Fetch (Fetch 3): a download manager. Downloads are kept in
 * memory per namespace for the life of the application, shared by every Fetch and RxFetch built
 * with that namespace. Queued downloads start in the order they were enqueued, at most the
 * configured number at a time, each on a worker thread that fetches the URL through the configured
 * OkHttpDownloader and writes it to the request's file. A paused download resumes where it stopped
 * when the server honours a Range request. Listeners and result callbacks run on the main looper.
 */
package com.tonyodev.fetch2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class Fetch {

    public static final class Impl {

        private Impl() {
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    private static final String TAG = "Fetch";
    /**
     * Progress is reported at this fixed interval here; Fetch takes the interval from its
     * configuration, with a default of 2000 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;
    /**
     * Downloads live only in this map; Fetch itself keeps each namespace's downloads in a
     * database, so they outlive the process.
     */
    private static final Map<String, Namespace> NAMESPACES = new HashMap<>();

    private final Namespace namespace;
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only isClosed reads this flag, so calls made after close still act here; Fetch's own
     * instance throws a FetchException once it is closed.
     */
    private volatile boolean closed;

    private Fetch(FetchConfiguration configuration) {
        synchronized (NAMESPACES) {
            Namespace existing = NAMESPACES.get(configuration.namespace);
            // A namespace lives as long as its application: a new application starts it empty.
            if (existing == null || existing.appContext != configuration.appContext) {
                existing = new Namespace(configuration);
                NAMESPACES.put(configuration.namespace, existing);
            }
            namespace = existing;
        }
        namespace.attach(this, configuration);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Detaches this instance and its listeners; downloads of the namespace go on. */
    public void close() {
        closed = true;
        listeners.clear();
        namespace.detach(this);
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        Error error = namespace.enqueue(request);
        if (error == null) {
            namespace.mainHandler.post(() -> func.call(request));
        } else {
            namespace.mainHandler.post(() -> func2.call(error));
        }
        return this;
    }

    /** Records a file already on disk as a completed download. */
    public Fetch addCompletedDownload(CompletedDownload completedDownload) {
        namespace.addCompleted(completedDownload);
        return this;
    }

    public Fetch pause(int id) {
        namespace.pause(id);
        return this;
    }

    public Fetch resume(int id) {
        namespace.resume(id);
        return this;
    }

    /** Drops the download from Fetch; its file stays. */
    public Fetch remove(int id) {
        namespace.remove(id, false);
        return this;
    }

    /** Drops the download from Fetch and deletes its file. */
    public Fetch delete(int id) {
        namespace.remove(id, true);
        return this;
    }

    public Fetch removeAll() {
        for (Download download : namespace.snapshot(null)) {
            namespace.remove(download.getId(), false);
        }
        return this;
    }

    public Fetch deleteAll() {
        for (Download download : namespace.snapshot(null)) {
            namespace.remove(download.getId(), true);
        }
        return this;
    }

    public Fetch removeAllWithStatus(Status status) {
        for (Download download : namespace.snapshot(status)) {
            namespace.remove(download.getId(), false);
        }
        return this;
    }

    public Fetch getDownloads(Func<List<Download>> func) {
        List<Download> downloads = namespace.snapshot(null);
        namespace.mainHandler.post(() -> func.call(downloads));
        return this;
    }

    /** The downloads with these ids that Fetch holds, in the order of the ids. */
    public Fetch getDownloads(List<Integer> idList, Func<List<Download>> func) {
        List<Download> downloads = namespace.snapshot(idList);
        namespace.mainHandler.post(() -> func.call(downloads));
        return this;
    }

    public Fetch getDownloadsWithStatus(Status status, Func<List<Download>> func) {
        List<Download> downloads = namespace.snapshot(status);
        namespace.mainHandler.post(() -> func.call(downloads));
        return this;
    }

    private interface Event {
        void send(FetchListener listener);
    }

    /** Marks one run of a download; a stopped run writes nothing more and reports nothing. */
    private static final class Run {
        volatile boolean stopped;
    }

    /** The downloads of one namespace and the workers that run them. */
    private static final class Namespace {

        final Context appContext;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final String name;
        private final List<Fetch> instances = new CopyOnWriteArrayList<>();
        private final Map<Integer, Download> downloads = new LinkedHashMap<>();
        private final Map<Integer, Run> running = new HashMap<>();
        private final Set<Integer> waitingNetwork = new HashSet<>();
        private final ExecutorService executor;
        private FetchConfiguration configuration;
        private boolean networkCallbackRegistered;

        Namespace(FetchConfiguration configuration) {
            this.appContext = configuration.appContext;
            this.name = configuration.namespace;
            this.configuration = configuration;
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "Fetch-" + name);
                thread.setDaemon(true);
                return thread;
            });
        }

        synchronized void attach(Fetch fetch, FetchConfiguration configuration) {
            this.configuration = configuration;
            instances.add(fetch);
        }

        void detach(Fetch fetch) {
            instances.remove(fetch);
        }

        /** Copies of the downloads: all (null), those with the given status, or those with the given ids. */
        synchronized List<Download> snapshot(Object filter) {
            List<Download> list = new ArrayList<>();
            if (filter instanceof List) {
                for (Object id : (List<?>) filter) {
                    Download download = downloads.get(id);
                    if (download != null) {
                        list.add(download.copy());
                    }
                }
            } else {
                for (Download download : downloads.values()) {
                    if (filter == null || download.status == filter) {
                        list.add(download.copy());
                    }
                }
            }
            return list;
        }

        synchronized Error enqueue(Request request) {
            Download existing = null;
            for (Download download : downloads.values()) {
                if (download.file.equals(request.getFile())) {
                    existing = download;
                    break;
                }
            }
            if (existing != null) {
                if (request.getEnqueueAction() == EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING) {
                    return Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST;
                }
                stopRun(existing.getId());
                downloads.remove(existing.getId());
            }
            Download download = new Download(request.getId(), request.getUrl(), request.getFile(), request.getGroupId(),
                    request.getIdentifier(), request.getTag(), Status.QUEUED, 0, -1, System.currentTimeMillis());
            downloads.put(download.getId(), download);
            log("Queued " + download.getId() + " " + download.getUrl());
            Download copy = download.copy();
            dispatch(listener -> listener.onQueued(copy, false));
            startQueued();
            return null;
        }

        synchronized void addCompleted(CompletedDownload completed) {
            Request request = new Request(completed.getUrl(), completed.getFile());
            stopRun(request.getId());
            downloads.put(request.getId(), new Download(request.getId(), completed.getUrl(), completed.getFile(),
                    completed.getGroup(), 0, null, Status.COMPLETED, completed.getFileByteSize(),
                    completed.getFileByteSize(), completed.getCreated()));
        }

        synchronized void pause(int id) {
            Download download = downloads.get(id);
            if (download != null && (download.status == Status.QUEUED || download.status == Status.DOWNLOADING)) {
                stopRun(id);
                download.status = Status.PAUSED;
                Download copy = download.copy();
                dispatch(listener -> listener.onPaused(copy));
                startQueued();
            }
        }

        synchronized void resume(int id) {
            Download download = downloads.get(id);
            if (download != null && download.status == Status.PAUSED) {
                download.status = Status.QUEUED;
                Download copy = download.copy();
                dispatch(listener -> listener.onResumed(copy));
                dispatch(listener -> listener.onQueued(copy, false));
                startQueued();
            }
        }

        synchronized void remove(int id, boolean deleteFile) {
            Download download = downloads.remove(id);
            if (download != null) {
                stopRun(id);
                if (deleteFile) {
                    new File(download.file).delete();
                    download.status = Status.DELETED;
                    Download copy = download.copy();
                    dispatch(listener -> listener.onDeleted(copy));
                } else {
                    download.status = Status.REMOVED;
                    Download copy = download.copy();
                    dispatch(listener -> listener.onRemoved(copy));
                }
                startQueued();
            }
        }

        private void stopRun(int id) {
            Run run = running.remove(id);
            if (run != null) {
                run.stopped = true;
            }
            waitingNetwork.remove(id);
        }

        /** Starts queued downloads, oldest first, while fewer than the limit are running. */
        private void startQueued() {
            for (Download download : downloads.values()) {
                if (running.size() >= configuration.concurrentLimit) {
                    return;
                }
                if (download.status == Status.QUEUED && !waitingNetwork.contains(download.getId())) {
                    Run run = new Run();
                    running.put(download.getId(), run);
                    download.status = Status.DOWNLOADING;
                    OkHttpDownloader downloader = configuration.httpDownloader;
                    executor.execute(() -> download(download, run, downloader));
                }
            }
        }

        /** Runs on a worker thread. */
        private void download(Download download, Run run, OkHttpDownloader downloader) {
            Downloader.ServerRequest serverRequest = new Downloader.ServerRequest(download.getId(), download.getUrl(), download.file);
            File file = new File(download.file);
            long offset;
            synchronized (this) {
                offset = download.downloaded > 0 && file.length() == download.downloaded ? download.downloaded : 0;
            }
            try (Response response = downloader.execute(serverRequest, offset)) {
                if (!response.isSuccessful()) {
                    fail(download, run, response.code() == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL,
                            new IOException("HTTP " + response.code() + " for " + download.getUrl()));
                    return;
                }
                if (response.code() != 206) {
                    offset = 0;
                }
                ResponseBody body = response.body();
                long length = body.contentLength();
                long total = length < 0 ? -1 : offset + length;
                // These blocks are only reported: the body is then read as one stream on one
                // worker thread, whereas Fetch's parallel downloader fetches each slice over its
                // own connection.
                List<DownloadBlock> blocks = makeBlocks(downloader, serverRequest, total, offset);
                synchronized (this) {
                    if (run.stopped) {
                        return;
                    }
                    download.downloaded = offset;
                    download.total = total;
                    log("Started " + download.getId() + " (" + total + " bytes, " + blocks.size() + " blocks)");
                    Download copy = download.copy();
                    dispatch(listener -> listener.onStarted(copy, blocks, blocks.size()));
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                long reportedAt = SystemClock.elapsedRealtime();
                long reportedBytes = offset;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, offset > 0)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (run.stopped) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        synchronized (this) {
                            download.downloaded += read;
                        }
                        long now = SystemClock.elapsedRealtime();
                        if (now - reportedAt >= PROGRESS_INTERVAL_MS) {
                            reportProgress(download, run, (download.downloaded - reportedBytes) * 1000 / (now - reportedAt));
                            reportedAt = now;
                            reportedBytes = download.downloaded;
                        }
                    }
                }
                long elapsed = Math.max(1, SystemClock.elapsedRealtime() - reportedAt);
                reportProgress(download, run, (download.downloaded - reportedBytes) * 1000 / elapsed);
                synchronized (this) {
                    if (run.stopped) {
                        return;
                    }
                    running.remove(download.getId());
                    download.total = download.downloaded;
                    download.status = Status.COMPLETED;
                    log("Completed " + download.getId() + " " + download.file);
                    Download copy = download.copy();
                    dispatch(listener -> listener.onCompleted(copy));
                    startQueued();
                }
            } catch (FileNotFoundException e) {
                fail(download, run, Error.FILE_NOT_CREATED, e);
            } catch (IOException e) {
                if (!isNetworkConnected()) {
                    waitForNetwork(download, run, e);
                } else if (e instanceof UnknownHostException) {
                    fail(download, run, Error.UNKNOWN_HOST, e);
                } else if (e instanceof SocketTimeoutException) {
                    fail(download, run, Error.CONNECTION_TIMED_OUT, e);
                } else {
                    fail(download, run, Error.UNKNOWN_IO_ERROR, e);
                }
            }
        }

        /** The slices of the file the downloader asks for, with the bytes already written to each. */
        private List<DownloadBlock> makeBlocks(OkHttpDownloader downloader, Downloader.ServerRequest serverRequest,
                                               long total, long written) {
            Downloader.FileDownloaderType type = downloader.getRequestFileDownloaderType(serverRequest,
                    EnumSet.allOf(Downloader.FileDownloaderType.class));
            Integer slices = type == Downloader.FileDownloaderType.PARALLEL
                    ? downloader.getFileSlicingCount(serverRequest, total) : null;
            int count = slices == null || slices < 1 || total < 1 ? 1 : slices;
            List<DownloadBlock> blocks = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long start = total < 1 ? 0 : total * i / count;
                long end = total < 1 ? -1 : total * (i + 1) / count - 1;
                long done = Math.max(0, Math.min(written, end + 1) - start);
                blocks.add(new DownloadBlock(serverRequest.getId(), i, start, end, done));
            }
            return blocks;
        }

        private synchronized void reportProgress(Download download, Run run, long bytesPerSecond) {
            if (run.stopped) {
                return;
            }
            long eta = bytesPerSecond > 0 && download.total > 0 ? (download.total - download.downloaded) * 1000 / bytesPerSecond : -1;
            Download copy = download.copy();
            dispatch(listener -> listener.onProgress(copy, eta, bytesPerSecond));
        }

        private synchronized void fail(Download download, Run run, Error error, Throwable throwable) {
            if (run.stopped) {
                return;
            }
            running.remove(download.getId());
            download.status = Status.FAILED;
            log("Failed " + download.getId() + " " + error + ": " + throwable);
            Download copy = download.copy();
            dispatch(listener -> listener.onError(copy, error, throwable));
            startQueued();
        }

        /**
         * Without a network the download fails, or, when the configuration retries on network
         * gain, goes back to the queue until a network is available.
         */
        private synchronized void waitForNetwork(Download download, Run run, IOException e) {
            if (run.stopped) {
                return;
            }
            if (!configuration.retryOnNetworkGain) {
                fail(download, run, Error.NO_NETWORK_CONNECTION, e);
                return;
            }
            running.remove(download.getId());
            download.status = Status.QUEUED;
            waitingNetwork.add(download.getId());
            Download copy = download.copy();
            dispatch(listener -> listener.onQueued(copy, true));
            if (!networkCallbackRegistered) {
                networkCallbackRegistered = true;
                ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        synchronized (Namespace.this) {
                            waitingNetwork.clear();
                            startQueued();
                        }
                    }
                });
            }
            startQueued();
        }

        private boolean isNetworkConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /** Sends an event to the listeners of every open instance of this namespace, on the main looper. */
        private void dispatch(Event event) {
            mainHandler.post(() -> {
                for (Fetch fetch : instances) {
                    for (FetchListener listener : fetch.listeners) {
                        event.send(listener);
                    }
                }
            });
        }

        private void log(String message) {
            if (configuration.loggingEnabled) {
                Log.d(TAG, "[" + name + "] " + message);
            }
        }
    }
}
