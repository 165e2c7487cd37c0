/*
 * Holds five optional integer tallies filled by Gson and parcels them as a flag-and-value sequence
 * in declaration order. The parcel carries no field names, so the writer and the CREATOR must walk
 * the fields in the same order.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Counter(
    @SerializedName("alarm")
    val alarm: Int?,
    @SerializedName("device")
    val device: Int?,
    @SerializedName("runningSite")
    val runningSite: Int?,
    @SerializedName("site")
    val site: Int?,
    @SerializedName("user")
    val user: Int?
):Parcelable {

    // Each nullable value is preceded by a presence flag (0 = null, 1 = present)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (alarm == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The smart cast lets the non-null Int go to writeInt; a present 0 is written as flag
            // 1 followed by 0, so it stays distinct from null.
            parcel.writeInt(alarm)
        }
        if (device == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(device)
        }
        if (runningSite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(runningSite)
        }
        if (site == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(site)
        }
        if (user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(user)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Counter> {
        override fun createFromParcel(parcel: Parcel): Counter {
            // Each argument reads a flag and, only when that flag is non-zero, one more int; for
            // example, alarm=null, device=3 and the rest null is read back from the ints
            // 0,1,3,0,0,0.
            return Counter(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Counter?> {
            return arrayOfNulls(size)
        }
    }
}
