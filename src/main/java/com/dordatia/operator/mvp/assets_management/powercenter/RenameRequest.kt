package com.dordatia.operator.mvp.assets_management.powercenter

/**
 * Renames a site.
 */
data class RenameRequest(val id: String, val name: String)
