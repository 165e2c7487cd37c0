package com.dordatia.operator.mvp.data.repository.hardware_repository

import com.dordatia.operator.mvp.data.datasource.hardware_datasource.BleDataSource
import com.dordatia.operator.mvp.data.model.BleDevice

/**
 * A BLE device link for the view models: scanning, connecting, sending and notifications. The
 * bodies use BleDataSource; a subclass gives the device's service and frame handling.
 * Connect status codes: 16 connected, 32 disconnected, 4 bad address.
 */
abstract class BleRepository {

    /** Connects and sets up the link; connectCallback gets the address and the library's code (0 success). */
    abstract fun connect2Ble(deviceMac: String, connectCallback: (String, Int) -> Unit)

    /**
     * Queues bytes for the device (sliced to the MTU on the way). callback gets the address and 0
     * for each written slice, or a MyError when a write failed.
     */
    open fun send(
        deviceMac: String?,
        byteArray: ByteArray?,
        timeout: Long = 3000L,
        retryTimes: Int = 0,
        callback: (String, Any?) -> Unit = { _, _ -> }
    ) {
        BleDataSource.send(deviceMac, byteArray, timeout, retryTimes, callback)
    }

    /** Whole replies: address, the command they answer, the reply frame. */
    abstract fun setNotifyCallback(deviceMac: String?, callback: (String, ByteArray, ByteArray) -> Unit)

    /** Replies turned into text: address, the command, the text. */
    abstract fun setNotifyConvertCallback(deviceMac: String?, callback: (String, ByteArray, String) -> Unit)

    /** Scans for 10 s: founded per device, stop when the scan ends by itself, failed with the error code. */
    open fun searchDevice(
        founded: (BleDevice) -> Unit,
        stop: () -> Unit,
        failed: (Int) -> Unit,
        forciblyInterruptOtherScans: Boolean = false
    ) {
        BleDataSource.searchDevice(founded, stop, failed, forciblyInterruptOtherScans)
    }

    fun stopSearch() = BleDataSource.stopSearch()

    open fun disconnect(deviceMac: String?) = BleDataSource.disconnect(deviceMac)

    /** statusCallback gets the current status at once and every change after. */
    open fun registerConnectStatusListener(deviceMac: String, statusCallback: (String, Int) -> Unit) =
        BleDataSource.registerConnectStatusListener(deviceMac, statusCallback)

    fun unregisterConnectStatusListener(deviceMac: String?, statusCallback: (String, Int) -> Unit) =
        BleDataSource.unregisterConnectStatusListener(deviceMac, statusCallback)

    /** Turns Bluetooth on (or asks the user); false when that is not possible. */
    fun openBluetooth(): Boolean = BleDataSource.open()

    fun bleIsOpen(): Boolean = BleDataSource.isBleOpen()

    fun registerBluetoothStateListener(bluetoothStateCallback: (Boolean) -> Unit) =
        BleDataSource.registerBluetoothStateListener(bluetoothStateCallback)

    fun unregisterBluetoothStateListener() = BleDataSource.unregisterBluetoothStateListener()
}
