/*
 * Shows a tip the user closes, with getWriteErrorMsg's message for the failure.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context

fun InvParamSettingActivity.showEditRegisterError(context: Context, e: Throwable) {
    context.showTipsWillUserClose(context.getString(getWriteErrorMsg(e)))
}
