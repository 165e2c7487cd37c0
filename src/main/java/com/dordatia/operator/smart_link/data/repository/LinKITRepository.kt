/*
 * Implements the link contract over HardwareDataSource using LinKITPacket frames. Login waits for
 * the connector to send a packet of type 0 and echoes four of its data bytes back in a command 1
 * request. It accepts a reply of type 2, then starts the heartbeat and returns the reply data as
 * text. Sends are checked with isCorrect and throw CommandFailedThrowable otherwise. Disconnecting
 * closes the data source, detaches the connector and clears the shared LinkRepository.repository.
 */
package com.dordatia.operator.smart_link.data.repository

import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket
import com.dordatia.operator.smart_link.data.data_packet.LinKITPacket
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

class LinKITRepository : LinkRepository {

    override suspend fun login(): String {
        // If no type-0 packet arrives within 5 s, withTimeout cancels the wait;
        // invokeOnCancellation then removes the listener so it does not stay registered.
        val loginResult = withTimeout(5 * 1000L) {
            // 等待连接器主动上报的登录数据包
            suspendCancellableCoroutine<HardwarePacket> { continuation ->
                HardwareDataSource.setDataListener(LinKITPacket::class.java) { it: LinKITPacket ->
                    if (it.type == 0x00.toByte()) {
                        // The listener is removed before resuming so that a later type-0 packet
                        // cannot resume the same continuation a second time.
                        HardwareDataSource.setDataListener(LinKITPacket::class.java, listener = null)
                        continuation.resume(it)
                    }
                }
                continuation.invokeOnCancellation {
                    HardwareDataSource.setDataListener(LinKITPacket::class.java, listener = null)
                }
            }
        }
        println("开始发送登录指令")
        // Bytes 4 to 7 of the reported data are sent back as the login parameter; data shorter
        // than 8 bytes throws IndexOutOfBoundsException here.
        val timeStamp = loginResult.data.copyOfRange(4, 8)
        val dataPacket = HardwareDataSource.execute(LinKITPacket.Create(1, timeStamp), 5 * 1000L, 1) as LinKITPacket
        println("收到登录指令回复")
        val packetType = dataPacket.type
        // A reply that is not correct, has no type, or has a type other than 2 counts as a failed
        // login.
        if (!dataPacket.isCorrect || packetType == null || packetType != 2.toByte()) {
            throw CommandFailedThrowable("命令发送失败")
        }
        // 开始心跳维持
        needHeartbeat()

        // The reply data is decoded as UTF-8 text and returned as the connector's model number.
        return String(dataPacket.getData())
    }

    override suspend fun send(functionCode: Byte, params: ByteArray?, timeout: Long, retryTimes: Int): ByteArray {
        // A null params becomes an empty payload, so the command is still sent.
        val result = HardwareDataSource.execute(LinKITPacket.Create(functionCode, params
                ?: ByteArray(0)), timeout, retryTimes) as LinKITPacket
        if (!result.isCorrect) {
            throw CommandFailedThrowable("命令发送失败")
        }
        return result.getData()
    }

    override suspend fun needHeartbeat() {
        HardwareDataSource.needHeartbeat(LinKITPacket.Create(0x21, byteArrayOf()), HEARTBEAT_INTERVAL)
    }

    override suspend fun stopHeartbeat() {
        HardwareDataSource.stopHeartbeat()
    }

    override fun disconnect() {
        HardwareDataSource.disconnect()
        // Runs after disconnect, so the connector is detached only once the link is closed.
        HardwareDataSource.setConnector(null)
        LinkRepository.repository = null
    }


    companion object {

        // 心跳维持间隔时长
        const val HEARTBEAT_INTERVAL = 12 * 1000L
    }
}
