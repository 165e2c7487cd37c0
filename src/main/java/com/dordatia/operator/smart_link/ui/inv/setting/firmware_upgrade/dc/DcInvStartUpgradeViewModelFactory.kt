/*
 * Builds DcInvStartUpgradeViewModel with the firmware ID passed from the activity, which gets the
 * ID into the view model's constructor.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DcInvStartUpgradeViewModelFactory(
    val firmwareId: String?
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws InstantiationException.
        if (DcInvStartUpgradeViewModel::class.java.isAssignableFrom(modelClass)) {
            return DcInvStartUpgradeViewModel(
                firmwareId
            ) as T
        } else {
            throw InstantiationException()
        }
    }
}
