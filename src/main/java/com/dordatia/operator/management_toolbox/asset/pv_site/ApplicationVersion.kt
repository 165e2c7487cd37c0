/*
 * Holds a version string and its time, filled by Gson from the JSON keys "value" and "time", and
 * makes them Parcelable by writing and then reading both strings in one fixed order.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ApplicationVersion(
    @SerializedName("value")
    val value: String?,
    @SerializedName("time")
    val time: String?
):Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null, so these nullable strings need no presence flag.
        parcel.writeString(value)
        parcel.writeString(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApplicationVersion> {
        override fun createFromParcel(parcel: Parcel): ApplicationVersion {
            // Reads value first and then time, matching the write order.
            return ApplicationVersion(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ApplicationVersion?> {
            return arrayOfNulls(size)
        }
    }

}
