/*
 * Gives both broadcast upgrade view models the same firmware id, with null turned into an empty
 * string. Any other class makes create throw InstantiationException with that class name.
 */
package com.dordatia.operator.mvp.firmware_broadcast_upgrade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the broadcast upgrade view models for the chosen firmware id.
 */
class BroadcastUpgradeSelectModelViewModelFactory(private val id: String?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // Subclasses also match, so a subtype request gets the base instance.
        BroadcastUpgradeSelectModelViewModel::class.java.isAssignableFrom(modelClass) ->
            BroadcastUpgradeSelectModelViewModel(id ?: "") as T
        BroadcastUpgradeViewModel::class.java.isAssignableFrom(modelClass) ->
            BroadcastUpgradeViewModel(id ?: "") as T
        else -> throw InstantiationException(modelClass.name)
    }
}
