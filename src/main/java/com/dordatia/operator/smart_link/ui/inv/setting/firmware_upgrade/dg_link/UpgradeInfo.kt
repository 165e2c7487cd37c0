package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

/**
 * 升级前保存在网关上的信息（backup_info）：当前版本与要升级的固件
 */
class UpgradeInfo(
    val cVer: String?,
    val fileName: String?,
    val hardwareModel: String?,
    val module: String?,
    val toVer: String?,
    val uploadAt: String?
)
