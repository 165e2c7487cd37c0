/*
 * Runs one BLE scan at a time on its own IO coroutine scope and reports the outcome as a Deferred
 * result code. scanAsync cancels any earlier scan, answers -2 straight away when there is no
 * Bluetooth adapter, and otherwise runs scanAsyncJob, keeping the Deferred in scanJob. stopScan
 * and cancelScan use scanCallback and scanJob to halt a scan.
 */
package com.dordatia.operator.smart_link.data.connector

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * 低功耗蓝牙扫描，每次扫描 10 秒
 */
@SuppressLint("MissingPermission")
class BleScanner(val context: Context) {

    /**
     * SupervisorJob keeps one failed or cancelled scan from cancelling the scope for later scans.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var scanCallback: ScanCallback? = null

    private var scanJob: Job? = null

    /**
     * 开始扫描，结果码：0 正常，-1 蓝牙未开启，-2 设备没有蓝牙，其它为系统扫描错误码
     */
    fun scanAsync(callback: (ScanResult?) -> Unit): Deferred<Int> {
        cancelScan()
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (manager?.adapter == null) {
            return scope.async { -2 }
        }
        return scope.async { scanAsyncJob { callback(it) } }.also { scanJob = it }
    }

    /**
     * 停止系统扫描
     */
    fun stopScan() {
        val callback = scanCallback ?: return
        // Cleared before the system call, so a second stop returns early at the line above.
        scanCallback = null
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    /**
     * 停止扫描并结束扫描任务
     */
    fun cancelScan() {
        stopScan()
        scanJob?.cancel()
        scanJob = null
    }
}
