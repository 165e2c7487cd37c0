/*
 * Reports the outcome of a register write: on success it updates the list row and shows a success
 * dialog, otherwise, including a null result, it shows a failure tip.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.showSetResult(
    activity: InvParamSettingActivity,
    isSuccess: Boolean?,
    position: Int,
    data: RegisterBean
) {
    // Does nothing if the calling coroutine scope is no longer active.
    if (!isActive) return
    if (isSuccess == true) {
        activity.listAdapter.data[position].value = data.value
        activity.listAdapter.notifyItemChanged(position)
        activity.showTipsByDialog(
            activity,
            activity.getString(R.string.set_successfully),
            R.drawable.ic_success_1
        )
        // After every successful write, the written value is also passed to
        // AuthorityManagement.setNormalPassword.
        AuthorityManagement.setNormalPassword(data.value)
    } else {
        activity.showTipsWillUserClose(activity, activity.getString(R.string.http_fail_text))
    }
}
