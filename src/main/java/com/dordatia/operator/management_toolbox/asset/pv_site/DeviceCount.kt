/*
 * Holds optional fault, offline, run and total device counts from Gson and parcels each as a
 * presence flag followed, when present, by the value. The slots are positional, so adding or
 * reordering a field means changing writeToParcel and createFromParcel together.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class DeviceCount(
    @SerializedName("fault")
    val fault: Int?,
    @SerializedName("offline")
    val offline: Int?,
    @SerializedName("run")
    val run: Int?,
    @SerializedName("total")
    val total: Int?
):Parcelable {

    // Each nullable value is preceded by a presence flag (0 = null, 1 = present)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null field takes one int slot and a present one takes two; fault=2 with the rest null
        // produces 1,2,0,0,0.
        if (fault == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fault)
        }
        if (offline == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(offline)
        }
        if (run == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(run)
        }
        if (total == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(total)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeviceCount> {
        override fun createFromParcel(parcel: Parcel): DeviceCount {
            // The last argument tests '!= 0' instead of '== 0' with its branches swapped; both
            // treat any non-zero flag as present.
            return DeviceCount(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<DeviceCount?> {
            return arrayOfNulls(size)
        }
    }
}
