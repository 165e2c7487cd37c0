/*
 * Reports the result of a register write on the initialization screen. When written is true, it
 * copies registerBean.value into the adapter row at position, redraws that row and shows the
 * success tip. A false or null result shows the failure tip instead.
 */
package com.dordatia.operator.smart_link.ui.inv.init

import android.content.Context

import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.applyChosenRegisterResult(
    written: Boolean?, activity: InvInitActivity, registerBean: RegisterBean, position: Int, context: Context
) {
    // Once the receiving scope is cancelled nothing runs, so the adapter and tips are left alone.
    if (isActive) {
        if (written == true) {
            activity.listAdapter.data[position].value = registerBean.value
            activity.listAdapter.notifyItemChanged(position)
            with(activity) { context.showTipsByDialog(context.getString(R.string.set_successfully), R.drawable.ic_success_1) }
        } else {
            with(activity) { context.showTipsWillUserClose(context.getString(R.string.http_fail_text)) }
        }
    }
}
