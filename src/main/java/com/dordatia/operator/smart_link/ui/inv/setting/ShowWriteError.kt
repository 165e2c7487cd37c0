/*
 * Shows a tip the user closes, with text chosen by getWriteErrorMsg from the error.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

internal fun showWriteError(
    activity: InvParamSettingActivity,
    error: Throwable
) {
    activity.showTipsWillUserClose(
        activity,
        activity.getString(activity.getWriteErrorMsg(error))
    )
}
