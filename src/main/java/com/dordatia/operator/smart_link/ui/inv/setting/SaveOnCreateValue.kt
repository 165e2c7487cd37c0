/*
 * Saves a number to register 10502 as a zero-padded 20-character string, then reads register 6
 * back and counts the save as good only if the number read equals the input. Any failure,
 * including a missing register or a mismatch, is printed and shown through showSaveError. Success
 * passes the parsed number to showSaveSuccess on the main thread.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InvParamSettingActivity.saveOnCreateValue(value: String, position: Int) {
    runCatching {
        val registerBean: RegisterBean =
            ProtocolManager.currentProtocolRegisterMap?.get(10502) ?:
                    throw IllegalArgumentException("协议中找不到该寄存器")
        val inputValue = value.toLongOrNull() ?: throw IllegalArgumentException("非法参数")
        // Pads to 20 characters, e.g. "42" becomes "00000000000000000042".
        val valueStr = String.format("%020d", inputValue)
        if (valueStr.length != 20) {
            throw IllegalArgumentException("非法参数")
        }
        InvRepository.repository?.writeRegister(registerBean, valueStr, false).also {
            // Read register 6 back; a failed read counts as a mismatch
            val ret = runCatching {
                // A missing register 6, a null repository or a failed read falls back to
                // Long.MIN_VALUE and so fails the comparison.
                ProtocolManager.currentProtocolRegisterMap?.get(6)
                    ?.let { InvRepository.repository?.readRegister(it) }
            }.getOrNull()?.value?.toLongOrNull() ?: Long.MIN_VALUE
            if (ret != inputValue) {
                throw CommandFailedThrowable("保存失败")
            }
        }
        // The parsed number, not the padded string, is the success value.
        inputValue
    }.onSuccess {
        withContext(Dispatchers.Main) {
            // The labelled this is the activity; a plain this would be the coroutine scope.
            showSaveSuccess(this@saveOnCreateValue, position, it)
        }
    }.onFailure {
        it.printStackTrace()
        withContext(Dispatchers.Main) {
            showSaveError(this@saveOnCreateValue, it)
        }
    }
}
