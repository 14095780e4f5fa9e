/*
 * Keeps one process-wide Volley request queue, created from the application instance, behind a
 * lazily built singleton. addToRequestQueue logs the request, tags it, turns its VolleyRequest
 * into a Volley Request, sets a retry policy and queues it. The cache helpers and cancelRequest
 * work on that same queue, using the keys from VolleyRequest.getCacheKey and the tags set here.
 */
package com.ralrorix.android.network;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.instabug.library.logging.InstabugLog;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;

public class RequestManager {
    private static RequestManager mInstance;
    private RequestQueue mRequestQueue;

    private RequestManager() {
        mRequestQueue = getRequestQueue();
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(App.getInstance());
        }

        return mRequestQueue;
    }

    /**
     * The method is synchronized, so threads that call it at the same time cannot build two
     * managers with separate queues.
     */
    public synchronized static RequestManager getInstance() {
        if (mInstance == null) {
            mInstance = new RequestManager();
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(VolleyRequest<T> requester, String TAG) {
        if (App.isDebug) {
            Logger.d("API_REQUEST", TAG + " : " + requester.getCacheKey());
            InstabugLog.d(TAG + " " + requester.getCacheKey());
        } else {
            Logger.d("API_REQUEST", TAG);
        }
        // The tag is set before getRequest, which copies it onto the built Request, so
        // cancelRequest with the same tag reaches it.
        requester.setTag(TAG);
        Request<T> request = requester.getRequest();
        // Initial timeout of 0 ms, one retry, and a backoff multiplier of 1.0, so the retry
        // timeout does not grow.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        getRequestQueue().add(request);
    }

    public Cache.Entry getCache(String key) {
        return getRequestQueue().getCache().get(key);
    }

    public void clearCache(String key) {
        // Passing true expires the entry fully, so the next request for this key goes to the
        // network instead of being served from the cache.
        getRequestQueue().getCache().invalidate(key, true);
    }

    public void cancelRequest(Object tag) {
        getRequestQueue().cancelAll(tag);
    }
}
