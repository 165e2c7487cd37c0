package com.dordatia.operator.mvp.assets_management.powercenter

/**
 * Moves sites to another customer admin / customer / end user; a null level is left as it is.
 */
data class SiteMove(
    val customerId: String?,
    val endUserId: String?,
    val plantIds: ArrayList<String?>,
    val customerAdminId: String?
)
