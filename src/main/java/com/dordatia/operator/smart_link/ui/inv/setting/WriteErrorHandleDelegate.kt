/*
 * Maps a failed write to a message resource, giving illegal_character for IllegalArgumentException
 * and generic failure text otherwise.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import com.dordatia.operator.R

class WriteErrorHandleDelegate : IWriteErrorHandle {
    override fun getWriteErrorMsg(throwable: Throwable): Int {
        return when (throwable) {
            is IllegalArgumentException -> R.string.illegal_character
            else -> R.string.http_fail_text
        }
    }
}
