/*
 * Holds an ESS site's chart reply: RealTimeData has the present value, label and integer status of
 * PV, grid, consumption and storage, and ChartData holds two series maps.
 */
package com.dordatia.operator.management_toolbox.asset.ess_site

/**
 * Energy flow now and the day's chart of an ESS site; chart keys are epoch milliseconds.
 */
data class ChartBean(
    val realTimeData: RealTimeData? = null,
    val chartData: ChartData? = null
) {
    /**
     * pvGeneratedValue alone is a Double; the other readings arrive as Strings.
     */
    data class RealTimeData(
        val pvGeneratedValue: Double? = null,
        val generated: String? = null,
        val gridValue: String? = null,
        val gridName: String? = null,
        val consumeValue: String? = null,
        val customeName: String? = null,
        val storageValue: String? = null,
        val storageName: String? = null,
        val gridStatus: Int? = null,
        val consumeStatus: Int? = null,
        val storageStatus: Int? = null
    )

    data class ChartData(
        val positiveData: Map<String, String>? = null,
        val negativeData: Map<String, String>? = null
    )
}
