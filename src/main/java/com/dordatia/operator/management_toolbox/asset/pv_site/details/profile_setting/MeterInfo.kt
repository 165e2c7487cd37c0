/*
 * Holds exported and imported energy readings, each as a nullable number plus a display string,
 * filled from JSON through the Gson field names and passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the four fields in the same
 * order, with each Double preceded by a 0/1 flag.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MeterInfo(
	@field:SerializedName("expEp") val expEp: Double?,
	@field:SerializedName("expEpWithUnit") val expEpWithUnit: String?,
	@field:SerializedName("impEp") val impEp: Double?,
	@field:SerializedName("impEpWithUnit") val impEpWithUnit: String?
) : Parcelable {

	// Nullable doubles are stored as a presence flag followed by the value
	constructor(parcel: Parcel) : this(
		if (parcel.readInt() == 0) null else parcel.readDouble(),
		parcel.readString(),
		if (parcel.readInt() != 0) parcel.readDouble() else null,
		parcel.readString()
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// A null reading is written as the single flag 0 with no value, so exported 3.5 and
		// imported null becomes 1, 3.5, string, 0, string.
		if (expEp == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeDouble(expEp)
		}
		parcel.writeString(expEpWithUnit)
		if (impEp == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeDouble(impEp)
		}
		parcel.writeString(impEpWithUnit)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<MeterInfo> {
		override fun createFromParcel(parcel: Parcel): MeterInfo {
			return MeterInfo(parcel)
		}

		override fun newArray(size: Int): Array<MeterInfo?> {
			return arrayOfNulls(size)
		}
	}
}
