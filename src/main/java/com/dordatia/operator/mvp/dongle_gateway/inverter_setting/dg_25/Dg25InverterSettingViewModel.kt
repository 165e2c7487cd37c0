/*
 * Connects an inverter-settings screen to one dongle gateway through DongleGatewayBleRepository
 * and exposes connection state and incoming data as LiveData. The connect-status callback flips
 * connectStatus and, when the device connects, attaches the notify callback. Both callbacks ignore
 * events for any MAC other than currentDevMac, so that field must be set first. write converts
 * outgoing packets before sending them, and onCleared detaches both callbacks.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.Connect
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate

/*
 * 对于 dg25，通过 DongleGatewayBleRepo 发送报文并订阅通知
 */
class Dg25InverterSettingViewModel :
    BaseViewModel(),
    Connect,
    DongleGwDataHandle by DongleGwDataHandleDelegate() {

    var currentDevMac: String? = null

    private val _connectStatus = MutableLiveData<Boolean>()
    var connectStatus: LiveData<Boolean> = _connectStatus

    private val _bleNotify = MutableLiveData<ByteArray>()
    var bleNotify: LiveData<ByteArray> = _bleNotify

    /**
     * Data from the current device is converted by forgeryLinKITReturnData and delivered with
     * postValue, which may be called from a background thread.
     */
    private val notify = { dMac: String, _: ByteArray?, rawValue: ByteArray ->
        if (dMac == currentDevMac) {
            _bleNotify.postValue(forgeryLinKITReturnData(rawValue))
        }
    }

    private val connectStatusCallback = { deviceMac: String, status: Int ->
        if (deviceMac == currentDevMac) {
            when (status) {
                // 断开连接
                32 -> {
                    // Emits false only after an earlier true, so a disconnect before any
                    // connection emits nothing; assigning value is allowed only on the main
                    // thread.
                    if (_connectStatus.value != null && _connectStatus.value != false) {
                        _connectStatus.value = false
                    }
                }
                // 已连接
                16 -> {
                    // Only the change to true attaches notify, so repeated connected events do not
                    // register it again.
                    if (connectStatus.value != true) {
                        _connectStatus.value = true
                        DongleGatewayBleRepository.setNotifyCallback(currentDevMac, notify)
                    }
                }
            }
        }
    }

    fun registerConnectStatusListener(devMac: String) {
        DongleGatewayBleRepository.registerConnectStatusListener(devMac, connectStatusCallback)
    }

    override fun isConnected(): Boolean = _connectStatus.value ?: false

    /**
     * Disconnects currentDevMac whatever isError is; connectStatus changes only when the status
     * callback reports the disconnect.
     */
    override fun disconnect(isError: Boolean) {
        DongleGatewayBleRepository.disconnect(currentDevMac)
    }

    override fun write(buffer: ByteArray) {
        // If the conversion returns null, the write is dropped and nothing is sent.
        val dongleGwData = linKITPacket2DGPacket(buffer, 1)
        dongleGwData?.let {
            DongleGatewayBleRepository.send(currentDevMac, it)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Uses currentDevMac at clear time, so it must still hold the MAC that the callbacks were
        // registered under.
        DongleGatewayBleRepository.unnotify(currentDevMac, notify)
        DongleGatewayBleRepository.unregisterConnectStatusListener(currentDevMac, connectStatusCallback)
    }
}
