package com.dordatia.operator.mvp.linkit.upgrade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the upgrade view model for one firmware file and the register holding the DSP version.
 */
class DirectConnectedInverterUpgradeViewModelFactory(
    private val firmwareId: String,
    private val dspVerRegisterAddress: Int
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        DirectConnectedInverterUpgradeViewModel(firmwareId, dspVerRegisterAddress) as T
}
