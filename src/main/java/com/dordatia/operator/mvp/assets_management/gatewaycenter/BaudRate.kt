/*
 * Holds four optional integer settings that Gson fills from the JSON keys named in the
 * annotations, and lets them pass through an Android Parcel. writeToParcel and the private parcel
 * constructor handle the fields in the same fixed order, and each value is preceded by a presence
 * flag.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BaudRate(
    @SerializedName("baudRate")
    val baudRate: Int?,
    @SerializedName("endLocation")
    val endLocation: Int?,
    @SerializedName("checkType")
    val checkType: Int?,
    @SerializedName("autoBaudRate")
    val autoBaudRate: Int?
) : Parcelable {
    // Each nullable value is preceded by a presence flag (0 = null)
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt()==0) null else parcel.readInt(),
        if (parcel.readInt()==0) null else  parcel.readInt(),
        if (parcel.readInt()==0) null else parcel.readInt(),
        if (parcel.readInt()==0) null else parcel.readInt()
    ) {
    }

    /**
     * This must match the private constructor exactly: baudRate, endLocation, checkType, then
     * autoBaudRate, each written as a flag followed by a value. For example, baudRate = 9600 with
     * the rest null writes 1, 9600, 0, 0, 0, which is five ints.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (baudRate == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(baudRate)
        }
        if (endLocation == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(endLocation)
        }
        if (checkType == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(checkType)
        }
        if (autoBaudRate == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(autoBaudRate)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * GatewayDetailBean calls this creator directly to read a nested BaudRate, so the parcel must
     * already be positioned at this object's first presence flag.
     */
    companion object CREATOR : Parcelable.Creator<BaudRate> {
        override fun createFromParcel(parcel: Parcel): BaudRate {
            return BaudRate(parcel)
        }

        override fun newArray(size: Int): Array<BaudRate?> {
            return arrayOfNulls(size)
        }
    }

}
