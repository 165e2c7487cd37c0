package com.dordatia.operator.mvp.assets_management.homepage

/**
 * One filter level (customerAdminId, customerId, endUserId, status, model, version, thirdParty)
 * with its choices.
 */
data class ScreenPlantBean(
    val menuType: String? = null,
    val menuTitle: String? = null,
    val menuArray: List<MenuArray?>? = null,
    var isChecked: Boolean? = null
)
