/*
 * Wraps a page of site results, a PageInfo and a list of AssetBean entries, which Gson maps from
 * the pageInfo and siteInfo keys and which is passed around as a Parcelable. writeToParcel and the
 * Parcel constructor share one layout. It is a presence flag for pageInfo followed by its own
 * parcel data, then a presence flag for the list, its size, and a per-element flag before each
 * entry.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SetListBean(
        @SerializedName("pageInfo")
        val pageInfo: PageInfo?,
        @SerializedName("siteInfo")
        val siteInfo: List<AssetBean?>?) :Parcelable{
        constructor(parcel: Parcel) : this(
                if (parcel.readInt() == 0) null else PageInfo.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else {
                        val size = parcel.readInt()
                        ArrayList<AssetBean?>(size).apply {
                                repeat(size) {
                                        // Each element carries its own flag, so null entries
                                        // inside the list survive the round trip. For example, [a,
                                        // null] is written as 1, 2, 1, a's data, 0.
                                        add(if (parcel.readInt() == 0) null else AssetBean.CREATOR.createFromParcel(parcel))
                                }
                        }
                }) {
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                if (pageInfo == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        pageInfo.writeToParcel(parcel, flags)
                }
                if (siteInfo == null) {
                        parcel.writeInt(0)
                } else {
                        parcel.writeInt(1)
                        parcel.writeInt(siteInfo.size)
                        siteInfo.forEach {
                                if (it == null) {
                                        parcel.writeInt(0)
                                } else {
                                        parcel.writeInt(1)
                                        it.writeToParcel(parcel, flags)
                                }
                        }
                }
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<SetListBean> {
                        override fun createFromParcel(parcel: Parcel): SetListBean {
                                return SetListBean(parcel)
                        }

                        override fun newArray(size: Int): Array<SetListBean?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
