/*
 * Builds the gateway-upgrade StartUpgradeViewModel for ViewModelProvider and passes the firmware
 * id and device addresses through unchanged; a request for any unrelated class fails with
 * IllegalArgumentException.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 创建经网关升级的 ViewModel：[firmwareId] 为空表示直接上传，[modbusIds] 为要升级的设备地址
 */
internal class DgStartUpgradeViewModelFactory(
    private val firmwareId: String?,
    private val modbusIds: IntArray
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel, which the
        // cast below still satisfies.
        if (modelClass.isAssignableFrom(StartUpgradeViewModel::class.java)) {
            return StartUpgradeViewModel(firmwareId, modbusIds) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
