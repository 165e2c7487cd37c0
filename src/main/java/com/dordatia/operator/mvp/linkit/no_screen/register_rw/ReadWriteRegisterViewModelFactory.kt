/*
 * Creates either read/write register view model for a group id, choosing by the class the provider
 * asks for.
 */
package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the read/write register view models for one register group.
 */
class ReadWriteRegisterViewModelFactory(private val groupId: String?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // The enable variant takes a non-null id, so a null groupId is passed as an empty string;
        // the common variant gets the id as it is.
        modelClass.isAssignableFrom(EnableReadWriteRegisterViewModel::class.java) ->
            EnableReadWriteRegisterViewModel(groupId ?: "") as T
        modelClass.isAssignableFrom(CommonReadWriteRegisterViewModel::class.java) ->
            CommonReadWriteRegisterViewModel(groupId) as T
        else -> throw IllegalArgumentException("Unknown view model " + modelClass.name)
    }
}
