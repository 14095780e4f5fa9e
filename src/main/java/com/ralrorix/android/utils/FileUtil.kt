package com.ralrorix.android.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Files behind the URIs other apps hand over, e.g. an audio file opened with the app.
 */
object FileUtil {

    /**
     * The file system path of a file:// URI, a document of the external storage or media
     * providers, or any content:// URI whose provider has a "_data" column; null when the URI
     * names no local file.
     */
    @JvmStatic
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, true)) return uri.path

        if (DocumentsContract.isDocumentUri(context, uri)) {
            val documentId = DocumentsContract.getDocumentId(uri)
            val parts = documentId.split(":")
            when (uri.authority) {
                // "primary:Music/a.mp3" is Music/a.mp3 on the primary storage.
                "com.android.externalstorage.documents" -> {
                    if ("primary".equals(parts[0], true) && parts.size > 1) {
                        return Environment.getExternalStorageDirectory().path + "/" + parts[1]
                    }
                }
                // "audio:42" is row 42 of the audio media table.
                "com.android.providers.media.documents" -> {
                    val contentUri = when (parts[0]) {
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        else -> null
                    }
                    if (contentUri != null && parts.size > 1) {
                        return getDataColumn(context, contentUri, "_id=?", arrayOf(parts[1]))
                    }
                }
                // A download's id, or "raw:<path>" for downloads kept as plain files.
                "com.android.providers.downloads.documents" -> {
                    if (documentId.startsWith("raw:")) return documentId.substring(4)
                    if (documentId.all { it.isDigit() }) {
                        val downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), documentId.toLong())
                        return getDataColumn(context, downloadUri, null, null)
                    }
                }
            }
            return null
        }

        if ("content".equals(uri.scheme, true)) return getDataColumn(context, uri, null, null)
        return null
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (index >= 0) return cursor.getString(index)
                }
            }
        } catch (e: Exception) {
            Logger.writeExceptionFile(e)
        }
        return null
    }
}
