/*
 * Builds and shows an AlertDialog with up to three buttons, each routed to one AlertDialogListener
 * callback with the caller's request code and a which value of 1 for positive, -1 for negative or
 * 0 for neutral. Callers use either the showMessage overloads, where the shorter one forwards with
 * cancelable set to true, or the nested Builder, which keeps the same settings in mutable fields
 * and reads them only when show() runs. An Activity context is checked for finishing or destroyed
 * before the dialog is created, and the negative button's text is recolored once the dialog
 * appears.
 */
package com.ralrorix.android.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.ralrorix.android.R
import com.ralrorix.android.interfaces.AlertDialogListener

import kotlin.jvm.JvmStatic

object AlertHelper {
    /**
     * Kept for callers that pass no cancelable flag; the dialog is always cancelable through this
     * overload.
     */
    @JvmStatic
    fun showMessage(
        context: Context,
        requestCode: Int,
        message: String,
        title: String,
        positiveBtnText: String,
        listener: AlertDialogListener,
        negativeBtnText: String,
        neutralButtonText: String
    ) {
        showMessage(
            context,
            requestCode,
            message,
            title,
            positiveBtnText,
            listener,
            negativeBtnText,
            neutralButtonText,
            true
        )
    }

    /**
     * A whitespace-only label such as " " counts as blank, so that button is left off the dialog.
     */
    @JvmStatic
    fun showMessage(
        context: Context,
        requestCode: Int,
        message: String,
        title: String,
        positiveBtnText: String,
        listener: AlertDialogListener,
        negativeBtnText: String,
        neutralButtonText: String,
        cancelable: Boolean = true
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setCancelable(cancelable)
        // With a blank positive label, no button exists that could send which = 1 to the listener.
        if (!positiveBtnText.isBlank()) {
            builder.setPositiveButton(
                positiveBtnText
            ) { di: DialogInterface, _: Int ->
                listener.onAlertDialogInteraction(requestCode, 1, di)
            }
        }
        if (!negativeBtnText.isBlank()) {
            builder.setNegativeButton(
                negativeBtnText
            ) { di: DialogInterface, _: Int ->
                listener.onAlertDialogInteraction(requestCode, -1, di)
            }
        }
        if (!neutralButtonText.isBlank()) {
            builder.setNeutralButton(
                neutralButtonText
            ) { di: DialogInterface, _: Int ->
                listener.onAlertDialogInteraction(requestCode, 0, di)
            }
        }
        // Only Activity contexts get the lifecycle check; showing over a finishing or destroyed
        // Activity is skipped and only logged.
        if (context is Activity) {
            if (!context.isFinishing && !context.isDestroyed) {
                val dialog = builder.create()
                // The recolor runs on show because an AlertDialog creates its buttons when it is
                // shown, not when the builder is configured.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(context.resources.getColor(R.color.text_secondary))
                }
                dialog.show()
            } else {
                Logger.d("AlertHelper: Can't show dialog activity destroyed", message)
            }
        } else {
            // Other contexts are shown directly, with no lifecycle check.
            val dialog = builder.create()
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(context.resources.getColor(R.color.text_secondary))
            }
            dialog.show()
        }
    }

    /**
     * Set the fields, then call show(); each call builds a fresh dialog from the current field
     * values, so one Builder can be changed and shown again.
     */
    class Builder(private val mContext: Context) {
        var message = ""
        var title = ""
        var positiveBtnText = ""
        var negativeBtnText = ""
        var neutralButtonText = ""
        /**
         * Passed to the listener when the caller never sets a request code, so callbacks still
         * carry 106.
         */
        var requestCode = 106
        /**
         * The default listener does nothing, so a click only closes the dialog.
         */
        var listener: AlertDialogListener = object : AlertDialogListener {
            override fun onAlertDialogInteraction(
                requestCode: Int,
                which: Int,
                mDialog: DialogInterface
            ) {
            }
        }
        /**
         * When true, the back key can dismiss the dialog without any call to the listener.
         */
        var cancelable = true
        fun show() {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage(message)
            builder.setTitle(title)
            builder.setCancelable(cancelable)
            // Uses the same blank-label rule and which values as showMessage.
            if (!positiveBtnText.isBlank()) {
                builder.setPositiveButton(
                    positiveBtnText
                ) { di: DialogInterface, _: Int ->
                    listener.onAlertDialogInteraction(
                        requestCode,
                        1,
                        di
                    )
                }
            }
            if (!negativeBtnText.isBlank()) {
                builder.setNegativeButton(
                    negativeBtnText
                ) { di: DialogInterface, _: Int ->
                    listener.onAlertDialogInteraction(
                        requestCode,
                        -1,
                        di
                    )
                }
            }
            if (!neutralButtonText.isBlank()) {
                builder.setNeutralButton(
                    neutralButtonText
                ) { di: DialogInterface, _: Int ->
                    listener.onAlertDialogInteraction(requestCode, 0, di)
                }
            }
            // Unlike showMessage, a finishing or destroyed Activity here drops the dialog with no
            // log entry.
            if (mContext is Activity) {
                if (!mContext.isFinishing && !mContext.isDestroyed) {
                    val dialog = builder.create()
                    dialog.setOnShowListener {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(mContext.resources.getColor(R.color.text_secondary))
                    }
                    dialog.show()
                }
            } else {
                val dialog = builder.create()
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(mContext.resources.getColor(R.color.text_secondary))
                }
                dialog.show()
            }
        }

    }
}
