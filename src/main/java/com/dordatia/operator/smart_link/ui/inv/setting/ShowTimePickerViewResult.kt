/*
 * Completes a time-picker register write with the same steps as showListChooseDialogResult. A true
 * result copies registerBean's value into the adapter row at position, redraws that row and shows
 * a success tip. Any other result shows a failure tip the user must close.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.showTimePickerViewResult(
    selected: Boolean?,
    activity: InvParamSettingActivity,
    position: Int,
    registerBean: RegisterBean,
    context: Context
) {
    // UI updates are skipped entirely when the calling scope has already been cancelled.
    if (isActive) {
        // A null result counts as failure, just like false.
        if (selected == true) {
            activity.listAdapter.data[position].value =
                registerBean.value
            // Only the changed row is rebound; the rest of the list is left as is.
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
