/*
 * Carries a time and a value string, both nullable, which Gson reads from the time and value keys
 * and which are sent through a Parcel.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ApplicationVersion(
        @SerializedName("time")
        val time:String?,
        @SerializedName("value")
        val value:String?):Parcelable {
        /**
         * No presence flags are needed because Parcel's writeString and readString carry null
         * themselves. The reads must follow writeToParcel's order, time first and then value.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString()) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(time)
                parcel.writeString(value)
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<ApplicationVersion> {
                        override fun createFromParcel(parcel: Parcel): ApplicationVersion {
                                return ApplicationVersion(parcel)
                        }

                        override fun newArray(size: Int): Array<ApplicationVersion?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
