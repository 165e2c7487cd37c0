package com.dordatia.operator.smart_link.ui.inv.init

import android.content.Context
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The write steps of the initialisation screen. Each writes with read-back validation (the
 * read-back refreshes registerBean.value) and hands the result to the matching Apply* helper on
 * the main thread; a thrown error shows its write-error message.
 */

/** Clock row: the picked date, formatted by the register type ("4" or "9"). */
suspend fun CoroutineScope.updateTimeRegister(
    registerBean: RegisterBean,
    date: Date,
    activity: InvInitActivity,
    position: Int,
    context: Context
) {
    writeAndApply(registerBean, date, activity) {
        applyTimeRegisterResult(it, activity, registerBean, position, context)
    }
}

/** Number row: the text typed in the edit dialog. */
suspend fun CoroutineScope.updateEditedRegister(
    registerBean: RegisterBean,
    value: String,
    activity: InvInitActivity,
    position: Int,
    context: Context
) {
    writeAndApply(registerBean, value, activity) {
        applyEditedRegisterResult(it, activity, registerBean, position, context)
    }
}

/** Option row: the index into writeValues (or enumValues). */
suspend fun CoroutineScope.updateChosenRegister(
    registerBean: RegisterBean,
    index: Int,
    activity: InvInitActivity,
    position: Int,
    context: Context
) {
    if (index < 0) {
        withContext(Dispatchers.Main) { activity.cancelTips(activity) }
        return
    }
    writeAndApply(registerBean, index, activity) {
        applyChosenRegisterResult(it, activity, registerBean, position, context)
    }
}

/** A failed write: the message that fits the error (timeout, Modbus exception, ...). */
fun showSaveFailure(activity: InvInitActivity, error: Throwable) {
    activity.showTipsWillUserClose(activity, activity.getString(activity.getWriteErrorMsg(error)))
}

private suspend fun <T> writeAndApply(
    registerBean: RegisterBean,
    value: T,
    activity: InvInitActivity,
    apply: suspend CoroutineScope.(Boolean?) -> Unit
) {
    runCatching {
        InvRepository.repository?.writeRegister(registerBean, value, true)
    }.onSuccess {
        withContext(Dispatchers.Main) { apply(it) }
    }.onFailure {
        it.printStackTrace()
        withContext(Dispatchers.Main) { showSaveFailure(activity, it) }
    }
}
