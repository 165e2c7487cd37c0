/*
 * Holds one device log report that Gson can serialize under its @SerializedName keys and that
 * Android components can pass to each other as a Parcelable. writeToParcel and CREATOR must stay
 * in lockstep. They write and read the constructor fields in the same fixed order. The test list
 * is encoded as a presence flag, then a count, then one flag-prefixed TestInfoArray per slot.
 */
package com.dordatia.operator.smart_link.ui.fg.send_log

import android.os.Parcel
import android.os.Parcelable
import com.blankj.utilcode.util.DeviceUtils
import com.google.gson.annotations.SerializedName

data class FgLog (
    @SerializedName("hardware")
    val hardware: String?,

    @SerializedName("mac")
    val mac: String?,

    @SerializedName("model")
    val model: String?,

    @SerializedName("sn")
    val sn: String?,

    @SerializedName("status")
    val status: String?,

    @SerializedName("testInfoArray")
    val testInfoArray: List<TestInfoArray?>?,

    @SerializedName("timezone")
    val timezone: String?,

    @SerializedName("userName")
    val userName: String?
) : Parcelable {
    /**
     * appType, appVersion and osVersion are body properties, not constructor parameters. So the
     * data class equals, copy and toString ignore them, and the parcel code never writes them. A
     * rebuilt instance simply gets these initial values again.
     */
    @SerializedName("appType")
    val appType: String = "Android"

    @SerializedName("appVersion")
    val appVersion: String = "V1.1.31.11(249)"

    /**
     * Computed whenever an instance is constructed, including one rebuilt by createFromParcel, so
     * it reflects the process that creates the object.
     */
    @SerializedName("osVersion")
    val osVersion: String = DeviceUtils.getSDKVersionName()

    override fun describeContents(): Int = 0

    /**
     * This order must match createFromParcel exactly, because a Parcel is read back sequentially
     * with no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hardware)
        parcel.writeString(mac)
        parcel.writeString(model)
        parcel.writeString(sn)
        parcel.writeString(status)
        // A 0/1 flag marks a null list, then each element carries its own null flag
        val testInfoArray = this.testInfoArray
        // For example, a list [a, null] writes 1, then 2, then 1 followed by a's two strings, then
        // 0; a null list writes only 0.
        if (testInfoArray == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(testInfoArray.size)
            for (item in testInfoArray) {
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    item.writeToParcel(parcel, flags)
                }
            }
        }
        parcel.writeString(timezone)
        parcel.writeString(userName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FgLog> = object : Parcelable.Creator<FgLog> {
            override fun createFromParcel(source: Parcel): FgLog {
                val hardware = source.readString()
                val mac = source.readString()
                val model = source.readString()
                val sn = source.readString()
                val status = source.readString()
                var testInfoArray: ArrayList<TestInfoArray?>? = null
                // Any nonzero flag means a list follows, and the size read next presizes the
                // ArrayList and drives exactly that many element flag checks. A null list stays
                // null, while an empty list comes back as an empty ArrayList.
                if (source.readInt() != 0) {
                    val size = source.readInt()
                    testInfoArray = ArrayList(size)
                    for (i in 0 until size) {
                        testInfoArray.add(
                            if (source.readInt() == 0) null else TestInfoArray.CREATOR.createFromParcel(source)
                        )
                    }
                }
                val timezone = source.readString()
                val userName = source.readString()
                return FgLog(hardware, mac, model, sn, status, testInfoArray, timezone, userName)
            }

            override fun newArray(size: Int): Array<FgLog?> = arrayOfNulls(size)
        }
    }
}
