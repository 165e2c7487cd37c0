/*
 * Sends the given setting commands through FgInfo.mSet, commits them, and emits the resulting
 * success flag.
 */
package com.dordatia.operator.smart_link.ui.fg.more.https

import com.dordatia.operator.smart_link.ui.fg.FgInfo

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Boolean>.saveCommands(cmdList: ArrayList<String>) {
    emit(FgInfo.mSet(*cmdList.toTypedArray()).commitSave(true))
}
