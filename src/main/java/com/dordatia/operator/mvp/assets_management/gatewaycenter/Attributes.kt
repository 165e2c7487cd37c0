/*
 * Parcelable model whose optional Interval is filled by Gson from the JSON key "interval".
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Attributes  (
    @SerializedName("interval")
    val interval: Interval?
):Parcelable
