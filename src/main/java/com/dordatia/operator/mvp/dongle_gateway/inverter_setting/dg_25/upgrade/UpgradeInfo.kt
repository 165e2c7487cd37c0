package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

/**
 * What is being upgraded, kept on the device so an interrupted upgrade can be resumed.
 */
data class UpgradeInfo(
    val cVer: String?,
    val fileName: String?,
    val hardwareModel: String?,
    val module: String?,
    val toVer: String?,
    val uploadAt: String?
)
