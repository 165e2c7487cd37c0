/*
 * Writes one edited register value through the repository, then switches to the main thread to
 * show the result dialog or an error tip. Exceptions from the write go to the error path; the
 * repository's return value goes to the result path.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InvParamSettingActivity.saveEditRegisterValue(
    registerBean: RegisterBean,
    value: String,
    position: Int,
    context: Context
) {
    runCatching {
        // If the repository is null this yields null, and showEditRegisterResult treats null as a
        // failure.
        InvRepository.repository?.writeRegister(registerBean, value, true)
    }.onSuccess {
        withContext(Dispatchers.Main) {
            // Here this is the withContext scope, so the result UI is skipped once that scope is
            // cancelled.
            showEditRegisterResult(this, it, position, registerBean, context)
        }
    }.onFailure {
        it.printStackTrace()
        withContext(Dispatchers.Main) {
            showEditRegisterError(context, it)
        }
    }
}
