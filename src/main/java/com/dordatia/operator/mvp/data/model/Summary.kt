/*
 * Holds four optional on/off flags that Gson fills from JSON, and lets them travel between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in
 * the same order: dailyNotification, generation, income, siteStatus. Each field is written as a
 * presence int, followed by a value int only when the field is set.
 */
package com.dordatia.operator.mvp.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Summary(
        @SerializedName("dailyNotification")
        val dailyNotification: Boolean?,
        @SerializedName("generation")
        val generation: Boolean?,
        @SerializedName("income")
        val income: Boolean?,
        @SerializedName("siteStatus")
        val siteStatus: Boolean?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null flag writes one 0 and no value int, so a null field takes one slot and a set
        // field takes two. For example, (true, null, false, null) writes 1,1,0,1,0,0.
        if (dailyNotification == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (dailyNotification) 1 else 0)
        }

        if (generation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (generation) 1 else 0)
        }

        if (income == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (income) 1 else 0)
        }

        if (siteStatus == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (siteStatus) 1 else 0)
        }


    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Summary> {
        /**
         * The reads must match the write order, because a field read out of step shifts every
         * later field.
         */
        override fun createFromParcel(parcel: Parcel): Summary {
            // Each field is a presence flag followed by the value when present
            return Summary(
                    parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
                    parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
                    parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
                    parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 })
        }

        override fun newArray(size: Int): Array<Summary?> {
            return arrayOfNulls(size)
        }
    }
}
