package com.dordatia.operator.mvp.assets_management.gatewaycenter

/**
 * Moves a gateway to another site.
 */
data class AssetMoveRq(val gatewayId: String, val siteId: String)
