/*
 * Logs a failed request's tag, parameters, message and status code, and then handles the failure
 * by its kind. For any error other than NoConnectionError, including a null error, it can show the
 * user an error message and drops the cached response for the request's key.
 */
package com.ralrorix.android.network;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;

public class VolleyErrorHandler {

    public static void handle(Context context, VolleyRequest requester, VolleyError error, boolean notification) {
        Logger.e("VOLLEY_ERROR_TAG", requester.getTag());
        Logger.e("VOLLEY_ERROR_PARAMS", requester.getParams());
        if (error != null) {
            Logger.e("VOLLEY_ERROR_MESSAGE", error.getMessage());
            if (error.networkResponse != null)
                Logger.e("VOLLEY_ERROR_CODE", error.networkResponse.statusCode);
        }
        // Offline failures keep the cache entry, so it can still serve the next attempt, and show
        // no message; other failures remove the entry so the same response is not reused.
        if (!(error instanceof NoConnectionError)) {
            if (notification) Helper.errorMessage(context);
            RequestManager.getInstance().clearCache(requester.getCacheKey());
        }
        Logger.logNetworkError(error);
    }
}
