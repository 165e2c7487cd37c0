/*
 * Puts a written number into a list row as text, refreshes that row and shows a success dialog,
 * unless the scope is inactive.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import com.dordatia.operator.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.showWrittenValue(
    activity: InvParamSettingActivity,
    position: Int,
    written: Long
) {
    if (!isActive) return
    activity.listAdapter.data[position].apply {
        value = written.toString()
    }
    activity.listAdapter.notifyItemChanged(position)
    activity.showTipsByDialog(
        activity,
        activity.getString(R.string.set_successfully),
        R.drawable.ic_success_1
    )
}
