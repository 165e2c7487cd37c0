package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

/**
 * One subscription to edit. sendType is "sendInTime" or "sendNorma" (at the sendTime hours).
 */
data class SubGetBean(
    val email: String? = null,
    val mobile: String? = null,
    val sendType: String? = null,
    val timeZone: String? = null,
    val sendTime: List<String?>? = null,
    val notificationIds: List<String?>? = null,
    val assets: List<Asset?>? = null,
    val notificationType: List<Int?>? = null
) {
    data class Asset(val sn: String? = null, val model: String? = null)
}
