package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

/**
 * Body of the start-upgrade packet (type 64).
 */
data class StartUpgrade(
    val devices: List<Int>,
    val productCode: Int,
    val timestamp: Long,
    val size: Int,
    val crc32: Int,
    val firmwareParameter: String?,
    val backupInfo: String
)
