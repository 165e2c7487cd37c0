package com.dordatia.operator.mvp.firmware_online_upgrade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits a poll interval, then asks for the task's progress again on the main thread.
 */
internal suspend fun fetchUpgradeProgress(viewModel: UpgradeStatusViewModel, id: String) {
    delay(3000)
    withContext(Dispatchers.Main) { viewModel.getProgress(id) }
}
