/*
 * Groups an optional ApplicationVersion and an optional Interval under the applicationVersion and
 * interval JSON keys and makes the pair Parcelable. Each nested object is preceded by an int flag,
 * 1 when present and 0 when null, and then writes itself through its own writeToParcel. The Parcel
 * constructor therefore reads a flag and then delegates to that type's CREATOR.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Attributes(
        @SerializedName("applicationVersion")
        val applicationVersion:ApplicationVersion?,
        @SerializedName("interval")
        val interval:Interval?):Parcelable {
        /**
         * The nested readers consume exactly the fields their writers produced. The second flag is
         * found at the right position only while ApplicationVersion reads and writes the same
         * layout.
         */
        constructor(parcel: Parcel) : this(
                if (parcel.readInt() == 0) null else ApplicationVersion.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Interval.CREATOR.createFromParcel(parcel)) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                if (applicationVersion == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        applicationVersion.writeToParcel(parcel, flags)
                }
                if (interval == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        interval.writeToParcel(parcel, flags)
                }
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Attributes> {
                        override fun createFromParcel(parcel: Parcel): Attributes {
                                return Attributes(parcel)
                        }

                        override fun newArray(size: Int): Array<Attributes?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
