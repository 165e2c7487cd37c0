package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import com.google.gson.annotations.SerializedName

/**
 * 升级查询（0x42）的应答：是否在执行、来源、步骤、每台设备的进度
 */
class UpgradeQueryResult(
    @SerializedName(value = "iapMtu", alternate = ["iap_mtu"]) val iapMtu: Int? = null,
    @SerializedName(value = "backupInfo", alternate = ["backup_info"]) val backupInfo: String? = null,
    val isExec: Boolean? = null,
    val source: Int? = null,
    val step: Int? = null,
    val msg: String? = null,
    val iapStatus: List<IapStatus?>? = null
) {
    /** 单台设备的升级进度（0~100） */
    class IapStatus(
        val progress: Int? = null,
        val mbId: Int? = null
    )
}
