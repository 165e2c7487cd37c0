package com.dordatia.operator.mvp.assets_management.invertercenter

/**
 * One page of the inverter center list.
 */
data class InverterBean(val pageInfo: PageInfo? = null, val information: List<Information?>? = null) {
    data class PageInfo(val count: Int? = null, val totalPage: Int? = null)
}
