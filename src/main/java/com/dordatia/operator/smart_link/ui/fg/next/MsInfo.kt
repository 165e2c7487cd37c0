/*
 * Holds one site's fields in both directions: as the JSON command sent to the device and as its
 * reply, where sta and msg carry the result. Gson maps the fields by their SerializedName keys,
 * and the hand-written Parcelable support writes and rebuilds it through a Parcel.
 */
package com.dordatia.operator.smart_link.ui.fg.next

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MsInfo(
    @SerializedName("assetAlias")
    val assetAlias: String?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("msg")
    val msg: String? = null,//与服务器交互错误信息
    @SerializedName("siteName")
    val siteName: String?,
    @SerializedName("sta")
    val sta: Boolean? = null,//与服务器交互是否成功
    @SerializedName("sn")
    val sn: String?,
    @SerializedName("timeZone")
    val timeZone: String?,
    @SerializedName("timeZoneNum")
    val timeZoneNum: Double? = null
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable non-string field
     * comes after a flag int, with 0 meaning null, so sta=false is written as 1 then 0 and read
     * back as false.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else parcel.readDouble() }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(assetAlias)
        parcel.writeString(country)
        parcel.writeString(msg)
        parcel.writeString(siteName)
        if (sta == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (sta) 1 else 0)
        }
        parcel.writeString(sn)
        parcel.writeString(timeZone)
        if (timeZoneNum == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeDouble(timeZoneNum)
        }
    }

    /**
     * The object holds no file descriptors, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MsInfo> {
        override fun createFromParcel(parcel: Parcel): MsInfo {
            return MsInfo(parcel)
        }

        override fun newArray(size: Int): Array<MsInfo?> {
            return arrayOfNulls(size)
        }
    }
}
