/*
 * Volley error callback bound to one request; every failure is forwarded with that request and the
 * application context to VolleyErrorHandler.
 */
package com.ralrorix.android.utils

import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.singleton.App

internal class RegisterFcmTokenErrorListener(private val request: VolleyRequest<*>) : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError) {
        // The context comes from App.getInstance(), so the listener needs none of its own.
        VolleyErrorHandler.handle(App.getInstance(), request, volleyError, false)
    }
}
