/*
 * Builds comma-separated id-range text and emits it once: it sends "mget ser0.dp" and reads that
 * array, then for each entry sends "mget <entry>" and reads "<entry>.List", each read following
 * its send.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<String>.emitModbusRangeStr() {

    val idRangeStr = StringBuilder()
    FgInfo.sendAndTryCacheResult("mget ser0.dp")
    val dpList = FgInfo.getOtherInfoByKey(
        Array<String>::class,
        "ser0.dp"
    )
    // A null array, or one whose first element is "none", skips the loop, so an empty string is
    // emitted.
    if (dpList != null && dpList.getOrNull(0) != "none") {
        for (dp in dpList) {
            FgInfo.sendAndTryCacheResult(
                "mget $dp"
            )
            val startIdList = FgInfo.getOtherInfoByKey(
                Array<String>::class,
                "$dp.List"
            )
            if (startIdList != null) {

                for (startIdStr in startIdList) {

                    // Each item holds a start and end id split by a space: "3 7" appends "3 ~ 7,",
                    // "5 5" appends "5,", and a one-token item is skipped.
                    val range = startIdStr.split(" ")
                    val startId = range.getOrNull(0)
                    if (startId != null) {
                        val endId = range.getOrNull(1)
                        if (endId != null) {
                            if (startId == endId) {
                                idRangeStr.append("$startId,")
                            } else {
                                idRangeStr.append("$startId ~ $endId,")
                            }
                        }
                    }


                }

            }
        }
    }
    // Trailing commas are cut, so "5,3 ~ 7," becomes "5,3 ~ 7".
    emit(idRangeStr.toString().trimEnd(','))

}
