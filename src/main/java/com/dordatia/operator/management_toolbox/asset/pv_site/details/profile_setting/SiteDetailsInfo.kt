/*
 * Holds one site's profile fields and lets them travel in a Parcel between Android components.
 * writeToParcel writes the sixteen fields in declaration order, and the private Parcel constructor
 * reads them back in that same order, so the two must change together. CREATOR connects the
 * framework to that constructor.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable

/**
 * The profile of one site, as the site details and the profile settings show it.
 */
data class SiteDetailsInfo(
    val id: String? = null,
    val name: String? = null,
    val config: Config? = null,
    val country: Int? = null,
    val timeZone: String? = null,
    val address: String? = null,
    val type: Int? = null,
    val electricityPrice: Double? = null,
    val temperatureUnit: String? = null,
    val comments: String? = null,
    val uploadInterval: Int? = null,
    val position: Position? = null,
    val createdAtStr: String? = null,
    val currencyUnit: String? = null,
    val installedCapacity: Double? = null,
    val gridType: Int? = null
) : Parcelable {

    /**
     * Nullable numbers use readValue, which returns the boxed value, or null, as writeValue stored
     * it; Config and Position are restored with their own class loaders.
     */
    private constructor(p: Parcel) : this(
        p.readString(), p.readString(), p.readParcelable(Config::class.java.classLoader),
        p.readValue(Int::class.java.classLoader) as Int?, p.readString(), p.readString(),
        p.readValue(Int::class.java.classLoader) as Int?,
        p.readValue(Double::class.java.classLoader) as Double?, p.readString(), p.readString(),
        p.readValue(Int::class.java.classLoader) as Int?,
        p.readParcelable(Position::class.java.classLoader), p.readString(), p.readString(),
        p.readValue(Double::class.java.classLoader) as Double?,
        p.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeParcelable(config, flags)
        // Unlike writeInt or writeDouble, writeValue also records a null, so an absent country,
        // type, price, interval, capacity or grid type comes back as null.
        parcel.writeValue(country)
        parcel.writeString(timeZone)
        parcel.writeString(address)
        parcel.writeValue(type)
        parcel.writeValue(electricityPrice)
        parcel.writeString(temperatureUnit)
        parcel.writeString(comments)
        parcel.writeValue(uploadInterval)
        parcel.writeParcelable(position, flags)
        parcel.writeString(createdAtStr)
        parcel.writeString(currencyUnit)
        parcel.writeValue(installedCapacity)
        parcel.writeValue(gridType)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SiteDetailsInfo> {
            override fun createFromParcel(parcel: Parcel) = SiteDetailsInfo(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SiteDetailsInfo>(size)
        }
    }
}
