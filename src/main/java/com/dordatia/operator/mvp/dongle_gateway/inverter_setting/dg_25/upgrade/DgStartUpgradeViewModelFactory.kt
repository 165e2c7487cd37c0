package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds an upgrade view model: (mac, firmwareId) when the class takes both, otherwise
 * (firmwareId) alone.
 */
class DgStartUpgradeViewModelFactory(
    private val mac: String,
    private val firmwareId: String?
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        runCatching {
            modelClass.getConstructor(String::class.java, String::class.java).newInstance(mac, firmwareId)
        }.recoverCatching {
            modelClass.getConstructor(String::class.java).newInstance(firmwareId ?: "")
        }.getOrElse { throw InstantiationException("${modelClass.name}: no upgrade constructor") }
}
