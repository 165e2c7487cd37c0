/*
 * Decides which DG25 upgrade screen opens first and reports the BLE link state of one device.
 * registerListener starts it: it hooks the connect-status callback, then queries the device in the
 * background, and the reply picks either gotoStartUpgrade (an upgrade already running on the
 * device) or showFirmwareList. The firmware list then calls gotoStartUpgrade(firmwareId,
 * currentVersion) with the firmware that was chosen.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.hardware_datasource.BleDataSource
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Steers the DG25 upgrade screens: follows the BLE link, and decides between the firmware list
 * and the start page (an upgrade already running on the device is resumed there).
 */
class DgFirmwareUpgradeViewModel(private val mac: String) : BaseViewModel() {
    private val _bleConnectStatus = MutableLiveData<Boolean>()
    val bleConnectStatus: LiveData<Boolean> = _bleConnectStatus

    private val _showFirmwareList = MutableLiveData<Unit>()
    val showFirmwareList: LiveData<Unit> = _showFirmwareList

    private val _gotoStartUpgrade = MutableLiveData<Pair<String?, String?>>()

    /** The firmware id and the current version the start page works with. */
    val gotoStartUpgrade: LiveData<Pair<String?, String?>> = _gotoStartUpgrade

    /**
     * Statuses of other devices are dropped. 16 and 32 are the connected and disconnected codes
     * that DGMainActivityJ also names, and any other status posts nothing.
     */
    private val statusCallback = { deviceMac: String, status: Int ->
        if (deviceMac == mac) {
            when (status) {
                16 -> _bleConnectStatus.postValue(true)
                32 -> _bleConnectStatus.postValue(false)
            }
        }
    }

    fun registerListener() {
        DongleGatewayBleRepository.registerConnectStatusListener(mac, statusCallback)
        // The query waits for the device's answer, so it runs on the IO dispatcher, and its
        // results are posted with postValue.
        launch(Dispatchers.IO) {
            val reply = runCatching {
                DongleGatewayBleRepository.sendWaitingResultsAsync(
                    mac, BleProtocol.getCommandByContent("{\"opt\":0}".toByteArray(), 66.toByte())
                )
            }.getOrNull()
            // A failed send, a reply whose type is not 66, or a body that does not parse as JSON
            // all leave result null.
            val result = reply?.takeIf { BleProtocol.getDataType(it) == 66.toByte() }?.let {
                runCatching {
                    Gson().fromJson(BleProtocol.getDataContent(it)?.toString(Charsets.UTF_8), UpgradeQueryResult::class.java)
                }.getOrNull()
            }
            // Only isExec == true opens the start page, with no firmware id and no version. A null
            // result, false, or a failed query shows the list instead.
            if (result?.isExec == true) _gotoStartUpgrade.postValue(null to null)
            else _showFirmwareList.postValue(Unit)
        }
    }

    fun gotoStartUpgrade(firmwareId: String?, currentVersion: String?) {
        // This sets the value directly, so it must be called on the main thread.
        _gotoStartUpgrade.value = firmwareId to currentVersion
    }

    override fun onCleared() {
        super.onCleared()
        // Any exception thrown while unregistering is swallowed, so clearing still completes.
        runCatching { BleDataSource.unregisterConnectStatusListener(mac, statusCallback) }
    }
}
