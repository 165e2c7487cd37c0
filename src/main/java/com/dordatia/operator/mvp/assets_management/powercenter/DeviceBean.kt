package com.dordatia.operator.mvp.assets_management.powercenter

/**
 * A device of a site, to pick for a report or a subscription.
 */
data class DeviceBean(
    val id: String? = null,
    val sn: String? = null,
    val model: String? = null,
    val statusColor: String? = null,
    val householdAddress: String? = null,
    var isChecked: Boolean = false
)
