/*
 * Holds a site's page info and site details and carries them across a Parcel. Each nullable field
 * is written as an int flag, 1 or 0, and when the flag is 1 the nested object's own parcel data
 * follows. CREATOR reads back in the same order, so the write and read sequences must stay
 * aligned.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.os.Parcel
import android.os.Parcelable
import com.dordatia.operator.mvp.data.model.PageInfo
import com.google.gson.annotations.SerializedName

data class SiteDetails(
    @SerializedName("pageInfo") val pageInfo: PageInfo?,
    @SerializedName("siteInfo") val siteInfo: SiteDetailsInfo?,
) : Parcelable {

    /**
     * 描述内容
     *
     * @return 描述码
     */
    override fun describeContents(): Int {
        // Zero declares that no special objects such as file descriptors are included.
        return 0
    }

    /**
     * 写入Parcel
     *
     * @param parcel Parcel
     * @param flags 标志位
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // pageInfo must come before siteInfo, because createFromParcel reads them in that order.
        pageInfo?.let { item ->
            parcel.writeInt(1)
            item.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        siteInfo?.let { info ->
            parcel.writeInt(1)
            info.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
    }

    companion object {
        /**
         * 创建器
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<SiteDetails> {
            /**
             * 创建
             *
             * @param parcel Parcel
             * @return SiteDetails
             */
            override fun createFromParcel(parcel: Parcel): SiteDetails {
                // The two flags are tested in opposite forms, but both treat 0 as null and any
                // other value as present.
                return SiteDetails(
                    if (parcel.readInt() == 0) null else PageInfo.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() != 0) SiteDetailsInfo.CREATOR.createFromParcel(parcel) else null
                )
            }

            /**
             * 创建数组
             *
             * @param size 大小
             * @return 站点数组
             */
            override fun newArray(size: Int): Array<SiteDetails?> {
                // Gives an empty array of the requested size for the platform to fill.
                return arrayOfNulls(size)
            }
        }
    }
}
