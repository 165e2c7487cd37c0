/*
 * Pairs two optional ints, a and c, which Gson maps from JSON keys of the same names. Each field
 * is parcelled as a 1 or 0 presence flag, followed by its value only when present.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Sn(
    @SerializedName("a")
    val a: Int?,
    @SerializedName("c")
    val c: Int?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            a?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            c?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Sn> {
            override fun createFromParcel(parcel: Parcel): Sn {
                // Each field reads its flag and then its value before the next field starts,
                // matching the write order, so the ints 1, 4, 0 give Sn(4, null).
                return Sn(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Sn?> {
                return arrayOfNulls(size)
            }
        }
    }

}
