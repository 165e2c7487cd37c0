/*
 * Carries three nullable integers from the JSON keys "a", "c" and "f" and writes them to a Parcel
 * in declaration order. Each field becomes a flag int (0 for null, 1 for set) plus its value when
 * set, and CREATOR rebuilds an instance by reading that order back.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Cust(@SerializedName("a") val a:Int?,
                @SerializedName("c") val c:Int?,
                @SerializedName("f") val f:Int?): Parcelable {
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
        if (f == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(f)
        }

    }
    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<Cust> = object : Parcelable.Creator<Cust> {
            // A stream of 1,3,1,4,0 reads as a=3, c=4 and f=null. A new field has to go at the
            // same position both here and in writeToParcel.
            override fun createFromParcel(parcel: Parcel) = Cust(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt())
            override fun newArray(size: Int): Array<Cust?> {
                return arrayOfNulls(size)
            }
        }
    }
}
