/*
 * Wraps each dongle request in a DgPacket and hands it to HardwareDataSource. Heartbeats start
 * only after login sees r == 0 in the dongle's JSON reply. disconnect clears the shared link
 * state.
 */
package com.dordatia.operator.smart_link.data.repository

import com.dordatia.operator.smart_link.data.data_packet.DgPacket
import com.dordatia.operator.smart_link.data.data_packet.dg.DgResponse
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.google.gson.Gson

class DgRepository : LinkRepository {
    private val gson = Gson()

    override suspend fun login(): String {
        val packet = DgPacket.Create(0, ByteArray(0))
        // Login uses function code 0 with an empty payload, a 60000 ms timeout and 0 retries.
        val result = HardwareDataSource.execute(packet, 60000L, 0)
        if (result.isCorrect) {
            val resultText = String(result.data)
            val resultObj = gson.fromJson(resultText, DgResponse::class.java)
            // A nonzero r counts as a refusal, and it throws the same CommandFailedThrowable as a
            // frame that fails isCorrect.
            if (resultObj.r == 0) {
                needHeartbeat()
                return resultText
            } else {
                throw CommandFailedThrowable(msg = "命令发送失败")
            }
        } else {
            throw CommandFailedThrowable(msg = "命令发送失败")
        }
    }

    override suspend fun send(
        functionCode: Byte,
        params: ByteArray?,
        timeout: Long,
        retryTimes: Int
    ): ByteArray {
        val result = HardwareDataSource.execute(
            DgPacket.Create(functionCode, params ?: ByteArray(0)),
            timeout,
            retryTimes
        )
        return if (result.isCorrect) {
            result.data
        } else {
            throw CommandFailedThrowable(msg = "failed to accept data")
        }
    }

    override suspend fun needHeartbeat() {
        // The heartbeat packet is function code 1 with an empty payload, passed with 20000 ms.
        HardwareDataSource.needHeartbeat(DgPacket.Create(1, ByteArray(0)), 20000L)
    }

    override suspend fun stopHeartbeat() {
        HardwareDataSource.stopHeartbeat()
    }

    override fun disconnect() {
        // The link is closed before the connector, the current repository and the cached gateway
        // info are cleared, so the next connection starts from nothing.
        HardwareDataSource.disconnect()
        HardwareDataSource.connector = null
        LinkRepository.repository = null
        DgInfo.dgGwInfo = null
        DgInfo.gwProtocolArray = null
    }

}
