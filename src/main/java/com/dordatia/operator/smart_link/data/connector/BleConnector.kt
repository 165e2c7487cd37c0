/*
 * Keeps a BLE link to one gateway by MAC. connect opens GATT, finds the gateway service, enables
 * notifications on the notify characteristic and only then marks the link connected. Each GATT
 * step is awaited through a CompletableDeferred that the callback completes, with a timeout.
 * Writes are serialized by a mutex and split into chunks of mtu minus 3 bytes. Losing the link
 * clears state and calls onConnectionChanged(true), but only if the link was connected; a
 * successful connect calls onConnectionChanged(false).
 */
package com.dordatia.operator.smart_link.data.connector

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.blankj.utilcode.util.Utils
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 低功耗蓝牙连接器：写特征值发送（按 MTU 分包），通知特征值接收
 */
@SuppressLint("MissingPermission")
class BleConnector(private val mac: String) : StreamConnector() {

    /**
     * This is the current handle; callbacks from any older handle are dropped by comparing against
     * it.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null
    /**
     * It is set only after discovery finds the write characteristic, and cleared on close.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var connected = false

    // 当前 MTU，单包最多写 mtu - 3 字节
    @Volatile
    private var mtu = DEFAULT_MTU

    /**
     * Only one write may run at a time, because writeResult holds a single pending write.
     */
    private val writeMutex = Mutex()

    // 各个 GATT 操作的等待结果
    @Volatile
    private var connectResult: CompletableDeferred<Boolean>? = null
    @Volatile
    private var mtuResult: CompletableDeferred<Int>? = null
    @Volatile
    private var writeResult: CompletableDeferred<Boolean>? = null

