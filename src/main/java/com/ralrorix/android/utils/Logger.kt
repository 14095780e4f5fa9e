/*
 * Sends log messages to several places at once. The level methods write to logcat, append the same
 * line to debug.txt in the app's internal logs folder, and forward it to Instabug's log and
 * Crashlytics breadcrumbs. The exception methods append full stack traces to that same file.
 * attachLogFile later hands debug.txt and log.txt to Instabug, and deleteLogFile removes
 * debug.txt. Every file operation catches its own exceptions, so logging failures never reach the
 * caller.
 */
package com.ralrorix.android.utils

import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import com.android.volley.VolleyError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.instabug.library.Instabug
import com.instabug.library.logging.InstabugLog
import com.ralrorix.android.singleton.App
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

object Logger {

    //debug
    @JvmStatic
    fun d(TAG: String, msg: Any?) {
        // A null message is dropped entirely: nothing goes to logcat, the file, Instabug or
        // Crashlytics.
        if (msg != null) {
            if (msg is String) {
                // Log.d returns the number of bytes written, so the file copy is made only when
                // logcat accepted the line.
                if (Log.d(TAG, msg) > 0) {
                    writeDebugFile(TAG, msg)
                }
            } else {
                if (Log.d(TAG, msg.toString()) > 0) {
                    writeDebugFile(TAG, msg.toString())
                }
            }
            // String templates call toString on non-string messages, so these lines match the text
            // sent to logcat.
            InstabugLog.d("$TAG : $msg")
            FirebaseCrashlytics.getInstance().log("$TAG : $msg")
        }
    }

    //error
    @JvmStatic
    fun e(TAG: String, msg: Any?) {
        if (msg != null) {
            if (msg is String) {
                if (Log.e(TAG, msg) > 0) {
                    writeDebugFile(TAG, msg)
                }
            } else {
                if (Log.e(TAG, msg.toString()) > 0) {
                    writeDebugFile(TAG, msg.toString())
                }
            }
            InstabugLog.e("$TAG : $msg")
            FirebaseCrashlytics.getInstance().log("$TAG : $msg")
        }
    }

    //info
    @JvmStatic
    fun i(TAG: String, msg: Any?) {
        if (msg != null) {
            if (msg is String) {
                if (Log.i(TAG, msg) > 0) {
                    writeDebugFile(TAG, msg)
                }
            } else {
                if (Log.i(TAG, msg.toString()) > 0) {
                    writeDebugFile(TAG, msg.toString())
                }
            }
            InstabugLog.i("$TAG : $msg")
            FirebaseCrashlytics.getInstance().log("$TAG : $msg")
        }
    }

    //warning
    @JvmStatic
    fun w(TAG: String, msg: Any?) {
        if (msg != null) {
            if (msg is String) {
                if (Log.w(TAG, msg) > 0) {
                    writeDebugFile(TAG, msg)
                }
            } else {
                if (Log.w(TAG, msg.toString()) > 0) {
                    writeDebugFile(TAG, msg.toString())
                }
            }
            InstabugLog.w("$TAG : $msg")
            FirebaseCrashlytics.getInstance().log("$TAG : $msg")
        }
    }

    @JvmStatic
    @JvmOverloads
    fun t(TAG: String = "default", msg: Any? = "default") {
        // Called with no arguments, this logs "default" under the tag "default".
        if (msg != null) {
            if (msg is String) {
                if (Log.e(TAG, msg) > 0) {
                    writeDebugFile(TAG, msg)
                }
            } else if (msg is ArrayList<*>) {
                // Each list element goes out separately under the tag plus its index, for example
                // "net 0", "net 1".
                for (i in 0 until msg.size) {
                    if (Log.e(TAG + " " + i, msg[i].toString()) > 0) {
                        writeDebugFile(TAG + " " + i, msg[i].toString())
                    }
                }
            } else if (msg is HashMap<*, *>) {
                // For maps, each key becomes the tag and the TAG argument is not used for these
                // lines.
                for ((key, value) in msg) {
                    if (Log.e(key.toString(), value.toString()) > 0) {
                        writeDebugFile(key.toString(), value.toString())
                    }
                }
            } else {
                if (Log.e(TAG, msg.toString()) > 0) {
                    writeDebugFile(TAG, msg.toString())
                }
            }
            // Lines go to logcat at error level but to Instabug at debug level, and the whole
            // message is sent as one line.
            InstabugLog.d("$TAG : $msg")
            FirebaseCrashlytics.getInstance().log("$TAG : $msg")
        }
    }

    @JvmStatic
    @JvmOverloads
    fun method(method: String = "METHOD ", lineNo: Any = " CALLED") {
        // Unlike the other methods, this never writes to debug.txt. It goes only to logcat,
        // Instabug and Crashlytics, under the tag "METHOD_" plus the method name.
        if (lineNo is String) {
            Log.e("METHOD_$method", lineNo)
        } else {
            Log.e("METHOD_$method", lineNo.toString())
        }
        InstabugLog.d("METHOD_$method : $lineNo")
        FirebaseCrashlytics.getInstance().log("METHOD_$method : $lineNo")
    }

