/*
 * Collects the enabled Modbus id ranges into one comma-separated string and emits it. Non-G2
 * devices read the ranges from the config table fetched from hardware. G2 devices first query the
 * port's key list and then query each key's range list.
 */
package com.dordatia.operator.smart_link.ui.fg.more

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * @Description modbus 已啟用的 id 範圍
 */
suspend fun FlowCollector<String>.emitModbusRangeString() {
    // A single id is written as "5" and a range as "1 ~ 10", and each entry is followed by a
    // comma.
    val rangeText = StringBuilder()

    // An id range that lacks either its start or its end is skipped.
    if (!FgInfo.isG2) {
        FgInfo.getConfigTable(fromHardwareGet = true)?.iterator()?.forEach { table ->
            table?.idL?.forEach { idRange ->
                idRange?.s?.let { s -> idRange.e ?.let { e ->
                    if (s == e) rangeText.append("$s,")
                    else rangeText.append("$s ~ $e,")
                } }
            }
        }
    } else {
        // The query is sent before the lookup on the next line reads the "ser0.dp" value.
        FgInfo.sendAndTryCacheResult("mget ser0.dp")
        FgInfo.getOtherInfoByKey(Array<String>::class, "ser0.dp")?.let { modbusKeys ->
            if (modbusKeys.getOrNull(0) != "none") {
                modbusKeys.forEach { modbusKey ->
                    FgInfo.sendAndTryCacheResult("mget $modbusKey")
                    FgInfo.getOtherInfoByKey(Array<String>::class, "$modbusKey.List")?.forEach { range ->
                        val split = range.split(" ")
                        split.getOrNull(0) ?.let { start -> split.getOrNull(1) ?.let { end ->
                            if (start == end) rangeText.append("$start,")
                            else rangeText.append("$start ~ $end,")
                        } }
                    }
                }
            }
        }
    }
    // The trailing comma is removed, so "3,5 ~ 8," is emitted as "3,5 ~ 8". With no ranges the
    // result is an empty string.
    emit(rangeText.toString().trimEnd(','))
}
