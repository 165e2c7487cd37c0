/*
 * Sends one packet through the shared hardware queue and mutex, then returns its response. The
 * packet is added to the end of HardwareDataSource.linkedQueue. On each pass the code takes the
 * mutex and goes on only if the packet is at the head of the queue; otherwise it releases the
 * mutex, waits 25 ms and tries again. At the head, resultOrDefault runs under the timeout, and a
 * failure is retried up to retryTime extra times. Every exit removes the packet from the queue so
 * later packets can reach the head.
 */
package com.dordatia.operator.smart_link.data.data_source

import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

/**
 * 执行指令包，有响应值的那种，排到队首后才发送，失败时按 [retryTime] 重试
 */
@Throws(Throwable::class)
internal suspend inline fun CoroutineScope.executeHardwarePacket(
    retryTime: Int,
    packet: HardwarePacket,
    timeout: Long
): HardwarePacket {
    synchronized(this) { HardwareDataSource.linkedQueue.add(packet) }
    var reTry = retryTime
    // The head-of-queue timeout counts from here, so time spent queued is included; with timeout
    // 3000, the call fails with 发送超时 once 3000 ms pass before the packet reaches the head.
    val startTime = System.currentTimeMillis()
    while (isActive) {
        try {
            // If taking the lock fails, for example through cancellation, the packet leaves the
            // queue and the call reports a command failure.
            HardwareDataSource.mutex.lock()
        } catch (e: Throwable) {
            synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
            throw CommandFailedThrowable("Command failed")
        }
        // Holding the mutex without being at the head means another packet goes first, so the
        // mutex is released and its sender can take it.
        if (synchronized(this) { HardwareDataSource.linkedQueue.getOrNull(0) } != packet) {
            if (!isActive) {
                synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
                runCatching { HardwareDataSource.mutex.unlock() }
                throw CommandFailedThrowable("Command failed")
            }
            if (System.currentTimeMillis() - startTime > timeout) {
                synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
                runCatching { HardwareDataSource.mutex.unlock() }
                throw CommandFailedThrowable("发送超时")
            }
            try {
                HardwareDataSource.mutex.unlock()
                delay(25)
            } catch (e: Throwable) {
                synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
            }
            continue
        }
        try {
            val result = withTimeout(timeout) {
                resultOrDefault(packet)
            }
            synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
            runCatching { HardwareDataSource.mutex.unlock() }
            return result
        } catch (e: Throwable) {
            // A retryTime of 2 allows at most three attempts before the error is rethrown.
            if (reTry > 0 && isActive) {
                try {
                    HardwareDataSource.mutex.unlock()
                    delay(25)
                } catch (e: Throwable) {
                    synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
                    throw CommandFailedThrowable("Command failed")
                }
                reTry--
                continue
            }
            e.printStackTrace()
            synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
            HardwareDataSource.mutex.unlock()
            throw e
        }
    }
    synchronized(this) { HardwareDataSource.linkedQueue.remove(packet) }
    throw CommandFailedThrowable("Command failed")
}
