/*
 * Carries a value and time pair, both as nullable strings, that Gson fills from JSON keys of the
 * same names and that Android can flatten into a Parcel and rebuild.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Interval(
    @SerializedName("value") val value: String?,
    @SerializedName("time") val time: String?
):Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Interval> = object : Parcelable.Creator<Interval> {
            override fun createFromParcel(source: Parcel): Interval = Interval(
                source.readString(),
                source.readString()
            )
            override fun newArray(size: Int): Array<Interval?> = arrayOfNulls(size)
        }
    }
    override fun describeContents() = 0
    /**
     * Writes value before time, and createFromParcel reads them back in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
        dest.writeString(time)
    }
}
