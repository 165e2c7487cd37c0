/*
 * The reply for one gateway center page. Every field at every level is nullable and defaults to
 * null, so readers must check for null at each step down.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

/**
 * One page of the gateway center: counts, top lists and the gateways.
 */
data class GatewayCenterBean(
    val pageInfo: PageInfo? = null,
    val sumData: SumData? = null,
    val topThreeData: TopThreeData? = null,
    val informations: List<Information?>? = null
) {
    /**
     * totalPage is a Long, matching the Long page that GateWayCenterViewModel.getSiteListData
     * takes.
     */
    data class PageInfo(val count: Int? = null, val totalPage: Long? = null)

    /**
     * Status counts for the summary; nothing here ties them to totalNumber.
     */
    data class SumData(
        val totalNumber: Int? = null,
        val onLineNumber: Int? = null,
        val offLineNumber: Int? = null,
        val unActiveNumber: Int? = null,
        val abnormalNumber: Int? = null
    )

    data class TopItem(val name: String? = null, val presentValue: String? = null)
    data class NameValue(val name: String? = null, val value: String? = null)

    /**
     * The top lists carry display strings: presentValue and value are Strings, not numbers.
     */
    data class TopThreeData(
        val frimwareTopThree: List<TopItem?>? = null,
        val modelTopThree: List<TopItem?>? = null,
        val cellularNotification: List<NameValue?>? = null
    )
}
