package com.dordatia.operator.mvp.assets_management.powercenter

/**
 * The row picked for a manage action (delete, rename, move): its id and name, and whether one is
 * picked. isChecked is the same flag as checked.
 */
class ManageBean(var id: String, var siteName: String, var checked: Boolean) {
    var isChecked: Boolean
        get() = checked
        @JvmName("setIsChecked")
        set(value) {
            checked = value
        }
}
