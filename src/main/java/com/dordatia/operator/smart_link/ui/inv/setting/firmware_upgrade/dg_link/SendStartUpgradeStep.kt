/*
 * Polls the link every three seconds until the device reports an upgrade step of at least 1 and
 * returns that step, or posts the device's message and returns 0 when it reports that execution
 * was refused.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import com.dordatia.operator.smart_link.data.repository.LinkRepository
import kotlinx.coroutines.delay

internal class SendStartUpgradeStep(private val model: StartUpgradeViewModel) {
    suspend operator fun invoke(): Int {
        while (true) {
            delay(3000)
            // A send that throws becomes null before querySuccess receives it.
            val result = model.querySuccess(kotlin.runCatching { LinkRepository.repository?.send(66.toByte(), model.getQueryCmd(0)) }.getOrNull())
            if (result != null) {
                if (result.isExec == false) {
                    model.error.postValue(result.msg)
                    break
                }
                // A missing step counts as 0, so polling goes on.
                val step = result.step ?: 0
                if (step >= 1) {
                    return step
                }
            }
        }
        return 0
    }
}
