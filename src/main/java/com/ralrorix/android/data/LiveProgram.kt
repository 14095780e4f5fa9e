/*
 * Describes one program on a channel as Gson reads it from JSON. The duration and the start and
 * end times stay raw strings and are never parsed here. Since every field has a default, a missing
 * key leaves an empty string or false.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class LiveProgram(@SerializedName("duration")
                       var durationInMin : String = "",
                       @SerializedName("end_time")
                       var endTime : String = "",
                       @SerializedName("program_name")
                       var programName : String = "",
                       @SerializedName("start_time")
                       var startTime : String = "",
                       @SerializedName("chId")
                       var chId : String = "",
                       @SerializedName("live")
                       var isLive : Boolean = false)
