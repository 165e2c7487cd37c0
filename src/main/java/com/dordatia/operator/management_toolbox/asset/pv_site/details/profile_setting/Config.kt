/*
 * Stores a description and a picture string, taken from the description and picture JSON keys and
 * both nullable, and flattens them into a Parcel as two strings in that order.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Config(
        @SerializedName("description")
        val description:String?,
        @SerializedName("picture")
        val picture:String?):Parcelable {
        /**
         * Relies on readString returning null for a string written as null, so no separate flag is
         * read. Swapping the two reads would exchange description and picture.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString()) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(description)
                parcel.writeString(picture)
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Config> {
                        override fun createFromParcel(parcel: Parcel): Config {
                                return Config(parcel)
                        }

                        override fun newArray(size: Int): Array<Config?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
