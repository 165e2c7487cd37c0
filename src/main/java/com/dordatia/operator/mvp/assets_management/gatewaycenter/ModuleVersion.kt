/*
 * Holds a module name and its value, filled from JSON by Gson through the serialized names and
 * passed between Android components as a Parcelable. The parcel constructor and writeToParcel must
 * handle the two strings in the same order.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ModuleVersion(
    @SerializedName("module")
    val module: String?,
    @SerializedName("value")
    val value: String?) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ModuleVersion> =
            object : Parcelable.Creator<ModuleVersion> {
                override fun createFromParcel(parcel: Parcel): ModuleVersion {
                    return ModuleVersion(parcel)
                }

                override fun newArray(size: Int): Array<ModuleVersion?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Reads module and then value, matching the write order in writeToParcel. Swapping either side
     * would swap the two fields after unparceling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(module)
            writeString(value)
        }
    }
}
