/*
 * Carries a chart of numbers keyed by strings along with two update-time strings, taken from JSON
 * by Gson and moved between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel mirror each other: chart flag, size and key/value pairs, then updatedAt and
 * updatedAtStr.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.LinkedHashMap

data class MonthEnergyChart1(
	@field:SerializedName("chart") val chart: Map<String, Double>?,
	@field:SerializedName("updatedAt") val updatedAt: String?,
	@field:SerializedName("updatedAtStr") val updatedAtStr: String?
) : Parcelable {

	// The chart is stored as a presence flag, then its size and entries
	@Suppress("UNCHECKED_CAST")
	constructor(parcel: Parcel) : this(
		parcel.let { source ->
			if (source.readInt() == 0) {
				null
			} else {
				val size = source.readInt()
				// readString can return null, so the map is built with nullable keys and then cast
				// unchecked; a LinkedHashMap keeps the entries in the order they were written.
				LinkedHashMap<String?, Double>(size).apply {
					repeat(size) {
						put(source.readString(), source.readDouble())
					}
				} as Map<String, Double>
			}
		},
		parcel.readString(),
		parcel.readString(),
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		if (chart == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			// The size lets the reader know how many pairs follow, so a two-entry chart is written
			// as 1, 2, key, value, key, value.
			parcel.writeInt(chart.size)
			chart.forEach {
				parcel.writeString(it.key)
				parcel.writeDouble(it.value)
			}
		}
		parcel.writeString(updatedAt)
		parcel.writeString(updatedAtStr)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<MonthEnergyChart1> {
		override fun createFromParcel(parcel: Parcel): MonthEnergyChart1 {
			return MonthEnergyChart1(parcel)
		}

		override fun newArray(size: Int): Array<MonthEnergyChart1?> {
			return arrayOfNulls(size)
		}
	}
}
