/*
 * Process-wide link to the device through one replaceable Connector. Setting connector moves the
 * disconnect dispatcher to the new connector, and the byte listener too when typed listeners
 * exist; it also cancels the heartbeat. execute hands requests to executeHardwarePacket. The
 * heartbeat job shares linkedQueue and mutex, and releaseHeartbeat frees both when it ends.
 * Unsolicited bytes fan out through byteListener to one TypedListener per packet class, each
 * rebuilding frames across chunks. Disconnect events are reposted to the main thread for every
 * registered listener.
 */
package com.dordatia.operator.smart_link.data.data_source

import android.os.Handler
import android.os.Looper
import com.dordatia.operator.smart_link.data.connector.Connector
import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 与设备通信的数据源：所有请求按队列顺序经 [connector] 发出，一次只有一个请求在等待响应
 */
object HardwareDataSource {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * 当前连接器，切换时监听器随之转移到新的连接器上
     */
    @Volatile
    @get:JvmName("connector")
    @set:JvmName("connector")
    var connector: Connector? = null
        set(value) {
            val old = field
            if (old !== value) {
                // Detached first so the old connector no longer calls into this object.
                old?.setDataListener(false, null)
                old?.setDisconnectedListener(null)
                // 心跳属于旧的连接（或没有连接时开启的），不能带到新的连接上
                heartbeatJob?.cancel()
            }
            field = value
            value?.setDisconnectedListener(disconnectedDispatcher)
            // 没有监听器时让连接器暂存主动上报的数据，设置监听器时补发
            if (synchronized(dataListeners) { dataListeners.isNotEmpty() }) value?.setDataListener(true, byteListener)
        }

    fun getConnector(): Connector? = connector

    fun setConnector(connector: Connector?) {
        this.connector = connector
    }

    /** 等待发送的请求，队首的请求才能发送 */
    val linkedQueue: MutableList<HardwarePacket> = Collections.synchronizedList(LinkedList())

    /** 同一时间只有一个请求在使用连接器 */
    val mutex = Mutex()

    @Volatile
    var sendJob: Job? = null

    private var heartbeatJob: Job? = null
    private var heartbeatPacket: HardwarePacket? = null

    /**
     * 发送 [packet] 并等待响应，响应与请求同类；超时或失败时重试 [retryTimes] 次
     */
    @Throws(Throwable::class)
    suspend fun execute(packet: HardwarePacket?, timeout: Long, retryTimes: Int): HardwarePacket {
        // A null packet fails here, before any coroutine scope is opened.
        packet ?: throw CommandFailedThrowable("Command failed")
        return coroutineScope {
            executeHardwarePacket(retryTimes, packet, timeout)
        }
    }

    /**
     * 开启心跳：超过 [intervalMs] 没有发送任何数据时发送 [packet]
     */
    suspend fun needHeartbeat(packet: HardwarePacket?, intervalMs: Long) {
        stopHeartbeat()
        packet ?: return
        heartbeatPacket = packet
        heartbeatJob = scope.launch {
            try {
                runHeartbeat(intervalMs, packet)
            } catch (e: CommandFailedThrowable) {
                // 连接已断开（发送时未连接，或等待中断开），心跳随之结束
            } finally {
                releaseHeartbeat(packet)
            }
        }
    }

    suspend fun stopHeartbeat() {
        // cancelAndJoin waits for the job's finally, so its release happens before the fields are
        // reset.
        heartbeatJob?.cancelAndJoin()
        heartbeatJob = null
        heartbeatPacket?.let { releaseHeartbeat(it) }
        heartbeatPacket = null
    }

    // 心跳结束时不能留在队首，也不能一直占着锁
    private fun releaseHeartbeat(packet: HardwarePacket) {
        linkedQueue.remove(packet)
        // The heartbeat packet is the lock owner, so only a lock it holds is released; runCatching
        // covers a release racing with the job's own.
        if (mutex.holdsLock(packet)) runCatching { mutex.unlock(packet) }
    }

