package com.ralrorix.android.utils

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Bitmap encoding for chat image messages, which travel inline as Base64 text (ChatAdapter
 * decodes them with Base64.DEFAULT).
 */
object BitmapHelper {

    /** Longest side of an image sent in a chat message, in pixels. */
    private const val MAX_CHAT_IMAGE_SIZE = 1024
    private const val JPEG_QUALITY = 80

    /**
     * The image as Base64 JPEG text, scaled down first when its longest side exceeds
     * MAX_CHAT_IMAGE_SIZE.
     */
    @JvmStatic
    fun encodeBase64(image: Bitmap): String {
        val longestSide = Math.max(image.width, image.height)
        val scaled = if (longestSide > MAX_CHAT_IMAGE_SIZE) {
            val ratio = MAX_CHAT_IMAGE_SIZE.toFloat() / longestSide
            Bitmap.createScaledBitmap(image, Math.round(image.width * ratio), Math.round(image.height * ratio), true)
        } else {
            image
        }
        val outputStream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }
}
