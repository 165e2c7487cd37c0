/*
 * Passes every queued command string to FgInfo in one mSet call and emits the commitSave(true)
 * result.
 */
package com.dordatia.operator.smart_link.ui.fg.more.mqtt

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Boolean>.saveCommands(cmdList: ArrayList<String>) {
    emit(
        FgInfo.mSet(*cmdList.toTypedArray())
            .commitSave(true)
    )
}
