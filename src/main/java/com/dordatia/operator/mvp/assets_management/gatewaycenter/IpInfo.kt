/*
 * Wraps a gateway MAC address string read from JSON and makes it Parcelable; its parcel format is
 * a single nullable string, written by writeToParcel and read back by the Parcel constructor.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IpInfo(
        @SerializedName("gatewayMac")
        val gatewayMac: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString keeps null, so this field needs no presence flag.
        parcel.writeString(gatewayMac)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IpInfo> {
            override fun createFromParcel(parcel: Parcel): IpInfo {
                return IpInfo(parcel)
            }

            override fun newArray(size: Int): Array<IpInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
