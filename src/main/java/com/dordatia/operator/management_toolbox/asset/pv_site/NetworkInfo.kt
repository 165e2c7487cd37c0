/*
 * Holds network details of a device as four nullable strings, mac, gatewayIP, mark and ip, filled
 * by Gson and carried between Android components in a Parcel.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NetworkInfo(
    @SerializedName("mac") val mac: String?,
    @SerializedName("gatewayIP") val gatewayIP: String?,
    @SerializedName("mark") val mark: String?,
    @SerializedName("ip") val ip: String?
):Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkInfo> = object : Parcelable.Creator<NetworkInfo> {
            override fun createFromParcel(source: Parcel): NetworkInfo = NetworkInfo(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString()
            )
            override fun newArray(size: Int): Array<NetworkInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    /**
     * Strings go out in declaration order, and createFromParcel passes its four reads positionally
     * to the constructor, so reordering either side swaps fields silently.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mac)
        dest.writeString(gatewayIP)
        dest.writeString(mark)
        dest.writeString(ip)
    }
}
