package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

/**
 * One page of a site's reports.
 */
data class ReportListBean(val pageInfo: PageInfo? = null, val list: List<Bean?>? = null) {
    data class PageInfo(val count: Int? = null, val totalPage: Int? = null)
}
