/*
 * Downloads one firmware file, stores it locally and records its info, then advances the shared
 * progress counter kept in SyncDataViewModel. The bytes come from RemoteRepository, and the file
 * is written through FirmwareRepository. A network error instead posts netFailed and cancels the
 * whole sync job, while any other failure still counts the task as done so the percentage keeps
 * moving.
 */
package com.dordatia.operator.mvp.sync_data

import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.httpclient.error.NetError
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository

internal class FirmwareDownloader(
    private val info: FirmwareInfo,
    private val model: SyncDataViewModel
) {

    suspend fun download() {
        runCatching {
            val fileBytes = RemoteRepository.downloadSmallFile(info.fullFilePath)
            if (null != fileBytes) {
                info.localPath = FirmwareRepository.saveFirmware(info, fileBytes)
                // The firmware info is persisted only when saveFirmware returned a local path.
                if (null != info.localPath) {
                    FirmwareRepository.saveNoUserFirmwareInfo(info)
                }
                // Percentage is done tasks over totalOfTasks, truncated: with 8 tasks and the
                // counter reaching 3, 3/8*100 = 37.5 becomes "37%".
                model._process.postValue(
                    "${((model.alreadyDownloadTask.incrementAndGet().toFloat()).div(model.totalOfTasks).times(100))
                        .toInt()}" + "%"
                )
            }
        }.onFailure {
            if (model.getHttpErrorInfo(it) is NetError) {
                model._netFailed.postValue(null)
                model.downloadJob?.cancel()
            } else {
                model._process.postValue(
                    "${((model.alreadyDownloadTask.incrementAndGet().toFloat()).div(model.totalOfTasks).times(100))
                        .toInt()}" + "%"
                )
            }
        }
    }
}
