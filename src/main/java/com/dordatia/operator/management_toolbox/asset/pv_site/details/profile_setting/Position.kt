/*
 * Holds a latitude and longitude, each nullable, mapped from JSON by Gson and passed between
 * Android components as a Parcelable. Each coordinate is written as a 0/1 flag and, when present,
 * its value, and the constructor reads them back in that same order. For example, latitude 12.5
 * with no longitude is written as 1, 12.5, 0.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Position(
	@field:SerializedName("latitude") val latitude: Double?,
	@field:SerializedName("longitude") val longitude: Double?
) : Parcelable {

	// Nullable doubles are stored as a presence flag followed by the value
	constructor(parcel: Parcel) : this(
		if (parcel.readInt() == 0) null else parcel.readDouble(),
		if (parcel.readInt() != 0) parcel.readDouble() else null
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		if (latitude == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeDouble(latitude)
		}
		if (longitude == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeDouble(longitude)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Position> {
		override fun createFromParcel(parcel: Parcel): Position {
			return Position(parcel)
		}

		override fun newArray(size: Int): Array<Position?> {
			return arrayOfNulls(size)
		}
	}
}
