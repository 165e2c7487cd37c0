package com.dordatia.operator.mvp.assets_management.powercenter

/**
 * Renames a device (gateway or inverter).
 */
data class RenameDeviceRq(val id: String, val name: String)