    override val connectStatus: Boolean
        get() = connected

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // closeGatt nulls gatt first, so late callbacks from a closed handle end here.
            if (g !== gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // connect keeps waiting while discovery goes on in onServicesDiscovered; a refused
                // discovery fails connect at once.
                if (!g.discoverServices()) connectResult?.complete(false)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // All pending waits are released: connect and write fail, and an MTU wait returns
                // the current mtu.
                connectResult?.complete(false)
                writeResult?.complete(false)
                mtuResult?.complete(mtu)
                val wasConnected = connected
                connected = false
                runCatching { g.close() }
                gatt = null
                // The check on wasConnected keeps a failed connect attempt from reporting a
                // disconnect.
                if (wasConnected) onConnectionChanged(true)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE_UUID)
            val write = service?.getCharacteristic(WRITE_UUID)
            val notify = service?.getCharacteristic(NOTIFY_UUID)
            // A missing service, or a missing write or notify characteristic, fails the connect.
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || notify == null) {
                connectResult?.complete(false)
                return
            }
            writeCharacteristic = write
            g.setCharacteristicNotification(notify, true)
            val descriptor = notify.getDescriptor(CCCD_UUID)
            // Without the configuration descriptor, the connect succeeds with local notification
            // only.
            if (descriptor == null) {
                connectResult?.complete(true)
                return
            }
            // API 33 and later return a status code; older versions return a boolean.
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(descriptor)
            }
            // Once the write has started, the result comes from onDescriptorWrite.
            if (!started) connectResult?.complete(false)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Outside a connect, connectResult is null and this does nothing.
            connectResult?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // A failed negotiation keeps the old mtu but still wakes the waiter.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
            mtuResult?.complete(mtu)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writeResult?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Newer platforms pass the value here; older ones use the deprecated overload below,
            // which reads it from the characteristic.
            if (characteristic.uuid == NOTIFY_UUID) onReceive(value.copyOf())
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            if (characteristic.uuid == NOTIFY_UUID) onReceive(value.copyOf())
        }
    }

    override suspend fun connect(): Boolean {
        // The old handle is closed first, so its callbacks are ignored and each attempt starts
        // clean.
        closeGatt()
        val manager = Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return false
        val adapter = manager.adapter ?: return false
        if (!adapter.isEnabled) return false
        // A malformed MAC makes getRemoteDevice throw, which counts as a failed connect.
        val device = runCatching { adapter.getRemoteDevice(mac) }.getOrNull() ?: return false
        val result = CompletableDeferred<Boolean>()
        // This must be set before connectGatt, because the callback completes it.
        connectResult = result
        // A new link starts at the default MTU of 23.
        mtu = DEFAULT_MTU
        gatt = device.connectGatt(Utils.getApp(), false, callback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) return false
        // A timeout after 15 s gives null, which counts as failure.
        val ok = withTimeoutOrNull(CONNECT_TIMEOUT) { result.await() } == true
        connectResult = null
        if (!ok) {
            closeGatt()
            return false
        }
        // The link is marked connected only now, after notifications are enabled.
        connected = true
        onConnectionChanged(false)
        return true
    }

    /**
     * 请求新的 MTU，返回实际协商到的 MTU
     */
    suspend fun requestMtu(mtu: Int): Int {
        // Without a link, the current mtu is returned unchanged.
        val g = gatt ?: return this.mtu
        val result = CompletableDeferred<Int>()
        mtuResult = result
        if (!g.requestMtu(mtu)) {
            mtuResult = null
            return this.mtu
        }
        // A timeout after 3 s returns the old mtu. For example, requesting 247 and getting 185
        // returns 185, after which writes carry 182 bytes per chunk.
        val newMtu = withTimeoutOrNull(MTU_TIMEOUT) { result.await() } ?: this.mtu
        mtuResult = null
        return newMtu
    }

    override suspend fun reconnection(reconnectionNewMtu: Int?): Boolean {
        // connected is cleared before closing, so a late disconnect callback cannot report the
        // loss a second time.
        val wasConnected = connected
        connected = false
        closeGatt()
        if (wasConnected) onConnectionChanged(true)
        if (!connect()) return false
        // The MTU is requested again only above the default, and the result is not checked; a
        // refused request leaves 23.
        if (reconnectionNewMtu != null && reconnectionNewMtu > DEFAULT_MTU) requestMtu(reconnectionNewMtu)
        return true
    }

    /**
     * The closed handle's disconnect callback is dropped, so the loss is reported here instead.
     */
    override fun disconnect() {
        val wasConnected = connected
        connected = false
        closeGatt()
        if (wasConnected) onConnectionChanged(true)
    }

    private fun closeGatt() {
        val old = gatt
        // gatt is nulled before disconnect so that the callback for this disconnect fails the g
        // !== gatt check.
        gatt = null
        writeCharacteristic = null
        runCatching { old?.disconnect() }
        runCatching { old?.close() }
    }

    override suspend fun write(bytes: ByteArray) = writeMutex.withLock {
        val g = gatt ?: throw java.io.IOException("gatt closed")
        val characteristic = writeCharacteristic ?: throw java.io.IOException("no write characteristic")
        // For example, mtu 23 gives 20-byte chunks, so 50 bytes go out as 20, 20 and 10; the floor
        // of 1 keeps the loop moving.
        val size = (mtu - 3).coerceAtLeast(1)
        var offset = 0
        // 分包写出，每包等待写入回调
        while (offset < bytes.size) {
            val chunk = bytes.copyOfRange(offset, minOf(bytes.size, offset + size))
            val result = CompletableDeferred<Boolean>()
            writeResult = result
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(
                    characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.value = chunk
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                g.writeCharacteristic(characteristic)
            }
            // A refused write, or no callback within 3 s, aborts the whole write with IOException,
            // while chunks already written stay sent.
            if (!started || withTimeoutOrNull(WRITE_TIMEOUT) { result.await() } != true) {
                writeResult = null
                throw java.io.IOException("write failed")
            }
            writeResult = null
            offset += chunk.size
        }
    }

    companion object {
        // 网关的服务与特征值
        val SERVICE_UUID: UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000c303-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000c305-0000-1000-8000-00805f9b34fb")
        /**
         * This is the standard client characteristic configuration descriptor, which turns on
         * notifications at the remote side.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * 23 is the default BLE ATT MTU.
         */
        private const val DEFAULT_MTU = 23
        private const val CONNECT_TIMEOUT = 15_000L
        private const val MTU_TIMEOUT = 3_000L
        private const val WRITE_TIMEOUT = 3_000L
    }
}
