/*
 * Emits, once, a list of InvItem built from the activation-info entries whose keys start with
 * "INV", or an empty list when FgInfo.g2ActivationInfo is null.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<ArrayList<FgG2ActivatedActivity.InvItem>>.emitInvList() {
    val invList = arrayListOf<FgG2ActivatedActivity.InvItem>()
    FgInfo.g2ActivationInfo?.let { activationInfo ->
        for ((key, value) in activationInfo.entries) {
            if (key.startsWith("INV")) {
//                       SID=$(dbpath)_$(SN)
                val split = value?.split("_")
                split?.let {
                    // Splitting on underscores, "db1_SN42" gives dbpath "db1" and sn "SN42"; a
                    // value with no underscore leaves sn empty, parts past the second are dropped,
                    // and a null value adds no item.
                    val dbpath = split.getOrNull(0) ?: ""
                    val sn = split.getOrNull(1) ?: ""
                    invList.add(
                        FgG2ActivatedActivity.InvItem(
                            key,
                            dbpath,
                            sn
                        )
                    )
                }
            }

        }
    }
    emit(invList)
}
