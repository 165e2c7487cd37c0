package com.dordatia.operator.mvp.assets_management.powerdetal.detail.report

/**
 * Creates a report of the chosen devices of a site, sent to an e-mail address.
 */
data class CreatReport(val deviceIds: List<String>, val name: String, val siteId: String, val email: String)
