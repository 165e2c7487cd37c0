/*
 * Holds four nullable integers that Gson fills from the JSON keys "a", "c", "f" and "m" and that
 * Android can pass between components as a Parcelable. writeToParcel puts each field in
 * declaration order as a flag int (0 for null, 1 for set), followed by the value only when it is
 * set. CREATOR reads that same sequence back, so both sides must keep one field order.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Biz(@SerializedName("a") val a:Int?,
               @SerializedName("c") val c:Int?,
               @SerializedName("f") val f:Int?,
               @SerializedName("m") val m:Int?): Parcelable {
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
        if (m == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(m)
        }
    }
    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<Biz> = object : Parcelable.Creator<Biz> {
            // Kotlin evaluates these arguments left to right, so each flag is read just before its
            // own value. For example, a=7 with the rest null arrives as 1,7,0,0,0.
            override fun createFromParcel(parcel: Parcel) = Biz(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt())
            override fun newArray(size: Int): Array<Biz?> {
                return arrayOfNulls(size)
            }
        }
    }
}