    /**
     * 停止心跳并断开连接器
     */
    fun disconnect() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        connector?.disconnect()
    }

    // ---------------- 主动上报数据 ----------------

    private class TypedListener<T : HardwarePacket>(
        private val clazz: Class<T>,
        private val listener: (T) -> Unit
    ) {
        private var current: T? = null

        /**
         * Synchronized because chunks can come from different threads while one frame of this
         * class is half built.
         */
        @Synchronized
        fun onBytes(input: ByteArray) {
            var bytes: ByteArray? = input
            while (bytes != null && bytes.isNotEmpty()) {
                val packet = current ?: clazz.getDeclaredConstructor().newInstance().also { current = it }
                val rest = packet.appendValidData(bytes)
                if (packet.isComplete) {
                    current = null
                    listener(packet)
                } else if (rest != null && rest.size == bytes.size) {
                    // 不是帧头，跳到下一个可能的帧头
                    current = null
                    // Example: for chunk [01, 02, 50, 03] that a fresh frame refuses whole,
                    // scanning from index 1 finds 0x50 at index 2 and retries with [50, 03]; with
                    // no 0x50 the chunk is dropped.
                    val next = (1 until rest.size).firstOrNull { rest[it] == 0x50.toByte() } ?: return
                    bytes = rest.copyOfRange(next, rest.size)
                    continue
                }
                // A null rest means every byte was taken: the loop stops and the half-built frame
                // waits in current for the next chunk.
                bytes = rest
            }
        }
    }

    private val dataListeners = LinkedHashMap<Class<*>, TypedListener<*>>()

    /**
     * Copied under the lock so listener code runs without holding it.
     */
    private val byteListener: (ByteArray) -> Unit = { bytes ->
        val listeners = synchronized(dataListeners) { dataListeners.values.toList() }
        listeners.forEach { it.onBytes(bytes) }
    }

    /**
     * 设备主动上报的数据按 [clazz] 组帧后交给 [listener]；listener 为空则移除
     */
    fun <T : HardwarePacket> setDataListener(clazz: Class<T>, listener: ((T) -> Unit)?) {
        synchronized(dataListeners) {
            if (listener == null) dataListeners.remove(clazz)
            else dataListeners[clazz] = TypedListener(clazz, listener)
            // Removing the last listener detaches the connector, which then keeps unsolicited
            // chunks until a listener is set again.
            if (dataListeners.isEmpty()) connector?.setDataListener(false, null)
        }
        // 连接器上先前错过的数据随之补发
        if (listener != null) connector?.setDataListener(true, byteListener)
    }

    // ---------------- 断连监听 ----------------

    private val disconnectedListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    // 在主线程通知，参数 true 表示连接已断开
    private val disconnectedDispatcher: (Boolean) -> Unit = { disconnected ->
        mainHandler.post {
            // CopyOnWriteArrayList lets a listener unregister itself while this loop runs.
            disconnectedListeners.forEach { it(disconnected) }
        }
    }

    fun registerDisconnectedListener(listener: (Boolean) -> Unit) {
        // The same lambda instance is added only once.
        if (!disconnectedListeners.contains(listener)) disconnectedListeners.add(listener)
    }

    fun unregisterDisconnectedListener(listener: (Boolean) -> Unit) {
        disconnectedListeners.remove(listener)
    }
}

/**
 * 经当前连接器发送并取回响应；没有连接器时得到一个同类的空包（isCorrect 为 false）
 */
@Throws(Throwable::class)
internal suspend fun CoroutineScope.resultOrDefault(packet: HardwarePacket): HardwarePacket {
    // Without a connector, a fresh instance from the class's no-argument constructor is returned,
    // so every packet class passed here needs one.
    val connector = HardwareDataSource.connector
        ?: return packet.javaClass.getDeclaredConstructor().newInstance()
    return connector.sendWaitingResults(packet)
}
