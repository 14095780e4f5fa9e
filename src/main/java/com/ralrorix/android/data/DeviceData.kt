/*
 * Pairs a name and an address, bound by Gson to same-named JSON keys.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class DeviceData(
    @SerializedName("name")
    var name: String = "",
    @SerializedName("address")
    var address: String = ""
)
