package com.dordatia.operator.mvp.sync_data

import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.httpclient.error.NetError
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository

internal class ProtocolDownloader(
    private val protocol: Protocols,
    private val model: SyncDataViewModel
) {

    /**
     * Fetches the protocol content and stores it with its metadata. Network errors cancel the
     * entire sync; any other error still counts this task as done.
     */
    suspend fun download() {
        runCatching {
            val content = RemoteDataSource.getProtocolContentJson(protocol.protocolNumber)
            // handle() may give null data, which arrives here as the text "null".
            if (!content.isNullOrBlank() && content != "null") {
                ProtocolRepository.saveProtocolContent(protocol, content)
                ProtocolRepository.saveProtocol(protocol)
            }
            model.postTaskDone()
        }.onFailure {
            if (model.getHttpErrorInfo(it) is NetError) {
                model._netFailed.postValue(null)
                model.downloadJob?.cancel()
            } else {
                model.postTaskDone()
            }
        }
    }
}

/**
 * One more finished task, posted as a percent of all tasks.
 */
internal fun SyncDataViewModel.postTaskDone() {
    val total = if (totalOfTasks > 0) totalOfTasks else 1
    _process.postValue(
        "${(alreadyDownloadTask.incrementAndGet().toFloat().div(total).times(100)).toInt().coerceAtMost(100)}%"
    )
}
