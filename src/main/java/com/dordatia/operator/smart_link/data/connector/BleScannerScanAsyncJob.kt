/*
 * Starts a low-latency BLE scan with no filters and passes every result to callback, suspending
 * until the first result, a scan failure or a 10 s timer settles the outcome. It returns
 * BluetoothGatt.GATT_SUCCESS, the scan error code, or -1 when the system service is not a
 * BluetoothManager or the adapter is missing or disabled. Because coroutineScope waits for the
 * launched timer, a started scan returns only after the 10 s delay ends, and results keep reaching
 * callback until stopScan runs.
 */
package com.dordatia.operator.smart_link.data.connector

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
internal suspend fun BleScanner.scanAsyncJob(callback: (ScanResult) -> Unit): Int = coroutineScope {
    val bluetoothService = context.getSystemService(Context.BLUETOOTH_SERVICE)
    val result = suspendCancellableCoroutine<Int> { continuation ->
        if (bluetoothService is BluetoothManager) {
            val adapter = bluetoothService.adapter
            if ((adapter?.isEnabled) == true) {
                // onScanResult can fire many times; only the first resumes the continuation, and
                // runCatching absorbs the IllegalStateException a second resume would throw.
                val scanCallback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        callback(result)
                        kotlin.runCatching {
                            if (!continuation.isCompleted) {
                                continuation.resume(BluetoothGatt.GATT_SUCCESS)
                            }
                        }
                    }

                    override fun onScanFailed(errorCode: Int) {
                        continuation.resume(errorCode)
                    }
                }
                this@scanAsyncJob.scanCallback = scanCallback

                bluetoothService.adapter?.bluetoothLeScanner?.startScan(null,
                                                                    ScanSettings.Builder()
                                                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                                                        .build(), scanCallback)
                // If the caller is cancelled while waiting, the scan is stopped.
                continuation.invokeOnCancellation { stopScan() }
                // Stop scanning after a 10 s timeout if nothing has completed the continuation yet
                launch {
                    delay(10000L)
                    if (isActive) {
                        stopScan()
                        kotlin.runCatching {
                            if (!continuation.isCompleted) {
                                continuation.resume(BluetoothGatt.GATT_SUCCESS)
                            }
                        }
                    }
                }
            } else {
                continuation.resume(-1)
            }
        } else {
            continuation.resume(-1)
        }
    }
    // A failure code or -1 stops scanning at once; after a first result, scanning runs on until
    // the timer stops it.
    if (result != BluetoothGatt.GATT_SUCCESS) {
        stopScan()
    }
    return@coroutineScope result
}
