package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A comment on an album, playlist or program, or a reply to one. The keys are the parameter names
 * the comment requests send; parentid is "P" for a top-level comment and the parent's id for a
 * reply. userVote holds "1" after an up vote and "0" after a down vote.
 */
data class Comment(
    @SerializedName("id") var id: String = "",
    @SerializedName("postid") var postid: String = "",
    @SerializedName("parentid") var parentid: String = "",
    @SerializedName("comments") var comments: String = "",
    @SerializedName("userid") var userid: String = "",
    @SerializedName("username") var username: String = "",
    @SerializedName("userimg") var userimg: String = "",
    @SerializedName("upvote") var upvote: Int = 0,
    @SerializedName("userVote") var userVote: String = "",
    @SerializedName("totalchild") var totalchild: Int = 0,
    @SerializedName("url") var url: String = "",
    @SerializedName("platform") var platform: String = "",
    @SerializedName("deviceid") var deviceid: String = "",
    @SerializedName("country") var country: String = "",
    @SerializedName("region") var region: String = "",
    @SerializedName("city") var city: String = "",
    @SerializedName("ip") var ip: String = ""
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null string reads back
     * as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(postid)
        parcel.writeString(parentid)
        parcel.writeString(comments)
        parcel.writeString(userid)
        parcel.writeString(username)
        parcel.writeString(userimg)
        parcel.writeInt(upvote)
        parcel.writeString(userVote)
        parcel.writeInt(totalchild)
        parcel.writeString(url)
        parcel.writeString(platform)
        parcel.writeString(deviceid)
        parcel.writeString(country)
        parcel.writeString(region)
        parcel.writeString(city)
        parcel.writeString(ip)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }
}
