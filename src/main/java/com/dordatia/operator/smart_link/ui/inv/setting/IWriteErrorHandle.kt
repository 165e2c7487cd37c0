package com.dordatia.operator.smart_link.ui.inv.setting

/**
 * Turns a failed register write into a message (string resource id).
 */
interface IWriteErrorHandle {
    fun getWriteErrorMsg(throwable: Throwable): Int
}
