/*
 * Walks the firmware list and feeds the entries that need downloading into the channel read by
 * FirmwareDownloader coroutines. Null entries and entries whose deviceType is not 7 are counted as
 * finished at once. Entries that need no download have their stored info updated and are also
 * counted as finished.
 */
package com.dordatia.operator.mvp.sync_data

import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import kotlinx.coroutines.channels.Channel

internal class FirmwareProducer(
    private val list: List<FirmwareInfo?>,
    private val channel: Channel<FirmwareInfo>,
    private val model: SyncDataViewModel
) {

    suspend fun produce() {
        list.forEach { f ->
            if (f == null || f.deviceType != 7) {
                model._process.postValue(
                    "${((model.alreadyDownloadTask.incrementAndGet().toFloat()).div(model.totalOfTasks).times(100))
                        .toInt()}" + "%"
                )
                return@forEach
            }
            if (FirmwareRepository.needDownloadNoUserFirmware(f)) {
                // The channel built in SyncDataViewModel has capacity 0, so this suspends until a
                // consumer takes the entry.
                channel.send(f)
            } else {
                FirmwareRepository.updateFirmwareInfo(null, f)
                model._process.postValue(
                    "${((model.alreadyDownloadTask.incrementAndGet().toFloat()).div(model.totalOfTasks).times(100))
                        .toInt()}" + "%"
                )
            }
        }
        // Closing ends the consumer's for-loop once every entry has been handled.
        channel.close()
    }
}
