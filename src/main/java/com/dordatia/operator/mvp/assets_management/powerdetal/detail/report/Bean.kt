package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

/**
 * One report of a site.
 */
data class Bean(
    val id: String? = null,
    val name: String? = null,
    val statusDesc: String? = null,
    val userEmail: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
