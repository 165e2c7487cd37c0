package com.dordatia.operator.mvp.firmware_online_upgrade.bean

/**
 * Request that creates a cloud upgrade task for one device.
 */
data class OnlineUpgradeTaskBean(
    val deviceId: String,
    val deviceType: Int,
    val firmwareVersion: String,
    val model: String,
    val module: String,
    val reservation: Boolean,
    val templateId: String
)
