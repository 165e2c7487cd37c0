/*
 * Carries one x/y pair of chart values as nullable strings from the JSON keys "x" and "y",
 * parcelled as two strings written and read in that order.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Chart(
    @SerializedName("x")
    val x: String?,
    @SerializedName("y")
    val y: String?
):Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(x)
        parcel.writeString(y)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Chart> {
        override fun createFromParcel(parcel: Parcel): Chart {
            // Kotlin evaluates arguments left to right, so the first readString fills x and the
            // second fills y.
            return Chart(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Chart?> {
            return arrayOfNulls(size)
        }
    }
}
