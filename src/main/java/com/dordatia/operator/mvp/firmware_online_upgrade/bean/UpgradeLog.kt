/*
 * Gson-mapped entry of an upgrade progress log. Equality and hash use only step, so two entries
 * with the same step are equal even if their process, status, text or time differ.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade.bean

import com.google.gson.annotations.SerializedName

data class UpgradeLog(
    @SerializedName("process")
    val process: Int?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("step")
    val step: String?,
    @SerializedName("stepDesc")
    val stepDesc: String?,
    @SerializedName("time")
    val time: Long?
) {
    override fun hashCode(): Int {
        return step?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UpgradeLog
        if (step != other.step) return false
        return true
    }
}
