/*
 * Collects device details and the current Ethernet and MQTT status into one FgLog, then emits it.
 * Each status is read from FgInfo's cache. On a miss, the matching mshow command is sent to refill
 * the cache, and the read is tried again.
 */
package com.dordatia.operator.smart_link.ui.fg

import com.dordatia.operator.StaticCache
import com.dordatia.operator.smart_link.ui.fg.model.FgMainCommandLine
import com.dordatia.operator.smart_link.ui.fg.send_log.FgLog
import com.dordatia.operator.smart_link.ui.fg.send_log.TestInfoArray
import kotlinx.coroutines.flow.FlowCollector

//生成日志
suspend fun FlowCollector<FgLog>.sendLog(mainCommands: List<FgMainCommandLine>?) {
    var ethernetStatus: String? = null
    var mqttServerStatus: String? = null
    //尝试两次查询以太网状态
    for (i in 0..1) {
        // The first read that returns a value ends the loop. If both reads return null, the status
        // stays null and the send after the second read is never re-read.
        ethernetStatus = FgInfo.mShowEth0Status()["Sta"]
        if (ethernetStatus != null) break
        try {
            FgInfo.sendAndTryCacheResult("mshow eth0.Status")
        } catch (e: Throwable) {
            //忽略失败,继续重试
        }
    }
    //尝试两次查询mqtt状态
    for (i in 0..1) {
        mqttServerStatus = FgInfo.getOtherInfoByKey(Array<String>::class, "mqtt0.Status")?.getOrNull(0)
        if (mqttServerStatus != null) break
        try {
            FgInfo.sendAndTryCacheResult("mshow mqtt0.Status")
        } catch (e: Throwable) {
            //忽略失败,继续重试
        }

    }
    val fgLog = FgLog(
        FgInfo.hardwareVer,
        FgInfo.getOtherInfoByKey(String::class, "MAC"),
        FgInfo.model,
        FgInfo.getOtherInfoByKey(String::class, "SN"),
        "ethernet : ${ethernetStatus ?: ""}  , mqttStatus :${mqttServerStatus ?: ""}",
        mainCommands?.map { TestInfoArray(it.value.toString(), it.name.toString()) },
        FgInfo.getOtherInfoByKey(String::class, "time.zone"),
        StaticCache.username
    )
    emit(fgLog)
}
