package com.dordatia.operator.mvp.assets_management.homepage

/**
 * One choice of a filter level.
 */
data class MenuArray(
    val name: String? = null,
    val value: String? = null,
    var isChecked: Boolean? = null,
    var parentType: String? = null
)
