package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

/**
 * Creates or updates (with subId) a subscription.
 */
data class CreatSub(
    val email: String,
    val mobile: String?,
    val subId: String?,
    val timeZone: Int?,
    val receiveTime: List<String?>?,
    val notificationIds: List<String?>,
    val notificationType: List<Int>
)
