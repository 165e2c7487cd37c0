package com.dordatia.operator.smart_link.ui.fg.more

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * @Description modbus 已啟用的 id 範圍
 */
suspend fun FlowCollector<String>.emitModbusRangeString() {
    val modbusRangeJob = StringBuilder()

    // Non-G2 units read ranges from the config table, refreshed first. Entries missing either s or
    // e are skipped.
    if (!FgInfo.isG2) {
        FgInfo.getConfigTable(fromHardwareGet = true)?.iterator()?.forEach { table ->
            table?.idL?.forEach { idRange ->
                idRange?.s?.let { s -> idRange.e ?.let { e ->
                    if (s == e) modbusRangeJob.append("$s,")
                    else modbusRangeJob.append("$s ~ $e,")
                } }
            }
        }
    } else {
        // The query must run before the read so the "ser0.dp" key is cached.
        FgInfo.sendAndTryCacheResult("mget ser0.dp")
        FgInfo.getOtherInfoByKey(Array<String>::class, "ser0.dp")?.let { arr ->
            if (arr.getOrNull(0) != "none") {
                arr.forEach { r ->
                    FgInfo.sendAndTryCacheResult("mget $r")
                    FgInfo.getOtherInfoByKey(Array<String>::class, "$r.List")?.forEach { range ->
                        val split = range.split(" ")
                        split.getOrNull(0) ?.let { start -> split.getOrNull(1) ?.let { end ->
                            if (start == end) modbusRangeJob.append("$start,")
                            else modbusRangeJob.append("$start ~ $end,")
                        } }
                    }
                }
            }
        }
    }
    // "1 ~ 5,3," becomes "1 ~ 5,3". With no ranges the result is empty.
    emit(modbusRangeJob.toString().trimEnd(','))
}
