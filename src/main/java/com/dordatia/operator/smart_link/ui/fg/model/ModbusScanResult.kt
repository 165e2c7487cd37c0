/*
 * Carries the time of a Modbus scan and the devices found, grouped under string keys in insertion
 * order, and moves both through a Parcel. writeToParcel writes the date as a Serializable and then
 * the map size. For each key it then writes the key string, a device count and each device in
 * ModbusDev's own format. createFromParcel reads the same sequence back, so the two methods must
 * change together.
 */
package com.dordatia.operator.smart_link.ui.fg.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

data class ModbusScanResult(
        val scanTime: Date,
        val result: LinkedHashMap<String, List<ModbusDev>>
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeSerializable(scanTime)
        val size = result.size
        writeInt(size)
        for ((k, v) in result) {
            writeString(k)
            val devSize = v.size
            writeInt(devSize)
            for (dev in v) {
                // Devices are written inline rather than as nested Parcelables, so reading relies
                // on ModbusDev.CREATOR consuming exactly the ints written here.
                dev.writeToParcel(parcel, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModbusScanResult> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                ModbusScanResult(
                        (readSerializable() as Date),
                        readInt().let { mapSize ->
                            LinkedHashMap<String, List<ModbusDev>>(mapSize).apply {
                                repeat(mapSize) {
                                    put(
                                            readString(),
                                            readInt().let { devSize ->
                                                ArrayList<ModbusDev>(
                                                        devSize
                                                ).apply {
                                                    // A count of 2 reads two devices one after the
                                                    // other, and a count of 0 yields an empty list for
                                                    // that key.
                                                    repeat(devSize) {
                                                        add(ModbusDev.CREATOR.createFromParcel(parcel))
                                                    }
                                                }
                                            })
                                }
                            }
                        })
            }

            override fun newArray(size: Int) = arrayOfNulls<ModbusScanResult>(size)
        }
    }
}
