package com.dordatia.operator.mvp.assets_management.gatewaycenter

/**
 * A site name for the event filter; a null siteId stands for all sites.
 */
data class AllSiteBean2(val siteName: String, val siteId: String?)
