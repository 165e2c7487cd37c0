/*
 * Holds the power center's figures in nested nullable groups: site counts by type, today's energy
 * and income with their per-type shares, a rate string, and the gateway and inverter counts.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

/**
 * Figures of the power center.
 */
data class PowerCenterBean(
    val siteNumberData: SiteNumberData? = null,
    val statisticsData: StatisticsData? = null,
    val rateCounty: String? = null,
    val deviceNumber: DeviceNumber? = null
) {
    data class SiteNumberData(
        val allSiteNumber: String? = null,
        val residentialSiteNumber: String? = null,
        val commercialSiteNumber: String? = null,
        val otherTypeNumber: String? = null
    )

    data class StatisticsData(
        val totalEtoday: String? = null,
        val residentialEtodayPresent: String? = null,
        val commercialEtodayPresent: String? = null,
        val otherSiteEtodayPresent: String? = null,
        val totalIncome: String? = null,
        val residentialTotalIncomePresent: String? = null,
        val commercialTotalIncomePresent: String? = null,
        val otherTotalIncomePresent: String? = null
    )

    /**
     * These two counts are Ints and may be null, while the other counts are Strings.
     */
    data class DeviceNumber(val gatewayNumber: Int? = null, val inverterNumber: Int? = null)
}
