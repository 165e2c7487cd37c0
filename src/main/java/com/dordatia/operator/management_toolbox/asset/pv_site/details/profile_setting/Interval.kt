/*
 * Pairs a time string with an optional double value from the time and value JSON keys and makes
 * them Parcelable. The string goes through writeString, which handles null itself. The double
 * needs an int flag because a primitive double cannot mark absence.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Interval(
        @SerializedName("time")
        val time:String?,
        @SerializedName("value")
        val value:Double?):Parcelable {
        /**
         * Reads in writeToParcel's order: the string, then the flag, and the double only when the
         * flag is nonzero.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble()

        ) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(time)
                if (value == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(value)
                }
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Interval> {
                        override fun createFromParcel(parcel: Parcel): Interval {
                                return Interval(parcel)
                        }

                        override fun newArray(size: Int): Array<Interval?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
