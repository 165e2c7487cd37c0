/*
 * Parcelable with no fields: it writes one int and the Parcel constructor reads one int and
 * discards it, so the read and write sides stay the same length.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable

class NetworkInfo() : Parcelable {
	constructor(parcel: Parcel) : this() {
		parcel.readInt()
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(1)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<NetworkInfo> {
		override fun createFromParcel(parcel: Parcel): NetworkInfo {
			return NetworkInfo(parcel)
		}

		override fun newArray(size: Int): Array<NetworkInfo?> {
			return arrayOfNulls(size)
		}
	}
}
