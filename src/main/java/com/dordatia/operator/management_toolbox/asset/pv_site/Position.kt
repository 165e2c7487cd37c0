/*
 * Holds a longitude/latitude pair that Gson fills from JSON keys of the same names and that
 * Android can flatten into a Parcel and rebuild. For each coordinate, writeToParcel writes an int
 * presence flag, and writes the double only when the coordinate is present. The Parcel constructor
 * reads the fields back in that same order.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Position(
        @SerializedName("longitude")
        val longitude:Double?,
        @SerializedName("latitude")
        val latitude:Double?):Parcelable {
        /**
         * Reads a flag before each value. A 0 flag yields null and no double is consumed, so
         * longitude must be read before latitude, matching the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble()

        ) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                if (longitude == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(longitude)
                }
                if (latitude == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(latitude)
                }
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Position> {
                        override fun createFromParcel(parcel: Parcel): Position {
                                return Position(parcel)
                        }

                        override fun newArray(size: Int): Array<Position?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
