/*
 * Completes a list-choice register write for InvParamSettingActivity. On success, the value from
 * registerBean is copied into the adapter row and only that row is redrawn, then a success tip
 * appears. Otherwise, a failure tip is shown that the user must close. Nothing happens once the
 * calling scope is no longer active.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Applies a list-choice write result to the row at position.
 */
internal fun CoroutineScope.showListChooseDialogResult(
    selected: Boolean?,
    activity: InvParamSettingActivity,
    position: Int,
    registerBean: RegisterBean,
    context: Context
) {
    // This guard skips all UI work if the scope was cancelled before the write result arrived.
    if (isActive) {
        // Because the flag is nullable, both null and false are treated as a failed write.
        if (selected == true) {
            // position must be a valid index into the adapter data, otherwise indexing throws.
            activity.listAdapter.data[position].value =
                registerBean.value
            activity.listAdapter.notifyItemChanged(position)
            activity.showTipsByDialog(
                context,
                context.getString(R.string.set_successfully),
                R.drawable.ic_success_1
            )
        } else {
            activity.showTipsWillUserClose(
                context,
                context.getString(R.string.http_fail_text)
            )
        }
    }
}
