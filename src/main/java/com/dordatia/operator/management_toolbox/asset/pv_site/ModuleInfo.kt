/*
 * Pairs a module name, read from the JSON key module rather than name, with its value string, and
 * parcels both as nullable strings.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModuleInfo(
    @SerializedName("module") val name: String?,
    @SerializedName("value") val value: String?
):Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ModuleInfo> = object : Parcelable.Creator<ModuleInfo> {
            override fun createFromParcel(source: Parcel): ModuleInfo = ModuleInfo(
                source.readString(),
                source.readString()
            )
            override fun newArray(size: Int): Array<ModuleInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    /**
     * Field order here, name then value, must match the order of the arguments read in
     * createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
    }
}
