/*
 * Holds a nullable list of nullable Chart entries together with two update-time strings, parsed by
 * Gson and sent through a Parcel. The list is written as a presence flag, a size, then for each
 * entry a presence flag and, if present, that entry's own parcel form, which CREATOR reads back
 * with Chart.CREATOR in the same sequence.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MonthEnergyChart(
    @SerializedName("updatedAt") val updatedAt: String?,
    @SerializedName("updatedAtStr")  val updatedAtStr: String?,
    @SerializedName("chart") val chart: List<Chart?>?
):Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(updatedAt)
        dest.writeString(updatedAtStr)
        // A null list writes only 0, while an empty list writes 1 then size 0, so null and empty
        // come back as distinct values.
        if (chart == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(chart.size)
            for (entry in chart) {
                if (entry == null) {
                    dest.writeInt(0)
                } else {
                    dest.writeInt(1)
                    entry.writeToParcel(dest, flags)
                }
            }
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MonthEnergyChart> = object : Parcelable.Creator<MonthEnergyChart> {
            override fun createFromParcel(source: Parcel): MonthEnergyChart {
                return MonthEnergyChart(
                    updatedAt = source.readString(),
                    updatedAtStr = source.readString(),
                    chart = if (source.readInt() == 0) {
                        null
                    } else {
                        val items = mutableListOf<Chart?>()
                        // The range end is evaluated once, so the size is read a single time and
                        // each pass then reads one flag; [x, null] reads size 2, flag 1 with x's
                        // data, then flag 0.
                        for (index in 0 until source.readInt()) {
                            if (source.readInt() != 0) {
                                items.add(Chart.CREATOR.createFromParcel(source))
                            } else {
                                items.add(null)
                            }

                        }
                        items
                    }
                )
            }
            override fun newArray(size: Int): Array<MonthEnergyChart?> = arrayOfNulls(size)
        }
    }
}
