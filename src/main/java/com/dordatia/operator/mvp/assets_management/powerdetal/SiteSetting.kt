package com.dordatia.operator.mvp.assets_management.powerdetal

/**
 * Request that saves a site's settings.
 */
data class SiteSetting(
    val id: String?,
    val siteName: String?,
    val country: String?,
    val timeZone: String?,
    val address: String?,
    val siteType: String?,
    val gridType: String?,
    val installedCapacity: String?,
    val electricityPrice: String?,
    val contactMobile: String?,
    val gatewayInterval: String?,
    val temperatureUnit: String?,
    val remarks: String?,
    val rateUnit: String?
)
