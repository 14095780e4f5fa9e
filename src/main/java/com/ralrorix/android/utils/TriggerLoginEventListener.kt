/*
 * Handles a referral-resolving JSON reply with toasts. A "name" field means success, phrased as an
 * existing or a new connection; any other reply shows its "error" text or a fallback message.
 */
package com.ralrorix.android.utils

import com.android.volley.Response
import com.ralrorix.android.singleton.App

import org.json.JSONObject

internal object TriggerLoginEventListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.has("name")) {
            try {
                // A missing alreadyFriend flag counts as a new connection and gets the longer
                // toast.
                if (response.optBoolean("alreadyFriend", false)) {
                    ToastHelper.showShort(App.getInstance(), "You are already connected with " + response.getString("name"))
                } else {
                    ToastHelper.showLong(App.getInstance(), "You are now connected with " + response.getString("name"))
                }
            } catch (e: java.lang.Exception) {
                // If reading the name fails, the exception is logged and then the same error toast
                // as the else branch is shown.
                Logger.writeExceptionFile(e)
                ToastHelper.showShort(App.getInstance(), response.optString("error", "Resolving referral failed!"))
            }
        } else {
            ToastHelper.showShort(App.getInstance(), response.optString("error", "Resolving referral failed!"))
        }
    }
}
