/*
 * Hands the LinKIT start type to each LinKitBleViewModel the provider creates; any other requested
 * class is rejected, so the factory serves only that view model and its supertypes.
 */
package com.dordatia.operator.mvp.linkit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds LinKitBleViewModel with the start type of the LinKIT screens. */
class LinKitBleViewModelFactory(private val type: String?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LinKitBleViewModel::class.java)) {
            return LinKitBleViewModel(type) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
