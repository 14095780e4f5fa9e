package com.ralrorix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;

import com.ralrorix.android.singleton.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Memory cache of album art for the media session, the notification and the browse items: each
 * art URL keeps a big image and an icon, fetched once (web URLs, or content, file and
 * android.resource URIs) and evicted least recently used.
 */
public final class AlbumArtCache {

    private static final String TAG = AlbumArtCache.class.getSimpleName();

    /** 12 MB, or an eighth of the heap when that is less. */
    private static final int MAX_CACHE_SIZE = (int) Math.min(12 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8);
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int MAX_ART_WIDTH_ICON = 128;
    private static final int MAX_ART_HEIGHT_ICON = 128;

    private static final int BIG_BITMAP_INDEX = 0;
    private static final int ICON_BITMAP_INDEX = 1;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> mCache;

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    private AlbumArtCache() {
        mCache = new LruCache<String, Bitmap[]>(MAX_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                return value[BIG_BITMAP_INDEX].getByteCount() + value[ICON_BITMAP_INDEX].getByteCount();
            }
        };
    }

    /** The cached big image, or null when the art has not been fetched. */
    public Bitmap getBigImage(String artUrl) {
        Bitmap[] result = mCache.get(artUrl);
        return result == null ? null : result[BIG_BITMAP_INDEX];
    }

    /** The cached icon, or null when the art has not been fetched. */
    public Bitmap getIconImage(String artUrl) {
        Bitmap[] result = mCache.get(artUrl);
        return result == null ? null : result[ICON_BITMAP_INDEX];
    }

    /**
     * Tells the listener the art of artUrl, on the main thread: at once when it is cached,
     * otherwise once it has been fetched in the background.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap[] cached = mCache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached[BIG_BITMAP_INDEX], cached[ICON_BITMAP_INDEX]);
            return;
        }
        new FetchTask(artUrl, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap[] fetchAndRescale(String artUrl) throws IOException {
        byte[] bytes = readBytes(artUrl);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

        Bitmap bitmap = decode(bytes, bounds, MAX_ART_WIDTH, MAX_ART_HEIGHT);
        Bitmap icon = decode(bytes, bounds, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);
        if (bitmap == null || icon == null) {
            throw new IOException("Not an image: " + artUrl);
        }
        return new Bitmap[]{scaleToFit(bitmap, MAX_ART_WIDTH, MAX_ART_HEIGHT), scaleToFit(icon, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON)};
    }

    private static byte[] readBytes(String artUrl) throws IOException {
        Uri uri = Uri.parse(artUrl);
        InputStream inputStream;
        HttpURLConnection connection = null;
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            connection = (HttpURLConnection) new URL(artUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        } else {
            inputStream = App.getInstance().getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException("Cannot open " + artUrl);
            }
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Decodes at the largest power-of-two reduction that still covers the wanted size. */
    private static Bitmap decode(byte[] bytes, BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        double scale = Math.min((double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    private class FetchTask extends AsyncTask<Void, Void, Bitmap[]> {

        private final String mArtUrl;
        private final FetchListener mListener;
        private Exception mError;

        FetchTask(String artUrl, FetchListener listener) {
            mArtUrl = artUrl;
            mListener = listener;
        }

        @Override
        protected Bitmap[] doInBackground(Void... voids) {
            try {
                Bitmap[] bitmaps = fetchAndRescale(mArtUrl);
                mCache.put(mArtUrl, bitmaps);
                return bitmaps;
            } catch (Exception e) {
                mError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            if (bitmaps == null) {
                Logger.d(TAG, "Art fetch failed: " + mArtUrl);
                mListener.onError(mArtUrl, mError);
            } else {
                mListener.onFetched(mArtUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]);
            }
        }
    }

    /** Told the art of a URL (big image and icon), or why it could not be fetched. */
    public static abstract class FetchListener {

        public abstract void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage);

        public void onError(String artUrl, Exception e) {
            Logger.writeExceptionFile(e);
        }
    }
}
