/*
 * One row of the legacy site list, as carried in HomePageListBean, with every reply field
 * nullable. isChecked is the only mutable field and defaults to false.
 */
package com.dordatia.operator.mvp.assets_management.homepage

/**
 * One site of the legacy site list.
 */
data class SiteDetail(
    val id: String? = null,
    val siteName: String? = null,
    val installedCapacity: Double? = null,
    val statusColor: String? = null,
    val currentPower: Double? = null,
    val etodayWithUnit: String? = null,
    val country: String? = null,
    val timeZone: String? = null,
    val address: String? = null,
    val siteType: String? = null,
    val electricityPrice: String? = null,
    val temperatureUnit: String? = null,
    val remarks: String? = null,
    val gatewayInterval: String? = null,
    val latitudeLongitude: LatitudeLongitude? = null,
    var isChecked: Boolean = false
) {
    /**
     * The two coordinates may each be null on their own, so check both before using a location.
     */
    data class LatitudeLongitude(val latitude: Double? = null, val longitude: Double? = null)
}
