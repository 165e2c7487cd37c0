package com.dordatia.operator.mvp.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Paging of a cloud list: items in all, page size, this page, pages in all.
 */
data class PageInfo(
    @SerializedName("count") val count: Int?,
    @SerializedName("limit") val limit: Int?,
    @SerializedName("page") val page: Int?,
    @SerializedName("totalPage") val totalPage: Int?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // each value after a presence flag: 0 for null, 1 for a value
        writeInt(parcel, count)
        writeInt(parcel, limit)
        writeInt(parcel, page)
        writeInt(parcel, totalPage)
    }

    override fun describeContents(): Int = 0

    private fun writeInt(parcel: Parcel, value: Int?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(value)
        }
    }

    companion object CREATOR : Parcelable.Creator<PageInfo> {
        private fun readInt(parcel: Parcel): Int? = if (parcel.readInt() == 0) null else parcel.readInt()

        override fun createFromParcel(parcel: Parcel): PageInfo =
            PageInfo(readInt(parcel), readInt(parcel), readInt(parcel), readInt(parcel))

        override fun newArray(size: Int): Array<PageInfo?> = arrayOfNulls(size)
    }
}
