package com.dordatia.operator.httpclient.postparam

/**
 * A site power chart request: site id, time range and chart mode (day, month, year...).
 */
data class ModeChartPost(
    var sid: String? = null,
    var begin: String? = null,
    var end: String? = null,
    var mode: Int? = null
)
