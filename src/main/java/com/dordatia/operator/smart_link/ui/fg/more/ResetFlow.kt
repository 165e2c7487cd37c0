/*
 * Sends the reset commands for the gateway type and emits one Boolean for the outcome. A reply
 * containing "OK", in any letter case, suspends until the repository reports the reboot result. A
 * reply containing "Started" emits true at once. Any other reply, or a failed send, emits false.
 */
package com.dordatia.operator.smart_link.ui.fg.more

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * @Description 重置閘道器並等待重啟結果
 */
suspend fun FlowCollector<Boolean>.emitReset() {
    if (FgInfo.isG2) {
        // The result and any exception are discarded, so "mfactory" is sent even when this command
        // fails.
        runCatching { FgInfo.send("mconf ze") }
        runCatching { FgInfo.send("mfactory") }.getOrNull()?.let {
            when {
                // "OK" is checked before "Started", so a reply containing both waits for the
                // reboot result.
                it.contains("OK", true) -> emit(FgInfo.flexGwRepository.waitRebootResult())
                it.contains("Started", true) -> emit(true)
                else -> emit(false)
            }
        } ?: emit(false)
    } else {
        // "mreset" is sent only after an "OK" reply here. A failed send or any other text emits
        // false.
        runCatching { FgInfo.send("mrestore") }.getOrNull()?.let {
            if (it.contains("OK", true)) {
                // This second reply is judged by the same rules as the G2 "mfactory" reply.
                runCatching { FgInfo.send("mreset") }.getOrNull()?.let {
                    when {
                        it.contains("OK", true) -> emit(FgInfo.flexGwRepository.waitRebootResult())
                        it.contains("Started", true) -> emit(true)
                        else -> emit(false)
                    }
                } ?: emit(false)
            } else emit(false)
        } ?: emit(false)
    }
}
