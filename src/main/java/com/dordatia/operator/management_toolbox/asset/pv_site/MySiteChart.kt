package com.dordatia.operator.management_toolbox.asset.pv_site

/**
 * Monthly energy chart of all sites of one type.
 */
data class MySiteChart(val monthEnergyChart: MonthEnergyChart? = null)
