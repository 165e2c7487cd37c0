/*
 * Sends each protocol for which isLastProtocol is true into the channel read by the protocol
 * download coroutines. Every other non-null protocol counts as a finished task immediately. The
 * channel is closed after the list so the consumer loop can end.
 */
package com.dordatia.operator.mvp.sync_data

import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import kotlinx.coroutines.channels.Channel

internal class ProtocolProducer(
    private val list: List<Protocols?>,
    private val channel: Channel<Protocols>,
    private val model: SyncDataViewModel
) {

    suspend fun produce() {
        list.forEach { protocol ->
            if (protocol == null) return@forEach
            if (ProtocolRepository.isLastProtocol(protocol)) {
                channel.send(protocol)
            } else {
                model._process.postValue(
                    "${((model.alreadyDownloadTask.incrementAndGet().toFloat()).div(model.totalOfTasks).times(100)).toInt()}" + "%"
                )
            }
        }
        // Without this close the consuming loop in downloadProtocol would wait forever.
        channel.close()
    }
}
