/*
 * Runs a BLE scan on the IO dispatcher through a BleScanner that is created once and reused. It
 * keeps only named devices whose name has one of the known prefixes, and publishes each new device
 * to the main thread as a single LiveData value. When the scan finishes it posts scanEnd and turns
 * the scanner's result code into a string resource on errorStringRes. stopScan cancels the scan,
 * and onCleared calls it.
 */
package com.dordatia.operator.smart_link.ui.scan_ble

import android.bluetooth.BluetoothManager
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.MyApplication
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.smart_link.data.connector.BleScanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScanBleDevViewModel: BaseViewModel() {
    private var bleScanner: BleScanner? = null
    
    private val nameStartsStrArray = arrayOf("CPLK-","WFGW-","CUGW-","ZELK-")
    
    /**
     * Deduplicates within one scan by BleDevice equality; it is cleared at the start of each scan.
     */
    private val scanResultSet = HashSet<BleDevice>()
    
    /**
     * Holds only the most recent device, so observers must build up the list themselves.
     */
    private val _scanResultLiveData = MutableLiveData<BleDevice>()
    val scanResultLiveData: LiveData<BleDevice>
        get() = _scanResultLiveData
    
    private val _scanEnd = MutableLiveData<Boolean>()
    val scanEnd: LiveData<Boolean>
        get() = _scanEnd
    
    fun startScan(context: Context) = launch(Dispatchers.IO) {
        scanResultSet.clear()
        val scanner = if (bleScanner != null) bleScanner!! else{
            bleScanner = BleScanner(context)
            bleScanner!!
        }
        val result = scanner.scanAsync { scanResult ->
            scanResult ?: return@scanAsync
            // Takes the advertised name first, then the device's cached name; devices with neither
            // are dropped.
            val deviceName = scanResult.scanRecord?.deviceName ?: scanResult.device.name ?: return@scanAsync
            nameStartsStrArray.find { deviceName.startsWith(it) } ?: return@scanAsync
            val device = BleDevice(deviceName,scanResult.device.address)
            if (!scanResultSet.contains(device)) {
                scanResultSet.add(device)
                // setValue on the main thread delivers every device, whereas postValue could merge
                // quick results so only the last reached the observer.
                launch(Dispatchers.Main) {
                    _scanResultLiveData.value = device
                }
            }
        }.await()
        // Posted whatever the result, before any error is reported.
        _scanEnd.postValue(true)
        // Codes -2, -1, 1, 2, 3, 5 and 6 produce a message; any other code, 0 included, produces
        // none.
        when(result) {
            -2 -> {
                errorStringRes.postValue(R.string.bluetooth_not_found)
            }
            -1 -> {
                (MyApplication.getInstance().applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager).run {
                    // If the service or adapter is missing, this evaluates to false and the
                    // disabled message is shown.
                    if (this?.adapter?.isEnabled == true) {
                        errorStringRes.postValue(R.string.sl_ble_scan_open_failed)
                    } else {
                        errorStringRes.postValue(R.string.sl_bluetooth_disabled)
                    }
                }
            }
            1 -> {
                errorStringRes.postValue(R.string.sl_ble_scan_open_failed)
            }
            2 -> {
                errorStringRes.postValue(R.string.sl_ble_scan_open_failed)
            }
            3 -> {
                errorStringRes.postValue(R.string.sl_ble_scan_open_failed)
            }
            5 -> {
                errorStringRes.postValue(R.string.sl_ble_scan_open_failed)
            }
            6 -> {
                errorStringRes.postValue(R.string.operation_too_frequent)
            }
            else -> { }
        }
    }
    
    fun stopScan() {
        // Does nothing when no scan has ever been started.
        bleScanner?.cancelScan()
    }
    
    override fun onCleared() {
        super.onCleared()
        // Stops the scanner so the scan does not keep running after the view model is gone.
        stopScan()
    }
}
