/*
 * Groups an optional ApplicationVersion and an optional Interval parsed by Gson. Each child is
 * parcelled by nesting its own parcel format after a flag, so the reader knows whether to call
 * that child's CREATOR.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Attributes(
    @SerializedName("applicationVersion")
    val applicationVersion: ApplicationVersion?,
    @SerializedName("interval")
    val interval: Interval?
):Parcelable {

    // Each nullable child is preceded by a presence flag (0 = null, 1 = present)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (applicationVersion == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The child writes its fields inline into this same parcel, so its CREATOR must
            // consume exactly what it wrote, or the following flag is read from the wrong slot.
            applicationVersion.writeToParcel(parcel, flags)
        }
        if (interval == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            interval.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Attributes> {
        override fun createFromParcel(parcel: Parcel): Attributes {
            // Flags are read in constructor-argument order; '== 0 then null' and '!= 0 then
            // create' are the same test written two ways.
            return Attributes(
                if (parcel.readInt() == 0) null else ApplicationVersion.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() != 0) Interval.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Attributes?> {
            return arrayOfNulls(size)
        }
    }
}
