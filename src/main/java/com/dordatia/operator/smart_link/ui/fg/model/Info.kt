/*
 * Holds three Gson-mapped integers, a, c and f, and parcels them by position. Each is written as 0
 * for null, or as 1 followed by the value.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Info(
    @SerializedName("a")
    val a: Int?,
    @SerializedName("c")
    val c: Int?,
    @SerializedName("f")
    val f: Int?
) : Parcelable {

    /**
     * The order a, c, f must match the argument order in createFromParcel. For example, Info(a=1,
     * c=null, f=3) writes 1, 1, 0, 1, 3, five ints in total.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (a == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(a)
        }
        if (c == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(c)
        }
        if (f == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(f)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Info> {
        override fun createFromParcel(parcel: Parcel): Info {
            // Arguments are evaluated left to right, so each null check reads its flag just before
            // the value it guards.
            return Info(
                a = if (parcel.readInt() == 0) null else parcel.readInt(),
                c = if (parcel.readInt() == 0) null else parcel.readInt(),
                f = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Info?> {
            return arrayOfNulls(size)
        }
    }
}
