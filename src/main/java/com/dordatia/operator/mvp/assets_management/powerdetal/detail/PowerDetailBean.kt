/*
 * Holds one site's detail figures as nested nullable groups. These are the energy and income
 * strings for day, month and year, the site info with its config picture and coordinates, and the
 * gateway list.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

/**
 * One site of the legacy site details: its figures, info and devices.
 */
data class PowerDetailBean(
    val statisticsData: StatisticsData? = null,
    val siteInfo: SiteInfo? = null,
    val deviceInfo: List<DeviceInfo?>? = null
) {
    data class StatisticsData(
        val etoday: String? = null,
        val monthTotal: String? = null,
        val yearTotal: String? = null,
        val currentPowerWithUnit: String? = null,
        val todayIncome: String? = null,
        val monthIncome: String? = null,
        val yearIncome: String? = null
    )

    data class Config(val picture: String? = null)
    /**
     * Both coordinates are nullable Doubles, so each must be null-checked on its own before use.
     */
    data class LatitudeLongitude(val latitude: Double? = null, val longitude: Double? = null)

    data class SiteInfo(
        val siteName: String? = null,
        val address: String? = null,
        val createdStr: String? = null,
        val timeZoneName: String? = null,
        val gatewayInterval: String? = null,
        val rateUnit: String? = null,
        val electricityPrice: String? = null,
        val config: Config? = null,
        val latitudeLongitude: LatitudeLongitude? = null
    )
}
