/*
 * Parcelable wrapper for a Gson-deserialized temlist, written as a null flag, then the count, then
 * each Temlist in order; createFromParcel reads the same sequence back, so both sides must change
 * together.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PageContent(
		@SerializedName("temlist")
		val temlist: List<Temlist>?
) : Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// A 0 flag marks a null list, so an empty list (flag 1, size 0) comes back empty rather
		// than null.
		if (temlist == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(temlist.size)
			temlist.forEach {
				it.writeToParcel(parcel, flags)
			}
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<PageContent> {
		override fun createFromParcel(parcel: Parcel): PageContent {
			return PageContent(
					if (parcel.readInt() == 0) null
					else {
						val size = parcel.readInt()
						val arrayList: ArrayList<Temlist> = arrayListOf()
						for (i in 0 until size) {
							arrayList.add(Temlist.CREATOR.createFromParcel(parcel))
						}
						arrayList
					})
		}

		override fun newArray(size: Int): Array<PageContent?> {
			return arrayOfNulls(size)
		}
	}
}
