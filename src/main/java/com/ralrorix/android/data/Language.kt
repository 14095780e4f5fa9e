/*
 * Holds one key and value pair that Gson reads from the JSON keys "key" and "val".
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class Language (@SerializedName("key")
                    var key : String = "",
                     @SerializedName("val")
                     var value : String = "")
