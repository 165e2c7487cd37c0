/*
 * Supplies LinkitUpgradeViewModel to ViewModelProvider with the given firmware id; a request for
 * any unrelated class fails with IllegalArgumentException.
 */
package com.dordatia.operator.smart_link.ui.linkit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 创建 LinKIT 固件升级的 ViewModel，固件 id 为空时用空字符串（找不到固件）
 */
class LinkitStartUpgradeViewModelFactory(private val firmwareId: String?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also true for a supertype such as ViewModel, so the cast below holds.
        if (modelClass.isAssignableFrom(LinkitUpgradeViewModel::class.java)) {
            return LinkitUpgradeViewModel(firmwareId ?: "") as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
