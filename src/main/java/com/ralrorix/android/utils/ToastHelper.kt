/*
 * Wraps Toast.makeText for short, long and debug-only messages. A null message is ignored, and any
 * other object is shown through its toString. showTest displays only when App.isDebug is true, so
 * its messages never appear otherwise.
 */
package com.ralrorix.android.utils

import android.content.Context
import android.widget.Toast
import com.ralrorix.android.singleton.App

object ToastHelper {

    /* Method to show Toast */
    @JvmStatic
    fun showShort(context: Context, msg: Any?) {
        when (msg) {
            null -> return
            is String -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(context, msg.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun showContentNotAvailableToast(context: Context) {
        // Always shows the same fixed text at short duration through showShort.
        showShort(context, "Content is not available in this region")
    }

    @JvmStatic
    fun showLong(context: Context, msg: Any?) {
        when (msg) {
            null -> return
            is String -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            else -> Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show()
        }
    }

    @JvmStatic
    fun showTest(context: Context, msg: Any?) {
        if (App.isDebug && msg != null) {
            when (msg) {
                is String -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                else -> Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

}
