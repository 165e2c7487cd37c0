package com.dordatia.operator.smart_link.ui.inv.setting.rw_register

/**
 * Register group types (RegisterGroup.groupType) that hold read/write registers.
 */
object RegisterType {
    /** Read/write groups of the connected model */
    const val RW = 3

    /** Read/write groups shown to super administrators only */
    const val SUPER_RW = 12
}
