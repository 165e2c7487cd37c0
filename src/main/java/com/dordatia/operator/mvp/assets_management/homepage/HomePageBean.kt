package com.dordatia.operator.mvp.assets_management.homepage

/**
 * Figures of the legacy asset home.
 */
data class HomePageBean(
    val totalSite: String? = null,
    val totalCapacityWithUnit: String? = null,
    val onlineSite: String? = null,
    val offlineSite: String? = null,
    val abnormalSite: String? = null,
    val currentTotalPower: String? = null,
    val eTodayWithUnit: String? = null,
    val eTotalWithUnit: String? = null,
    val warning: String? = null,
    val protect: String? = null,
    val fault: String? = null,
    val notice: String? = null,
    val rateCountry: String? = null,
    val totalIncome: String? = null,
    val dayIncome: String? = null,
    val monthIncome: String? = null,
    val yearIncome: String? = null
)
