package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

/**
 * One subscription: who gets which events, and how.
 */
data class Notification(
    val id: String? = null,
    val createdAtStr: String? = null,
    val email: String? = null,
    val mobile: String? = null,
    val sendTypeForApp: String? = null,
    val notificationType: List<Int>? = null
)
