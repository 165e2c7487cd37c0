/*
 * Sends the "activated" query, caches the reply, and emits true only when the cached "activated"
 * entry equals "true".
 */
package com.dordatia.operator.smart_link.ui.fg

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Boolean>.queryActivationStatus() {
    //查询激活状态并缓存
    FgInfo.send("activated").also {
        FgInfo.cacheG2ActivationInfo(it)
    }
    val activated = FgInfo.g2ActivationInfo?.get("activated") == "true"
    emit(activated)
}
