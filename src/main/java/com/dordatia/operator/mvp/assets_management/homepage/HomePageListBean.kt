package com.dordatia.operator.mvp.assets_management.homepage

/**
 * One page of the legacy site list.
 */
data class HomePageListBean(
    val pageInfo: PageInfo? = null,
    val siteInformations: List<SiteDetail?>? = null
) {
    data class PageInfo(val count: Int? = null, val totalPage: Long? = null)
}
