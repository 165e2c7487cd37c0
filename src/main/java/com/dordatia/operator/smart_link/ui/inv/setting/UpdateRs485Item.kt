/*
 * Refreshes the displayed value of the RS485 row as "address / baud rate", but only while the
 * calling coroutine is still active.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * 更新RS485项的显示值
 */
suspend fun CoroutineScope.updateRs485Item(activity: InvParamSettingActivity, modbusAddress: String?, baudRate: String?) {

    currentCoroutineContext().run {
        if (isActive) {
            activity.cancelTips(activity)
            val items = activity.listAdapter.data
            // Uses the first row whose key is "RS485". If there is none, the result is -1 and
            // nothing is updated.
            val rs485Index: Int = items.indexOfFirst {
                it.key == "RS485"
            }
            if (rs485Index >= 0 && rs485Index <= items.size - 1) {
                // Null parts become empty, e.g. "1 / " when baudRate is null.
                items[rs485Index].value =
                    (modbusAddress ?: "") + " / " + (baudRate ?: "")
                activity.listAdapter.notifyItemChanged(rs485Index)
            }
        } else {
            return@run
        }
    }

}
