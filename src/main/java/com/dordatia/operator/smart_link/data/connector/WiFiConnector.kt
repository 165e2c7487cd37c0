/*
 * TCP connector to the device. connect opens a socket with a 10 s timeout, starts readLoop on an
 * IO scope to feed onReceive, and reports the connection; write sends whole frames on the stored
 * output stream. closeSocket clears socket, output and the reader together. readLoop reports a
 * disconnect only while its socket is still current, so a socket replaced by connect or
 * reconnection raises no event. disconnect also unregisters the shared network callback in the
 * companion, which reconnection keeps.
 */
package com.dordatia.operator.smart_link.data.connector

import android.content.Context
import android.net.ConnectivityManager
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.util.tcputil.DeviceAddress
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通过设备热点的 TCP 连接（设备网关地址见 [host]/[port]）
 */
class WiFiConnector(
    private val host: String = deviceHost(),
    private val port: Int = devicePort()
) : StreamConnector() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private var readJob: Job? = null

    @Volatile
    private var connected = false

    override val connectStatus: Boolean
        get() = connected

    override suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        // Because socket is cleared first, the old reader wakes when its socket closes, fails the
        // identity check and stays quiet.
        closeSocket()
        val newSocket = Socket()
        try {
            newSocket.tcpNoDelay = true
            newSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
        } catch (e: Throwable) {
            runCatching { newSocket.close() }
            return@withContext false
        }
        socket = newSocket
        output = newSocket.getOutputStream()
        // Set before the reader starts, so sendWaitingResults accepts requests as soon as the
        // socket is up.
        connected = true
        val input = newSocket.getInputStream()
        readJob = scope.launch { readLoop(newSocket, input) }
        onConnectionChanged(false)
        true
    }

    private fun readLoop(readSocket: Socket, input: InputStream) {
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val length = input.read(buffer)
                // -1 means the peer closed the stream; it ends the loop like a read error.
                if (length < 0) break
                // Copied because buffer is reused by the next read.
                if (length > 0) onReceive(buffer.copyOf(length))
            }
        } catch (e: Throwable) {
            // 读失败即连接断开
        }
        // 只有当前的套接字断开才通知
        if (socket === readSocket) {
            connected = false
            closeSocket()
            onConnectionChanged(true)
        }
    }

    override suspend fun reconnection(reconnectionNewMtu: Int?): Boolean {
        // 保留已请求的热点网络，只重建套接字
        val wasConnected = connected
        connected = false
        closeSocket()
        // Reported only for a live connection; the report also fails any request still waiting for
        // a response.
        if (wasConnected) onConnectionChanged(true)
        return connect()
    }

    override fun disconnect() {
        val wasConnected = connected
        connected = false
        closeSocket()
        // 释放为设备热点请求的网络
        networkCallback?.also {
            runCatching { connectivityManager.unregisterNetworkCallback(it) }
            runCatching { connectivityManager.bindProcessToNetwork(null) }
            networkCallback = null
        }
        if (wasConnected) onConnectionChanged(true)
    }

    private fun closeSocket() {
        val old = socket
        socket = null
        output = null
        readJob?.cancel()
        readJob = null
        runCatching { old?.close() }
    }

    override suspend fun write(bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            // After closeSocket output is null, so a send fails with IOException instead of
            // writing to a closed socket.
            val out = output ?: throw java.io.IOException("socket closed")
            out.write(bytes)
            out.flush()
        }
    }

    companion object {

        private const val CONNECT_TIMEOUT = 10_000

        /**
         * 设备地址：由 DeviceAddress 给出（默认网关地址，可由设置指向别处，如本机的模拟设备）
         */
        @JvmStatic
        fun deviceHost(): String = DeviceAddress.host()

        @JvmStatic
        fun devicePort(): Int = DeviceAddress.port()

        /**
         * Android Q 及以上连接设备热点时请求网络的回调，断开时需要注销
         */
        var networkCallback: ConnectivityManager.NetworkCallback? = null

        /**
         * Looked up from the application on every access.
         */
        val connectivityManager: ConnectivityManager
            get() = Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
}
