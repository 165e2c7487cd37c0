/*
 * Holds two nullable numeric readings, expEp and impEp, each beside a text form with its unit, as
 * parsed by Gson and passed between Android components as a Parcelable. writeToParcel and CREATOR
 * must agree on one layout: for each number a presence flag and a double, followed by its string.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MeterInfo(
    @SerializedName("expEp") val expEp: Double?,
    @SerializedName("expEpWithUnit") val expEpWithUnit: String?,
    @SerializedName("impEp") val impEp: Double?,
    @SerializedName("impEpWithUnit") val impEpWithUnit: String?
):Parcelable {

    override fun describeContents(): Int {
        return 0
    }
    /**
     * A Parcel cannot hold a null double, so each number is preceded by 0 when absent, or by 1 and
     * then the value; for example expEp = 3.5 writes 1 then 3.5.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (expEp == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(expEp)
        }
        dest.writeString(expEpWithUnit)
        if (impEp == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(impEp)
        }
        dest.writeString(impEpWithUnit)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MeterInfo> = object : Parcelable.Creator<MeterInfo> {
            override fun createFromParcel(source: Parcel): MeterInfo = MeterInfo(
                if (source.readInt() == 0) null else source.readDouble(),
                source.readString(),
                if (source.readInt() == 0) null else source.readDouble(),
                source.readString()
            )
            override fun newArray(size: Int): Array<MeterInfo?> = arrayOfNulls(size)
        }
    }
}
