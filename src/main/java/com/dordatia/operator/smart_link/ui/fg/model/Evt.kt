/*
 * Holds two nullable integers from the JSON keys "a" and "c" and parcels each one as a flag int (0
 * for null, 1 for set), followed by the value only when it is set.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Evt(
    @SerializedName("a") val a: Int?,
    @SerializedName("c") val c: Int?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (a == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(a)
        }
        if (c == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(c)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Evt> = object : Parcelable.Creator<Evt> {
            // Reads in writeToParcel's order. For a=null and c=9 the parcel holds 0,1,9, so the
            // first 0 leads straight to c's flag.
            override fun createFromParcel(parcel: Parcel) = Evt(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt())

            override fun newArray(size: Int): Array<Evt?> {
                return arrayOfNulls(size)
            }

        }
    }
}