    //Date and Time Generator
    private val dateTimeStamp: String
        get() {
            // Computed afresh on each access, so every file line is stamped with the time it was
            // written. The short date and time are formatted with the Canadian French locale.
            val c = Calendar.getInstance()
            val date1 = c.time
            return DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT, Locale.CANADA_FRENCH
            )
                .format(date1)
        }

    /**
     * Appends one formatted line to debug.txt, creating the file if needed, then asks the media
     * scanner to index it.
     */
    private fun writeDebugFile(logMessageTag: String, logMessage: String) {
        try {
            val location = Helper.getInternalAppPath("/MusicApp/logs/")
            val myFile = File(location.absolutePath, "debug.txt")
            if (!myFile.exists()) {
                myFile.createNewFile()
            }
            // Append mode makes each call add a line instead of replacing the file.
            val fileOutStream = FileWriter(myFile, true)
            val outWriter = BufferedWriter(fileOutStream)
            try {
                // Writes the line as "<stamp> [tag]:  message" followed by CRLF.
                outWriter.write(
                    String.format(
                        "<%1s> [%2s]:  %3s\r\n",
                        dateTimeStamp, logMessageTag, logMessage
                    )
                )
            } finally {
                // Closing in finally flushes the buffered text even when write throws.
                outWriter.close()
            }

            // Scan the file to MediaStore so users can see it in Android File Manager
            MediaScannerConnection.scanFile(
                App.getInstance(),
                arrayOf(myFile.toString()),
                null,
                null
            )
        } catch (ex: Exception) {
            // Calls Log.e directly rather than e(). Because e() calls writeDebugFile, a write
            // failure would otherwise recurse.
            Log.e("LoggerManager", "Unable to log exception to file.")
        }
    }

    @JvmStatic
    fun writeExceptionFile(exception: Throwable) {
        try {
            // The trace goes to standard error as well as to the file written below.
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Exception : ${exception.message}")
            val location = Helper.getInternalAppPath("/MusicApp/logs/")
            val myFile = File(location.absolutePath, "debug.txt")
            if (!myFile.exists()) {
                myFile.createNewFile()
            }

            //using this methoda as it will format the stack traces
            val p = PrintWriter(BufferedWriter(FileWriter(myFile, true)))
            // printStackTrace into the writer keeps the standard trace layout, including any
            // causes.
            exception.printStackTrace(p)
            // Closing flushes the buffered trace into the file.
            p.close()

            // Scan the file to MediaStore so users can see it in Android File Manager
            MediaScannerConnection.scanFile(
                App.getInstance(),
                arrayOf(myFile.toString()),
                null,
                null
            )
        } catch (ex: Exception) {
            // This is safe from looping because writeDebugFile reports its own failures only
            // through Log.e.
            e("LoggerManager", "Unable to log exception to file.")
        }
    }

    @JvmStatic
    fun logNetworkError(exception: VolleyError) {
        try {
            // networkResponse may be null, for example when no response arrived, and then the code
            // is logged as "null".
            FirebaseCrashlytics.getInstance()
                .log("RESPONSE_CODE : ${exception.networkResponse?.statusCode}")
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Exception : ${exception.message}")
            val location = Helper.getInternalAppPath("/MusicApp/logs/")
            val myFile = File(location.absolutePath, "debug.txt")
            if (!myFile.exists()) {
                myFile.createNewFile()
            }

            //using this methoda as it will format the stack traces
            val p = PrintWriter(BufferedWriter(FileWriter(myFile, true)))
            exception.printStackTrace(p)
            p.close()

            // Scan the file to MediaStore so users can see it in Android File Manager
            MediaScannerConnection.scanFile(
                App.getInstance(),
                arrayOf(myFile.toString()),
                null,
                null
            )
        } catch (ex: Exception) {
            e("LoggerManager", "Unable to log exception to file.")
        }
    }

    @JvmStatic
    fun attachLogFile() {
        try {
            // Runs before the existence checks below, so a log.txt produced here can be attached.
            Helper.writeSystemLog()

            val location = Helper.getInternalAppPath("/MusicApp/logs/")
            val myFile = File(location.absolutePath, "debug.txt")
            // These two lines go through the normal path into debug.txt, so the attached file ends
            // with its path and a session-ended marker.
            e("DebugFilePath", myFile.absolutePath)
            i("Logger", "*****************************************SESSION ENDED*****************************************")
            if (myFile.exists()) {
                // Each file is attached only if it exists, so a missing file is skipped without
                // error.
                Instabug.addFileAttachment(Uri.fromFile(myFile), myFile.name)
            }
            val sysFile = File(Helper.getInternalAppPath("/MusicApp/logs/").absolutePath, "log.txt")
            if (sysFile.exists()) {
                Instabug.addFileAttachment(Uri.fromFile(sysFile), sysFile.name)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            e("LogFilePath Exception", ex.message)
        }
    }

    @JvmStatic
    fun deleteLogFile() {
        try {
            val location = Helper.getInternalAppPath("/MusicApp/logs/")
            val myFile = File(location.absolutePath, "debug.txt")
            if (myFile.exists()) {
                // Only debug.txt is removed; log.txt in the same folder is left in place.
                myFile.delete()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            e("LogFilePath deleted", ex.message)
        }
    }

}
