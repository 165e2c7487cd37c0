package com.dordatia.operator.mvp.assets_management.invertercenter

/**
 * One inverter of the inverter center list.
 */
data class Information(
    val id: String? = null,
    val sn: String? = null,
    val model: String? = null,
    val modbusId: String? = null,
    val gatewayLocationId: String? = null,
    val assetAlias: String? = null,
    val status: Int? = null,
    val siteId: String? = null,
    val createdAt: String? = null,
    val siteName: String? = null,
    val versionNumber: String? = null,
    val connected: String? = null,
    val thirdParty: Int? = null,
    val activePowerWithUnit: String? = null,
    val eTodayWithUnit: String? = null,
    val statusColor: String? = null,
    val productBrandType: String? = null,
    var isChecked: Boolean = false
)
