/*
 * Holds a list of FgConfigInfoItem entries and is also Parcelable, with a parcel format of a
 * single int. createFromParcel reads that int and returns a new, empty table.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

class FgConfigTable : ArrayList<FgConfigInfoItem>(), Parcelable {

    // Only a marker value is parceled; the list elements are not written.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    /**
     * This override and the ones below it call ArrayList directly and do not change its behavior.
     */
    override fun contains(element: FgConfigInfoItem): Boolean = super.contains(element)

    override val size: Int
        get() = super.size

    override fun indexOf(element: FgConfigInfoItem): Int = super.indexOf(element)

    override fun lastIndexOf(element: FgConfigInfoItem): Int = super.lastIndexOf(element)

    override fun remove(element: FgConfigInfoItem): Boolean = super.remove(element)

    override fun removeAt(index: Int): FgConfigInfoItem = super.removeAt(index)

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FgConfigTable> {
        override fun createFromParcel(parcel: Parcel): FgConfigTable {
            // The marker is read so that the parcel position moves past it; its value is not
            // checked.
            parcel.readInt()
            return FgConfigTable()
        }

        override fun newArray(size: Int): Array<FgConfigTable?> {
            return arrayOfNulls(size)
        }
    }
}
