/*
 * Stateless helpers that turn the clock, epoch numbers and date strings into display text. Each
 * call builds its own SimpleDateFormat with the default locale, so no formatter is shared between
 * calls or threads. The relative-time helpers take elapsed seconds from now and divide them in
 * truncating steps of 60, 60, 24, 7, 4 and 12. The duration helpers format a number as a UTC time
 * of day and rebuild the text from its H, mm and ss parts. Most failures are caught and replaced
 * with a fallback such as "Today", the current time, "00:00" or an empty string.
 */
package com.ralrorix.android.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeStampUtils {

    /**
     * Integer division truncates toward zero, and zones west of GMT give a negative text. For
     * example, an offset of 19800000 ms gives "330".
     */
    @JvmStatic
    fun getTimeZoneOffset(): String {
            val calendar = Calendar.getInstance() // Calendar in the default timezone
            val timeZone = calendar.timeZone
            // Current offset from GMT in milliseconds, including daylight saving time
            val gmtOffset = timeZone.getOffset(calendar.timeInMillis)
            // Offset time zone in minutes
            return (gmtOffset / 60 / 1000).toString()
    }

    @JvmStatic
    fun getCurrentTimeStamp():String {
            // Uses the same pattern as getLongToTimeStamp, which returns this value when its input
            // cannot be converted.
            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            )
            return dateFormat.format(Date())
    }


    /**
     * Returns whole epoch seconds, not milliseconds, truncated by integer division. For example,
     * 12345 ms gives "12".
     */
    @JvmStatic
    fun getCurrentTimeMillis(): String = (System.currentTimeMillis() / 1000).toString()

    @JvmStatic
    fun getTimeStampToDateFormat(timestamp:String): String {
        // Reads 12-hour "MM/dd/yyyy hh:mm:ss a" text and writes "MMM dd,yyyy". Blank input returns
        // an empty string without parsing.
        return if(timestamp.isNotBlank()) {
            val dateFormatInput = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault())
            val dateFormatOutput = SimpleDateFormat("MMM dd,yyyy", Locale.getDefault())

            // Starts as the current date, so input that cannot be parsed prints today's date
            // instead of throwing.
            var date = Date()
            try {
                date = dateFormatInput.parse(timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dateFormatOutput.format(date)
        } else
            ""
    }

    @JvmStatic
    fun getCurrentTime(): String {
        // Gives only the time of day on a 24-hour clock, with no date part.
        val dateFormat = SimpleDateFormat(
            "HH:mm:ss",
            Locale.getDefault()
        )
        return dateFormat.format(Date())
    }


    @JvmStatic
    fun getLongToTimeStamp(timestamp:String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Falls back to the current time stamp when the input is not a number
        var date = getCurrentTimeStamp()
        try {
            // The input is epoch seconds and must be a whole number. Text such as "12.5" or ""
            // makes toLong throw, and the fallback stays. For example, "60" prints one minute
            // after the epoch in the default time zone.
            date = formatter.format(Date(timestamp.toLong()*1000))

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return date
    }
    /**
     * To print the Time or Date based on selected precision
     * @param fromTimestamp timestamp in seconds, or in milliseconds when minuteAccurate is set
     * @param minuteAccurate whether hours, minutes and seconds are shown instead of "Today"
     * @return the elapsed time as text
     */
    @JvmStatic
    @JvmOverloads
    fun printTimeDifferenceFromSeconds(fromTimestamp: Long, minuteAccurate: Boolean = false):String{
            // The catch is empty, so "Today" is also the result whenever anything throws.
            var ret="Today"
            try {

                val c = Calendar.getInstance(Locale.getDefault())
                val currentTimestamp = c.time.time //milli
                // With minuteAccurate the input is taken as milliseconds, otherwise as seconds.
                val millisPerUnit: Long = if (minuteAccurate) 1 else 1000
                // different is whole seconds elapsed. A timestamp in the future makes it negative,
                // which lands in the under-a-minute branch.
                val different = (currentTimestamp - millisPerUnit * fromTimestamp) / 1000

                // Each level divides by the next unit only after the smaller unit has reached its
                // limit. For example, 200000 s gives 3333 min, then 55 h, then 2 days, so the
                // result is "2 days ago".
                if (different >= 60) {
                    var elapsed = different / 60
                    if (elapsed < 60) {
                        // Without minuteAccurate, anything under 24 elapsed hours reads "Today",
                        // even if the moment was on the previous calendar day.
                        if (minuteAccurate) {
                            ret = if (elapsed == 1L) "$elapsed minute ago" else "$elapsed minutes ago"
                        } else {
                            ret = "Today"
                        }
                    } else {
                        elapsed /= 60
                        if (elapsed < 24) {
                            ret = if (minuteAccurate) (if (elapsed == 1L) "$elapsed hour ago" else "$elapsed hours ago") else "Today"
                        } else {
                            elapsed /= 24
                            if (elapsed < 7) {
                                ret = if (elapsed == 1L) "$elapsed day ago" else "$elapsed days ago"
                            } else {
                                // A month here is 4 weeks (28 days) and a year is 12 such months
                                // (336 days). For example, 40 days gives 5 weeks, then 1 month, so
                                // the result is "1 month ago".
                                elapsed /= 7
                                if (elapsed < 4) {
                                    ret = if (elapsed == 1L) "$elapsed week ago" else "$elapsed weeks ago"
                                } else {
                                    elapsed /= 4
                                    if (elapsed < 12) {
                                        ret = if (elapsed == 1L) "$elapsed month ago" else "$elapsed months ago"
                                    } else {
                                        elapsed /= 12
                                        ret = if (elapsed == 1L) "$elapsed year ago" else "$elapsed years ago"
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Under a minute with minuteAccurate, the result is "N seconds ago", "1 second
                    // ago", or " Now" (with a leading space) for zero or negative elapsed time.
                    // Without the flag, the result is "Today".
                    ret = if (minuteAccurate) if (different > 1) "$different seconds ago" else if (different == 1L) "$different second ago" else " Now" else "Today"
                }
            } catch (e: Exception) {
            }

            return ret
        }

    @JvmStatic
    fun printTimeDifferenceFromSeconds(fromDateString: String, fromDateFormat: String):String{
        var ret = "Today"
        try {
            //Date/time pattern of input date
            val df = SimpleDateFormat(fromDateFormat, Locale.getDefault())
            val fromDate = df.parse(fromDateString)
            val curDate = Date()
            val currentTimestamp = curDate.time //milli
            val different = (currentTimestamp - fromDate.time) / 1000
            val minutes: Long
            // A date equal to now fails before() and also yields "Today".
            if (fromDate.before(curDate)) {
                minutes = different / 60
                // Day, week, month and year use the same 7/4/12 truncating steps as the numeric
                // overload.
                val day: Long = minutes / 60 / 24
                val week = day / 7
                val month = week / 4
                val year = month / 12
                // Larger units are tested first. For example, 30 days gives week 4 and month 1, so
                // the result is "1 month ago" rather than "4 weeks ago".
                if (year > 0) {
                    ret = if (year == 1L) "$year year ago" else "$year years ago"
                } else if (month > 0) {
                    ret = if (month == 1L) "$month month ago" else "$month months ago"
                } else if (week > 0) {
                    ret = if (week == 1L) "$week week ago" else "$week weeks ago"
                } else if (day > 0) {
                    ret = if (day == 1L) "$day day ago" else "$day days ago"
                }
            } else {
                ret = "Today"
            }
        } catch (e: ParseException) {
        }

        return ret
    }

    @JvmStatic
    fun getDurationFromSeconds(durationStr: String?): String{
        return try {
            val duration = if (durationStr != null) durationStr.toFloat() else 0f
            val str = StringBuilder()
            // UTC keeps the local offset out of the hour field, so the time of day equals the
            // duration. Because H runs from 0 to 23, 90000 s wraps to "1:00:00".
            val timeZone = TimeZone.getTimeZone("UTC")
            val sdf = SimpleDateFormat("H:mm:ss", Locale.getDefault())
            sdf.timeZone = timeZone
            // toLong truncates fractions, so "125.9" is treated as 125 s.
            val dateString = sdf.format(Date((duration * 1000).toLong()))
            val parts = dateString.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val hours = Integer.parseInt(parts[0])
            val minutes = Integer.parseInt(parts[1])
            val seconds = parts[2]
            if (hours != 0) {
                str.append(hours.toString() + ":")
            }
            if (hours != 0) {
                // Minutes are zero-padded only when an hour part precedes them. The two branches
                // for 1 to 9 minutes without hours append the same text.
                if (minutes == 0) {
                    str.append("00:")
                } else if (minutes != 0 && minutes <= 9) {
                    str.append("0$minutes:")
                } else {
                    str.append("$minutes:")
                }
            } else {
                if (minutes == 0) {
                    str.append("0:")
                } else if (minutes != 0 && minutes <= 9) {
                    str.append("$minutes:")
                } else {
                    str.append("$minutes:")
                }
            }
            str.append(seconds)
            str.toString()
        } catch (e: Exception) {
            "00:00"
        }
    }

    @JvmStatic
    fun getDurationStringFromSeconds(durationStr: String?): String {
        return try {
            val duration = if (durationStr != null) durationStr.toFloat() else 0f
            val str = StringBuilder()
            val timeZone = TimeZone.getTimeZone("UTC")
            val sdf = SimpleDateFormat("H:mm:ss", Locale.getDefault())
            sdf.timeZone = timeZone
            val dateString = sdf.format(Date((duration * 1000).toLong()))
            val parts = dateString.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val hours = Integer.parseInt(parts[0])
            val minutes = Integer.parseInt(parts[1])
            if (hours != 0) {
                // Only an hour value of exactly 1 uses the singular "hr".
                str.append(if (hours.toString() == "1") "$hours hr " else "$hours hrs ")
            }
            if (hours != 0) {
                if (minutes == 0) {
                    str.append("0  min ")
                } else if (minutes != 0 && minutes <= 9) {
                    str.append("0$minutes  min ")
                } else {
                    str.append("$minutes min ")
                }
            } else {
                if (minutes == 0) {
                    str.append("0  min ")
                } else if (minutes != 0 && minutes <= 9) {
                    str.append("$minutes min ")
                } else {
                    str.append("$minutes min ")
                }
            }
            str.toString()
        } catch (e: Exception) {
            ""
        }
    }
    @JvmStatic
    fun getDurationFromMillis(durationStr: String?): String{
        return try {
            val duration = if (durationStr != null) durationStr.toFloat() else 0f
            val str = StringBuilder()
            val timeZone = TimeZone.getTimeZone("UTC")
            val sdf = SimpleDateFormat("H:mm:ss", Locale.getDefault())
            sdf.timeZone = timeZone
            val dateString = sdf.format(Date(duration.toLong()))
            val parts = dateString.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val hours = Integer.parseInt(parts[0])
            val minutes = Integer.parseInt(parts[1])
            val seconds = parts[2]
            if (hours != 0) {
                str.append(hours.toString() + ":")
            }
            if (hours != 0) {
                if (minutes == 0) {
                    str.append("00:")
                } else if (minutes != 0 && minutes <= 9) {
                    str.append("0$minutes:")
                } else {
                    str.append("$minutes:")
                }
            } else {
                if (minutes == 0) {
                    str.append("0:")
                } else if (minutes != 0 && minutes <= 9) {
                    str.append("$minutes:")
                } else {
                    str.append("$minutes:")
                }
            }
            str.append(seconds)
            str.toString()
        } catch (e: Exception) {
            "00:00"
        }
    }
    @JvmStatic
    fun getChatDateTime(timestamp: Long): String {
        val dateTime: String
        val sdf: SimpleDateFormat
        val fromDate = Date(timestamp)
        val curDate = Date()
        val currentTimestamp = curDate.time //milli
        val different = (currentTimestamp - timestamp) / 1000
        val minute = different / 60
        // Because month and year counts are derived from weeks, this is true exactly when at least
        // 7 days have elapsed. The year is added to the pattern once 48 weeks have passed.
        if (minute / 60 / 24 / 7 / 4 / 12 > 0 || minute / 60 / 24 / 7 / 4 > 0 || minute / 60 / 24 / 7 > 0) {
            val dateFormat = if (minute / 60 / 24 / 7 / 4 / 12 == 0L) "MMM d, h:mm a" else "MMM d,yyyy h:mm a"
            sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
            dateTime = sdf.format(fromDate)
        } else if (minute / 60 / 24 > 0) {
            // Exactly one elapsed day prints "Yesterday," and 2 to 6 days print the weekday, such
            // as "EEE, h:mm a" after 3 days.
            sdf = if (minute / 60 / 24 == 1L) {
                SimpleDateFormat("'Yesterday,' h:mm a", Locale.getDefault())
            } else {
                SimpleDateFormat("EEE, h:mm a", Locale.getDefault())
            }
            dateTime = sdf.format(fromDate)
        } else {
            // Under 24 hours, including future timestamps with a negative difference, the time is
            // printed after "Today,".
            sdf = SimpleDateFormat("'Today,' h:mm a", Locale.getDefault())
            dateTime = sdf.format(fromDate)
        }
        return dateTime
    }
}
