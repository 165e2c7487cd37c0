/*
 * Connects to a device over TCP and sends it packets, with received bytes going to the current
 * consumer. connect() starts a TCPSocketConnect on its own thread and suspends until its callback
 * reports connected or disconnected. Each received buffer goes to notifyCallback and dataListener,
 * or is queued in notifyMissQueue when neither is set. sendWaitingResults() takes the mutex, sets
 * notifyCallback, writes the packet and fills it from incoming buffers until it reports complete.
 * setDataListener() can replay the queued buffers to a new listener.
 */
package com.dordatia.operator.smart_link.data.connector

import com.dordatia.operator.mvp.base.ConnectCallback
import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket
import com.dordatia.operator.util.tcputil.TCPSocketConnect
import java.util.LinkedList
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Deprecated("弃用", ReplaceWith("WiFiConnector"))
class OldWiFiConnector(
    private var host: String = "192.168.80.65",
    private var port: Int = 7378
) : Connector, CoroutineScope by CoroutineScope(SupervisorJob()) {

    @Volatile
    var notifyCallback: ((ByteArray) -> Unit)? = null
    private var dataListener: ((ByteArray) -> Unit)? = null
    private var connectStatusCallback: ((Boolean) -> Unit)? = null
    private var callback: ConnectCallback? = null
    var tcpSocketFactory: TCPSocketConnect? = null
    /**
     * Buffers that arrived while no consumer was set, in arrival order; its monitor also
     * serializes delivery against listener swaps.
     */
    private val notifyMissQueue = LinkedList<ByteArray>()
    private var heartbeatInterval: Long? = null
    private var heartbeatPacket: HardwarePacket? = null
    /**
     * Held for a whole request/response exchange, so only one sendWaitingResults call owns
     * notifyCallback at a time.
     */
    val mutex = Mutex()

    @Volatile
    private var sendJob: Job? = null

    override suspend fun reconnection(reconnectionNewMtu: Int?): Boolean {
        // The old socket is torn down before a new one is created, since connect() replaces
        // tcpSocketFactory.
        disconnect()
        return connect()
    }

    override suspend fun connect(): Boolean = suspendCancellableCoroutine { continuation ->
        callback = object : ConnectCallback {
            override fun connected() {
                // The listener's argument means disconnected, so false is passed on connect and
                // true on disconnect.
                connectStatusCallback?.invoke(false)
                // runCatching swallows the error from a second resume, such as a disconnect that
                // comes after the connected resume.
                runCatching { continuation.resume(true) }
            }

            override fun receive(buffer: ByteArray?) {
                if (buffer == null) return
                synchronized(this@OldWiFiConnector.notifyMissQueue) {
                    // A buffer is queued only when both consumers are null; if either is set, it
                    // is delivered and not kept.
                    if (dataListener == null && notifyCallback == null)
                        this@OldWiFiConnector.notifyMissQueue.offer(buffer)
                    else {
                        this@OldWiFiConnector.notifyCallback?.invoke(buffer)
                        dataListener?.invoke(buffer)
                    }
                }
            }

            override fun disconnect(isError: Boolean) {
                connectStatusCallback?.invoke(true)
                runCatching { continuation.resume(false) }
            }
        }
        if (callback == null) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        // Cancelling the suspended connect also closes the socket that is being opened.
        continuation.invokeOnCancellation { tcpSocketFactory?.disconnect(false) }
        TCPSocketConnect(callback).apply {
            tcpSocketFactory = this
            setAddress(this@OldWiFiConnector.host, this@OldWiFiConnector.port)
            // The connector runs on a plain thread; the coroutine resumes only when its callback
            // fires.
            Thread(this).start()
        }
    }

    override fun disconnect() {
        tcpSocketFactory?.disconnect(false)
    }

    override val connectStatus: Boolean
        get() = tcpSocketFactory?.isConnect ?: false

    override val lastSendTime: Long
        get() = TODO("Not yet implemented")

    override suspend fun <T : com.dordatia.operator.smart_link.data.data_packet.HardwarePacket> sendWaitingResults(packet: T): T {
        val job = coroutineScope {
            async(Dispatchers.IO) {
                mutex.withLock {
                    // The response is built from buffers arriving after the write; dataListener
                    // also receives them while this runs.
                    val response = suspendCancellableCoroutine<T> { continuation ->
                        notifyCallback = { value ->
                            packet.appendValidData(value)
                            //如果有效数据已经填充完毕
                            if (packet.isComplete() && continuation.isActive) continuation.resume(packet)
                        }
                        // notifyCallback is set before the write so an early reply is not queued
                        // as missed data.
                        tcpSocketFactory?.write(packet.toByteArray())
                    }
                    // Cleared once the response is complete, so later buffers go to dataListener
                    // or the miss queue.
                    notifyCallback = null
                    response
                }
            }
        }.also { sendJob = it }
        return job.await().also {
            job.cancel()
            sendJob = null
        }
    }

    override fun setDataListener(needMissData: Boolean, listener: ((ByteArray) -> Unit)?) {
        // When needMissData is set, queued buffers are drained before the new listener is stored,
        // so replayed data comes before live data; otherwise they are dropped.
        synchronized(notifyMissQueue) {
            if (!needMissData) notifyMissQueue.clear()
            else if (listener != null) {
                while (notifyMissQueue.isNotEmpty()) {
                    notifyMissQueue.poll()?.also { listener.invoke(it) }
                }
            }
            dataListener = listener
        }
    }

    override fun setDisconnectedListener(listener: ((Boolean) -> Unit)?) {
        this.connectStatusCallback = listener
    }
}
