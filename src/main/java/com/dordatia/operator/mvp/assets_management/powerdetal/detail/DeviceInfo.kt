package com.dordatia.operator.mvp.assets_management.powerdetal.detail

/**
 * A gateway of a site in the legacy site details.
 */
data class DeviceInfo(
    val id: String? = null,
    val sn: String? = null,
    val assetAlias: String? = null,
    val model: String? = null,
    val statusColor: String? = null,
    val gatewayLocationId: String? = null,
    var isChecked: Boolean = false
)
