package com.ralrorix.android.data

/**
 * The payload of the last custom data notification. FirebaseCustomNotificationService writes it
 * from the message's data map and reads it back when it posts the notification; a key missing
 * from the map leaves its field null.
 */
object Config {
    @JvmField var title: String? = null
    @JvmField var body: String? = null
    @JvmField var link: String? = null
    @JvmField var imageUrl: String? = null
    @JvmField var channelId: String? = null
    @JvmField var id: String? = null
    @JvmField var msgId: String? = null
}
