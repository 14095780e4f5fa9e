package com.ralrorix.android.utils

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encodes the sign-in and registration payload sent as the "data" parameter: AES-128 in CBC mode
 * with PKCS5 padding, a fixed key and IV, and the cipher text in Base64 without line breaks. The
 * server reads it back with the same key and IV.
 */
object EncryptionHelper {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    // 16 ASCII bytes each
    private const val KEY = "RalrorixSignKey1"
    private const val IV = "RalrorixSignIv01"

    /**
     * The UTF-8 bytes of data, encrypted and Base64 encoded (NO_WRAP).
     */
    @JvmStatic
    fun encrypt(data: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeySpec(KEY.toByteArray(Charsets.US_ASCII), "AES"),
                IvParameterSpec(IV.toByteArray(Charsets.US_ASCII)))
        return Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
