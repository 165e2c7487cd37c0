/*
 * Shared request/response core for byte-stream connectors. sendWaitingResults lets one request run
 * at a time. It parks an empty frame of the request's class as pending, writes the frame, and
 * suspends until onReceive has filled that frame; the subclass calls onReceive as data arrives.
 * Bytes the pending frame does not take go to deliver, which passes them to the data listener or
 * keeps the latest 64 chunks for a later setDataListener. onConnectionChanged fails a pending
 * request on disconnect. lock guards pending, pendingResult and carry, which both sides touch.
 */
package com.dordatia.operator.smart_link.data.connector

import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import java.util.LinkedList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 连接器公共部分：一次只等待一个响应，收到的字节先填充等待中的响应帧，
 * 多出来的（设备主动上报的）交给数据监听器，没有监听器时暂存
 */
abstract class StreamConnector : Connector {

    private val lock = Any()
    private val sendMutex = Mutex()

    // 等待中的响应帧及其结果
    private var pending: HardwarePacket? = null
    private var pendingResult: CompletableDeferred<HardwarePacket>? = null

    // 帧头不足 4 字节时暂存，与下一段数据拼接
    private var carry: ByteArray? = null

    private val missQueue = LinkedList<ByteArray>()

    @Volatile
    private var dataListener: ((ByteArray) -> Unit)? = null

    @Volatile
    private var disconnectedListener: ((Boolean) -> Unit)? = null

    @Volatile
    private var sendTime = 0L

    override val lastSendTime: Long
        get() = sendTime

    /**
     * 写出一整帧，失败时抛出异常
     */
    protected abstract suspend fun write(bytes: ByteArray)

    override suspend fun <T : HardwarePacket> sendWaitingResults(packet: T): T = sendMutex.withLock {
        if (!connectStatus) throw CommandFailedThrowable("Not connected")
        // Checked before the response is built, so a request that cannot be framed fails without
        // touching pending.
        val frame = packet.packet() ?: throw CommandFailedThrowable("Incomplete packet")
        // 响应放进同类的空帧中，请求本身不被改动
        @Suppress("UNCHECKED_CAST")
        val response = packet.javaClass.getDeclaredConstructor().newInstance() as T
        val result = CompletableDeferred<HardwarePacket>()
        synchronized(lock) {
            pending = response
            pendingResult = result
            // A header fragment left from an earlier exchange is dropped so it cannot prefix this
            // response.
            carry = null
        }
        try {
            // Stamped before writing, so lastSendTime moves even when write throws.
            sendTime = System.currentTimeMillis()
            write(frame)
            @Suppress("UNCHECKED_CAST")
            result.await() as T
        } finally {
            synchronized(lock) {
                // onReceive or onConnectionChanged may already have cleared the slot; the identity
                // check clears it only if it still belongs to this request.
                if (pendingResult === result) {
                    pending = null
                    pendingResult = null
                }
            }
        }
    }

    /**
     * 子类收到数据时调用
     */
    protected fun onReceive(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        var rest: ByteArray? = bytes
        synchronized(lock) {
            val packet = pending
            val result = pendingResult
            if (packet != null && result != null && !packet.isComplete) {
                val input = carry?.plus(bytes) ?: bytes
                carry = null
                rest = packet.appendValidData(input)
                // When the frame refuses a whole chunk shorter than 4 bytes that starts with 0x50,
                // the chunk is held in carry: a 2-byte piece followed by a 10-byte one is fed as
                // 12 bytes.
                if (packet.isComplete) {
                    pending = null
                    pendingResult = null
                    result.complete(packet)
                } else if (rest != null && rest!!.size == input.size && input.size < 4 && input[0] == 0x50.toByte()) {
                    // 帧头被拆开了，等下一段
                    carry = input
                    rest = null
                }
            }
        }
        // Delivered outside lock, so listener code never runs while a response is being filled.
        rest?.takeIf { it.isNotEmpty() }?.let { deliver(it) }
    }

    private fun deliver(bytes: ByteArray) {
        val listener = dataListener
        if (listener != null) {
            listener(bytes)
        } else {
            synchronized(missQueue) {
                missQueue.add(bytes)
                // Only the newest 64 chunks are kept; adding a 65th drops the oldest.
                while (missQueue.size > MISS_QUEUE_MAX) missQueue.poll()
            }
        }
    }

    override fun setDataListener(needMissData: Boolean, listener: ((ByteArray) -> Unit)?) {
        // The queue is emptied even when needMissData is false, so those chunks are discarded
        // rather than replayed.
        val missed = synchronized(missQueue) {
            val list = missQueue.toList()
            missQueue.clear()
            list
        }
        dataListener = listener
        // 先补发之前错过的数据
        if (needMissData && listener != null) missed.forEach { listener(it) }
    }

    override fun setDisconnectedListener(listener: ((Boolean) -> Unit)?) {
        disconnectedListener = listener
    }

    /**
     * 子类在连接状态变化时调用，断开时让等待中的请求立即失败
     */
    protected fun onConnectionChanged(disconnected: Boolean) {
        if (disconnected) {
            val result = synchronized(lock) {
                val r = pendingResult
                pending = null
                pendingResult = null
                carry = null
                r
            }
            // Completed outside lock; the waiting sendWaitingResults rethrows this, and its
            // finally finds the slot already cleared.
            result?.completeExceptionally(CommandFailedThrowable("Disconnected"))
        }
        disconnectedListener?.invoke(disconnected)
    }

    private companion object {
        const val MISS_QUEUE_MAX = 64
    }
}
