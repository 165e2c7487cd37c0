package com.dordatia.operator.mvp.assets_management.gatewaycenter

/**
 * One gateway of the gateway lists.
 */
data class Information(
    val id: String? = null,
    val model: String? = null,
    val gatewayLocationId: String? = null,
    val assetAlias: String? = null,
    val gatewayName: String? = null,
    val statusColor: String? = null,
    var isChecked: Boolean = false
)
