/*
 * Holds the Gson-mapped integers s and e. Each is parceled as a presence flag, followed by the
 * value when present, and read back in the same order.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class IdL(
    @SerializedName("s")
    val s: Int?,
    @SerializedName("e")
    val e: Int?
) : Parcelable {

    /**
     * For example, s = 3, e = null writes 1, 3, 0. createFromParcel then reads the 0 and leaves e
     * null without reading further.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (s == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(s)
        }
        if (e == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IdL> {
        override fun createFromParcel(parcel: Parcel): IdL {
            return IdL(
                s = if (parcel.readInt() == 0) null else parcel.readInt(),
                e = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<IdL?> {
            return arrayOfNulls(size)
        }
    }
}
