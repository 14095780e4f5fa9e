package com.ralrorix.android.data

/**
 * A chat user's presence as stored in the Firebase Realtime Database: online or not, when it last
 * changed (milliseconds), and the room the user is typing in ("" when not typing). Firebase reads
 * and writes the public fields and needs the no-argument constructor.
 */
class FireBaseStatus {
    @JvmField var isOnline: Boolean = false
    @JvmField var timestamp: Long = 0L
    @JvmField var typingId: String = ""
}
