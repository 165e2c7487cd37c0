/*
 * Builds the two upgrade ViewModels that take the chosen firmware id. A null id is passed on as an
 * empty string. Any other class throws IllegalArgumentException, so this factory works only for
 * those two types.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 创建 FlexGateway 升级相关的 ViewModel，参数为选中的固件 id
 */
class FgUpgradeViewModelFactory(private val firmwareId: String?) : ViewModelProvider.Factory {
    /**
     * Each cast is checked by the isAssignableFrom test just above it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass.isAssignableFrom(FgStartUpgradeViewModel::class.java) ->
            FgStartUpgradeViewModel(firmwareId ?: "") as T
        modelClass.isAssignableFrom(FgUpgradeSelectModelViewModel::class.java) ->
            FgUpgradeSelectModelViewModel(firmwareId ?: "") as T
        else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
