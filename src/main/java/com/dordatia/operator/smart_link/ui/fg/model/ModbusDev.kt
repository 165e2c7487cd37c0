/*
 * Holds a Modbus device id with an optional pid and writes it to a Parcel as the id, then a 1 or 0
 * presence flag, then the pid only when present.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

data class ModbusDev(
        val id: Int,
        val pid: Int?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeInt(id)
        pid?.let {
            writeInt(1)
            writeInt(it)
        } ?: writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModbusDev> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                // Arguments are read left to right, so the ints 5, 1, 7 give ModbusDev(5, 7) and
                // the ints 5, 0 give ModbusDev(5, null).
                ModbusDev(readInt(), if (readInt() == 0) null else readInt())
            }

            override fun newArray(size: Int) = arrayOfNulls<ModbusDev>(size)
        }
    }
}
