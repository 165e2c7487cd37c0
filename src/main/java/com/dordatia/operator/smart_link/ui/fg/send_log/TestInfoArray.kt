/*
 * Holds one titled test detail inside a FgLog report, serialized by Gson under its @SerializedName
 * keys and parcelled as two strings.
 */
package com.dordatia.operator.smart_link.ui.fg.send_log

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TestInfoArray (
    @SerializedName("detailString")
    val detailString: String?,

    @SerializedName("titleString")
    val titleString: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(detailString)
        parcel.writeString(titleString)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TestInfoArray> = object : Parcelable.Creator<TestInfoArray> {
            // Kotlin evaluates arguments left to right, so the first readString fills
            // detailString, matching the write order in writeToParcel.
            override fun createFromParcel(source: Parcel): TestInfoArray =
                TestInfoArray(source.readString(), source.readString())
            override fun newArray(size: Int): Array<TestInfoArray?> = arrayOfNulls(size)
        }
    }
}
