package com.dordatia.operator.mvp.assets_management.gatewaycenter

/**
 * A site a gateway can be moved to.
 */
data class AllSiteBean(val id: String? = null, val siteName: String? = null)
