/*
 * Holds device tallies that Gson reads from the fault, offline, run and total keys, each an
 * optional Int, and passes them between components as a Parcelable. Each count is stored as a
 * presence flag plus its value, in the fixed order fault, offline, run, total, and the constructor
 * reads them back the same way. No relation between total and the other three counts is checked
 * here.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DeviceCount(
        @SerializedName("fault")
        val fault:Int?,
        @SerializedName("offline")
        val offline:Int?,
        @SerializedName("run")
        val run:Int?,
        @SerializedName("total")
        val total:Int?):Parcelable {
        /**
         * Each field costs one or two ints. For example, fault = 3, offline = null, run = 5, total
         * = 8 is written as 1, 3, 0, 1, 5, 1, 8, and the reader turns the lone 0 back into null
         * for offline.
         */
        constructor(parcel: Parcel) : this(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt()

        ) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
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

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<DeviceCount> {
                        override fun createFromParcel(parcel: Parcel): DeviceCount {
                                return DeviceCount(parcel)
                        }

                        override fun newArray(size: Int): Array<DeviceCount?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
