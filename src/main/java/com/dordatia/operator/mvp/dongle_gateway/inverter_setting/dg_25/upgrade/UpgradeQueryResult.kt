package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

/**
 * Reply of the upgrade query (packet 66 / 0x42). source 0 is a web upgrade; step 0/1 transfer,
 * 2/3 upgrading; backupInfo is the JSON of an UpgradeInfo.
 */
data class UpgradeQueryResult(
    val iapMtu: Int? = null,
    val backupInfo: String? = null,
    val isExec: Boolean? = null,
    val source: Int? = null,
    val step: Int? = null,
    val msg: String? = null,
    val iapStatus: List<IapStatus?>? = null
) {
    data class IapStatus(val progress: Int? = null, val mbId: Int? = null)
}
