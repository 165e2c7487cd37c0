package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

/**
 * One page of a site's event subscriptions.
 */
data class SubscribeListBean(val pageInfo: PageInfo? = null, val notificationList: List<Notification?>? = null) {
    data class PageInfo(val count: Int? = null, val totalPage: Int? = null)
}
