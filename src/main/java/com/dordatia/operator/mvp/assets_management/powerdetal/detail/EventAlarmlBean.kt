/*
 * Pairs the events of one page with the total count and the total page number.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

/**
 * One page of events.
 */
data class EventAlarmlBean(val pageInfo: PageInfo? = null, val dateInfo: List<DateInfo?>? = null) {
    data class PageInfo(val count: Int? = null, val totalPage: Int? = null)
}
