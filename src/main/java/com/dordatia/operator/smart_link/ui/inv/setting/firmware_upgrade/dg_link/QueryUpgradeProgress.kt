/*
 * Pushes each module entry of an upgrade query result into the view model's progress live data,
 * each entry overwriting the previous value.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import kotlinx.coroutines.CoroutineScope

internal class QueryUpgradeProgress(private val queryResult: UpgradeQueryResult, private val model: StartUpgradeViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val list = queryResult.iapStatus
        list?.forEach {
            // A null entry, progress, module id or message falls back to 0f, 0 or empty text, and
            // the label joins message and percentage with two spaces.
            model._upgradeProgressLiveData.value = UpgradeProgress("${queryResult.msg ?: ""}  ${it?.progress?.toFloat() ?: 0f}%", it?.progress?.toFloat() ?: 0f, it?.mbId ?: 0)
        }
    }
}
