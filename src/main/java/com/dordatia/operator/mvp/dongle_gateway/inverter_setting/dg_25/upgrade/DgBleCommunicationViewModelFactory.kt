package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds a view model that talks to one BLE device: any class with a (mac: String) constructor.
 */
class DgBleCommunicationViewModelFactory(private val mac: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        runCatching { modelClass.getConstructor(String::class.java).newInstance(mac) }
            .getOrElse { throw InstantiationException("${modelClass.name} has no (String) constructor") }
}
