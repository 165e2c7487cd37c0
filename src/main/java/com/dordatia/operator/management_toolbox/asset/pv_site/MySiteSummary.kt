package com.dordatia.operator.management_toolbox.asset.pv_site

/**
 * Summary of all sites of one type.
 */
data class MySiteSummary(
    val splitInstalledCapacity: String? = null,
    val splitInstalledCapacityUnit: String? = null,
    val splitEToday: String? = null,
    val splitETodayUnit: String? = null,
    val splitETotal: String? = null,
    val splitETotalUnit: String? = null,
    val counter: Counter? = null,
    val totalIncome: Double? = null,
    val splitTotalIncomeUnit: String? = null,
    val currencyUnit: String? = null
)
