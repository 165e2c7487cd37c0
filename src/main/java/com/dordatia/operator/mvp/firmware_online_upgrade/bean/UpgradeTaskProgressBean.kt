package com.dordatia.operator.mvp.firmware_online_upgrade.bean

/**
 * Progress of a cloud upgrade task.
 */
data class UpgradeTaskProgressBean(
    val upgradeLogs: List<UpgradeLog>? = null,
    val downloadProcess: Int? = null,
    val upgradeStatus: String? = null,
    val upgradeStep: String? = null,
    val upgradeStepDesc: String? = null,
    val upgradeStepEn: String? = null,
    val upgradeStepDescEn: String? = null,
    val upgraded: Boolean? = null,
    val upgradeSuccess: Boolean? = null
)
