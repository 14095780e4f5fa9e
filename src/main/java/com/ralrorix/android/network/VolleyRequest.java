/*
 * Wraps one API call as a builder whose getRequest turns it into a Volley Request. The Request
 * reads the builder's url, parameters, body flag and listeners directly, so changes made after
 * getRequest, such as the url rewrite on a redirect, reach the next getRequest. Parameters go both
 * into a JSON object and into a string map; GET calls put the map into the URL, and other calls
 * send either the JSON body or the map as the form body. Responses are cached by getCacheKey with
 * fixed expiry times unless skipCache is set, and they are parsed to JSONObject, JSONArray, String
 * or a Gson type.
 */
package com.ralrorix.android.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.TypeCastException;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyRequest<T> {
    private String tag = "";
    private String url;
    private HashMap<String, String> paramMap = new HashMap<>();
    private boolean skipCache;
    private Class<T> responseType;
    private Response.Listener<T> mListener;
    /**
     * POST is the default; only the four-argument constructor changes it.
     */
    private int method = Request.Method.POST;
    private JSONObject params = new JSONObject();
    private boolean hasRequestBody = false;
    /**
     * The default error listener logs the error and passes it to VolleyErrorHandler with the user
     * message turned on; errorListener replaces it.
     */
    private Response.ErrorListener errorListener = error -> {
        Logger.e(getTag() + " VOLLEY_ERROR", error.getMessage());
        VolleyErrorHandler.handle(App.getInstance(), this, error, true);
    };

    public VolleyRequest(int method, String url, Class<T> responseType, boolean skipCache) {
        this.method = method;
        this.url = url;
        this.responseType = responseType;
        this.skipCache = skipCache;
    }

    public VolleyRequest(String url, Class<T> responseType, boolean skipCache) {
        this.url = url;
        this.responseType = responseType;
        this.skipCache = skipCache;
    }

    /**
     * Each parameter is stored in both the JSON object and the map, because the body and the cache
     * key read different ones.
     */
    public VolleyRequest<T> putParam(String key, String value) {
        try {
            params.put(key, value);
            paramMap.put(key, value);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        return this;
    }

    public VolleyRequest<T> listener(Response.Listener<T> mListener) {
        this.mListener = mListener;
        return this;
    }

    public VolleyRequest<T> errorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    /**
     * This replaces the JSON object built by putParam, but paramMap and the cache key stay as they
     * are.
     */
    public void setRequestBody(JSONObject params) {
        this.params = params;

        hasRequestBody = !TextUtils.isEmpty(params.toString());
    }

    public String getTag() {
        return tag;
    }

    public JSONObject getParams() {
        return params;
    }

    public VolleyRequest<T> setTag(String TAG) {
        tag = TAG;
        return this;
    }

    public Request<T> getRequest() throws TypeCastException {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(url + " URL is Empty");
        }

        String requestUrl = url;
        // For GET the cache key, which is the url plus the encoded query, becomes the request URL,
        // so the parameters travel in the query string.
        if (method == Request.Method.GET) {
            requestUrl = getCacheKey();
        } else {
            Logger.t("API_PARAMS ", params);
        }

        Request<T> request = new Request<T>(method, requestUrl, errorListener) {
            private final Object mLock = new Object();

            // Clearing the listener under the lock means a response that arrives after cancel is
            // dropped and not delivered.
            @Override
            public void cancel() {
                super.cancel();
                synchronized (mLock) {
                    mListener = null;
                }
            }

            @Override
            public String getBodyContentType() {

                if (hasRequestBody) {

                    return "application/json; charset=UTF-8";
                } else {

                    return super.getBodyContentType();
                }
            }

            // Volley encodes this map as the form body only when getBody falls back to super.
            @Override
            protected Map<String, String> getParams() {

                return paramMap;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                if (hasRequestBody) {

                    return params.toString().getBytes(StandardCharsets.UTF_8);
                } else {

                    return super.getBody();
                }
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseString;
                    Cache.Entry entry = null;
                    // With skipCache the entry stays null, so the success result carries no cache
                    // entry.
                    if (skipCache)
                        responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    else {
                        entry = HttpHeaderParser.parseCacheHeaders(response);
                        // Volley returns null here when the server forbids caching; a fresh entry
                        // replaces it, so the response is cached anyway with the times set below.
                        if (entry == null) {
                            entry = new Cache.Entry();
                        }
                        final long now = System.currentTimeMillis();
                        // For a response at time t: softTtl is t+180000 and ttl is t+86400000.
                        // Within 3 minutes the cache answers alone; after that, until 24 hours,
                        // the cached copy is delivered and then refreshed; after 24 hours the
                        // request goes to the network.
                        long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes (ms)
                        long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours (ms)
                        long softExpire = now + cacheHitButRefreshed;
                        long ttl = now + cacheExpired;

                        entry.data = response.data;
                        entry.softTtl = softExpire;
                        entry.ttl = ttl;
                        entry.responseHeaders = response.headers;
                        responseString = new String(response.data, HttpHeaderParser.parseCharset(entry.responseHeaders));
                    }
                    try {
                        // The unchecked casts rely on T matching responseType; any other type is
                        // parsed with Gson.
                        if (responseType.equals(JSONObject.class)) {
                            return Response.success((T) new JSONObject(responseString), entry);
                        } else if (responseType.equals(JSONArray.class)) {
                            return Response.success((T) new JSONArray(responseString), entry);
                        } else if (responseType.equals(String.class)) {
                            return Response.success((T) responseString, entry);
                        } else {
                            return Response.success(new Gson().fromJson(responseString, responseType), entry);
                        }
                    } catch (Exception e) {
                        Logger.e("VOLLEY_EXCEPTION_" + VolleyRequest.this.getTag(), params.toString());
                        Logger.writeExceptionFile(e);
                        RequestManager.getInstance().clearCache(getCacheKey());
                        return Response.error(new ParseError(e));
                    }

                } catch (Exception e) {
                    Logger.e("VOLLEY_EXCEPTION_" + VolleyRequest.this.getTag(), params.toString());
                    Logger.writeExceptionFile(e);
                    RequestManager.getInstance().clearCache(getCacheKey());
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public String getCacheKey() {
                return VolleyRequest.this.getCacheKey();
            }

            @Override
            protected void deliverResponse(T response) {
                Response.Listener<T> listener;
                // The listener is read under the same lock that cancel uses, and then called
                // outside it.
                synchronized (mLock) {
                    listener = mListener;
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void deliverError(VolleyError error) {
                try {
                    if (error.networkResponse != null
                            && (error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            error.networkResponse.statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                        String newUrl = error.networkResponse.headers.get("Location");
                        Logger.t("Redirected ", url + " to " + newUrl);
                        url = newUrl;
                        RequestManager.getInstance().addToRequestQueue(VolleyRequest.this, tag);
                    } else {
                        super.deliverError(error);
                    }
                } catch (Exception e) {

                    super.deliverError(error);
                    e.printStackTrace();
                }
            }
        };
        // skipCache turns off Volley's cache for this request, both for reading and for writing.
        request.setShouldCache(!skipCache);
        request.setTag(tag);
        return request;
    }

    /**
     * With no parameters the key is the bare url. With url "/search" and q="a b" it is
     * "/search?q=a+b". The order of the parameters follows HashMap iteration, and if encoding
     * throws, the key falls back to the bare url.
     */
    public String getCacheKey() {
        try {
            if (paramMap.size() == 0) return url;
            StringBuilder paramString = new StringBuilder();
            for (String key : paramMap.keySet()) {
                if (paramString.length() == 0) paramString.append("?");
                else paramString.append("&");
                paramString.append(key).append("=").append(URLEncoder.encode(paramMap.get(key)));
            }
            return url.concat(paramString.toString());
        } catch (Exception e) {
            return url;
        }
    }
}
