/*
 * One site row that can move between screens as a Parcelable. writeToParcel writes the fourteen
 * properties in declaration order, and the private Parcel constructor reads them back in that same
 * order, so a change to one must be mirrored in the other.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

/**
 * One site of the site list.
 */
data class AssetBean(
    val id: String? = null,
    val name: String? = null,
    val statusColor: String? = null,
    val currentPowerWithUnit: String? = null,
    val deviceCount: DeviceCount? = null,
    val country: Int? = null,
    val timeZone: String? = null,
    val address: String? = null,
    val type: Int? = null,
    val electricityPrice: Double? = null,
    val temperatureUnit: String? = null,
    val comments: String? = null,
    val uploadInterval: Int? = null,
    val position: Position? = null
) : Parcelable {

    /**
     * Nullable Int and Double go through readValue, matching writeValue, which keeps null; readInt
     * or readDouble could not.
     */
    private constructor(p: Parcel) : this(
        p.readString(), p.readString(), p.readString(), p.readString(),
        p.readParcelable(DeviceCount::class.java.classLoader),
        p.readValue(Int::class.java.classLoader) as Int?, p.readString(), p.readString(),
        p.readValue(Int::class.java.classLoader) as Int?,
        p.readValue(Double::class.java.classLoader) as Double?, p.readString(), p.readString(),
        p.readValue(Int::class.java.classLoader) as Int?,
        p.readParcelable(Position::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(statusColor)
        parcel.writeString(currentPowerWithUnit)
        // DeviceCount and Position must themselves be Parcelable; a null one is written and read
        // back as null.
        parcel.writeParcelable(deviceCount, flags)
        parcel.writeValue(country)
        parcel.writeString(timeZone)
        parcel.writeString(address)
        parcel.writeValue(type)
        parcel.writeValue(electricityPrice)
        parcel.writeString(temperatureUnit)
        parcel.writeString(comments)
        parcel.writeValue(uploadInterval)
        parcel.writeParcelable(position, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetBean> {
            override fun createFromParcel(parcel: Parcel) = AssetBean(parcel)
            // Arrays are created empty, with every element null.
            override fun newArray(size: Int) = arrayOfNulls<AssetBean>(size)
        }
    }
}
