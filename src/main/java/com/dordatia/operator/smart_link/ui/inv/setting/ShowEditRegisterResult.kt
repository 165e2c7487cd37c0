/*
 * Updates the edited list row and shows a success dialog when the write returned true, otherwise
 * shows a failure tip.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun InvParamSettingActivity.showEditRegisterResult(
    coroutineScope: CoroutineScope,
    result: Boolean?,
    position: Int,
    registerBean: RegisterBean,
    context: Context
) {
    // Does nothing once the scope passed in is no longer active.
    if (!coroutineScope.isActive) return
    // Both false and null take the failure branch.
    if (result == true) {
        val item = listAdapter.data[position]
        // The row takes the bean's value, and only that row is redrawn.
        item.value = registerBean.value
        listAdapter.notifyItemChanged(position)
        showTipsByDialog(context, context.getString(
            R.string.set_successfully
        ), R.drawable.ic_success_1)
    } else {
        context.showTipsWillUserClose(context.getString(R.string.http_fail_text))
    }
}
