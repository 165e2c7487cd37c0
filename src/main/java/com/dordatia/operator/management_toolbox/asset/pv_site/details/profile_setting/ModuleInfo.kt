/*
 * Pairs a nullable module name with a nullable value string, mapped from JSON by Gson and carried
 * across Android components as a Parcelable.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModuleInfo(
	@field:SerializedName("module") val module: String?,
	@field:SerializedName("value") val value: String?
) : Parcelable {

	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString()
	) {
	}

	/**
	 * Order must match the Parcel constructor, module then value, since a Parcel has no field
	 * names and a swap would silently exchange them.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(module)
		parcel.writeString(value)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<ModuleInfo> {
		override fun createFromParcel(parcel: Parcel): ModuleInfo {
			return ModuleInfo(parcel)
		}

		override fun newArray(size: Int): Array<ModuleInfo?> {
			return arrayOfNulls(size)
		}
	}
}
