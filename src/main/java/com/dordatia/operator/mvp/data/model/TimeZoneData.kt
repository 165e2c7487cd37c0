/*
 * Holds three nullable strings that Gson reads from the JSON keys key_CN, key_EN and value, and
 * lets them travel as a Parcelable.
 */
package com.dordatia.operator.mvp.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TimeZoneData(
        @SerializedName(value = "key_CN")
        val keyCN: String?,
        @SerializedName(value = "key_EN")
        val keyEN: String?,
        @SerializedName(value = "value")
        val value: String?) : Parcelable {

    /**
     * writeString accepts null, so absent fields survive the round trip. createFromParcel reads
     * the strings back in this same order, and reordering either side would swap the fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(keyCN)
        parcel.writeString(keyEN)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeZoneData> {
        override fun createFromParcel(parcel: Parcel): TimeZoneData {
            return TimeZoneData(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<TimeZoneData?> {
            return arrayOfNulls(size)
        }

    }
}
