package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

/**
 * Deletes reports by id.
 */
data class DeleteReport(val ids: List<String>)
