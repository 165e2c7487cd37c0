package com.dordatia.operator.management_toolbox.asset.ess_site

/**
 * Request of an ESS site's chart between two days ("yyyy-MM-dd").
 */
data class ChartGetBean(val siteId: String, val startDate: String, val endDate: String)
