/*
 * Holds one chat message sent to one receiver or to a group, with optional image, delivery state
 * and a free-form data map. Two messages count as the same when sender, receiver and timestamp
 * match, whatever their text or other fields.
 */
package com.ralrorix.android.data

import android.text.TextUtils

data class Message(var idSender: String="",
              var senderName: String="",
              var idReceiver: String="",
              var text: String="",
              var image: String="",
              var isGroup: Boolean = false,
              var messageState : Int = 0,
              var timestamp: Long = 0,
              var data:HashMap<String, Any> = HashMap()) {

    fun hasImage(): Boolean {
        return !TextUtils.isEmpty(image)
    }


    override fun equals(other: Any?): Boolean{
        return if(other is Message){
            idSender == other.idSender && idReceiver == other.idReceiver && timestamp == other.timestamp
        }else{
            false
        }
    }

    /**
     * Combines the three fields that equals compares, so equal messages get the same hash.
     */
    override fun hashCode(): Int {
        var result = idSender.hashCode()
        result = 31 * result + idReceiver.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    companion object {
        /**
         * Values for messageState; its default of 0 is STATE_PENDING.
         */
        const val STATE_PENDING: Int = 0
        const val STATE_SENT: Int = 1
        const val STATE_DELIVERED: Int = 2

        @JvmField
        var TYPING_ID = "TYPING"
        @JvmField
        var DATA_TYPE = "DATA_TYPE"
        @JvmField
        var DATA_ID = "DATA_ID"
    }
}
