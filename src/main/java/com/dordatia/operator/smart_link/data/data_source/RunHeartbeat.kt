/*
 * Keeps the link alive by sending a heartbeat packet when nothing has been sent for about
 * heartbeatInterval. It checks every 200 ms and puts the heartbeat at the head of the shared
 * queue, so senders in executeHardwarePacket wait behind it. It then takes the mutex with the
 * heartbeat as owner and sends the packet.
 */
package com.dordatia.operator.smart_link.data.data_source

import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 协程心跳，有一层发送之后的等待时间
 * 心跳间隔时间，0则不开启心跳服务
 */
internal suspend inline fun CoroutineScope.runHeartbeat(
    heartbeatInterval: Long,
    hardwarePacket: HardwarePacket
) {
    if (heartbeatInterval <= 0L) return
    while (isActive) {
        delay(200)
        if (!isActive) return
        // With heartbeatInterval 5000, a heartbeat goes out once more than 4800 ms have passed
        // since lastSendTime; the 200 ms margin matches the polling delay.
        if (System.currentTimeMillis() - (HardwareDataSource.connector?.lastSendTime
                ?: 0L) <= heartbeatInterval - 200
        ) continue
        // 通知发送
        synchronized(this) { HardwareDataSource.linkedQueue.add(0, hardwarePacket) }
        // 激活锁等待
        HardwareDataSource.sendJob?.cancel()
        // 发送结果
        val result = withTimeoutOrNull(heartbeatInterval) {
            // 加锁（以心跳包为锁的持有者），由下方统一解锁
            HardwareDataSource.mutex.lock(hardwarePacket)
            // 等待结果
            HardwareDataSource.connector?.sendWaitingResults(hardwarePacket)
            Unit
        }
        // 返回空，则是锁超时了
        if (result == null && HardwareDataSource.connector?.connectStatus != true) return
        synchronized(this) { HardwareDataSource.linkedQueue.remove(hardwarePacket) }
        // If the lock wait timed out, the mutex isn't held here, so only our own lock is released.
        if (HardwareDataSource.mutex.holdsLock(hardwarePacket)) HardwareDataSource.mutex.unlock(hardwarePacket)
    }
}
