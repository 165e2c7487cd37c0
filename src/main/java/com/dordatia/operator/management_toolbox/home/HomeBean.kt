/*
 * Wraps the nullable counters shown on the toolbox home; any count missing from the data stays
 * null.
 */
package com.dordatia.operator.management_toolbox.home

/**
 * Counters of the toolbox home.
 */
data class HomeBean(val counter: Counter? = null) {
    data class Counter(
        val siteCount: Int? = null,
        val onlineCount: Int? = null,
        val abnormalCount: Int? = null,
        val deviceCount: Int? = null,
        val alertsCount: Int? = null
    )
}
