/*
 * Describes one page of a paged result with nullable count, limit, page and totalPage integers
 * parsed by Gson, and flattens them into a Parcel. Because a Parcel has no null int, writeToParcel
 * precedes each field with a flag, and CREATOR reads the flag and then the value for each field in
 * the same order.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PageInfo(
    @SerializedName("count") val count: Int?,
    @SerializedName("limit") val limit: Int?,
    @SerializedName("page") val page: Int?,
    @SerializedName("totalPage") val totalPage: Int?
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each field takes one int when null and two when set; count = null, limit = 20 writes 0, then
     * 1 and 20, so the reader must consume the flag before deciding whether a value follows.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (count == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(count)
        }

        if (limit == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(limit)
        }
        if (page == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(page)
        }
        if (totalPage == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(totalPage)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PageInfo> = object : Parcelable.Creator<PageInfo> {
            override fun createFromParcel(source: Parcel): PageInfo {
                // Named arguments are evaluated in the written order, so the reads still follow
                // count, limit, page, totalPage.
                return PageInfo(
                    count =  if (source.readInt() == 0) {
                        null
                    } else {
                        source.readInt()
                    },
                    limit = if (source.readInt() == 0) {
                        null
                    } else {
                        source.readInt()
                    },
                    page =  if (source.readInt() == 0) {
                        null
                    } else {
                        source.readInt()
                    },
                    totalPage =  if (source.readInt() == 0) {
                        null
                    } else {
                        source.readInt()
                    },

                )
            }
            override fun newArray(size: Int): Array<PageInfo?> = arrayOfNulls(size)
        }
    }


}
