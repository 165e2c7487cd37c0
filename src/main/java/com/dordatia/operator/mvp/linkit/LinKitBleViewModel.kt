package com.dordatia.operator.mvp.linkit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.Event.EventLinkitString
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.smart_link.data.connector.BleConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinKITRepository
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.ui.fragment.linkit.WIfiFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Opens the link to a LinKIT by BLE: connects the device's GATT, logs in (the LinKIT reports a
 * type 0x00 frame, the app answers with type 0x01, the LinKIT replies 0x02 with its model) and
 * keeps the heartbeat going. [type] is the start type the LinKIT screens were opened with.
 */
class LinKitBleViewModel(val type: String?) : BaseViewModel() {

    private val _connectFail = MutableLiveData<Int?>()
    private val _connectStatus = MutableLiveData<Boolean>()
    private val _receiveEvent = MutableLiveData<Any>()

    /** A string resource saying why the link could not be opened. */
    val connectFail: LiveData<Int?> get() = _connectFail

    /** True once the radio link is up (login still running), false when it dropped. */
    val connectStatus: LiveData<Boolean> get() = _connectStatus

    /** EventLinkitString(WIfiFragment.EVENT_CONNECTED) after login. */
    val receiveEvent: LiveData<Any> get() = _receiveEvent

    /** The model the LinKIT named at login. */
    var model: String? = null
        private set

    private var bleMode = false
    private var connecting = false

    private val disconnectedListener: (Boolean) -> Unit = { isError ->
        _connectStatus.postValue(false)
        if (isError && model != null) _connectFail.postValue(R.string.ble_disconnect)
    }

    /** The next connect goes over BLE (the MAC is a Bluetooth address). */
    fun useBle() {
        bleMode = true
    }

    fun stopSearch() {
        DongleGatewayBleRepository.stopSearch()
    }

    fun connect(mac: String) {
        if (connecting) return
        if (!bleMode) {
            // Only the BLE link is opened here; the Wi-Fi link belongs to the host activity.
            _connectFail.value = R.string.connect_connect_failed
            return
        }
        connecting = true
        model = null
        launch(Dispatchers.IO) {
            try {
                val connector = BleConnector(mac)
                HardwareDataSource.connector = connector
                val connected = runCatching { connector.connect() }.getOrDefault(false)
                if (!connected) {
                    HardwareDataSource.connector = null
                    _connectFail.postValue(R.string.connect_connect_failed)
                    return@launch
                }
                _connectStatus.postValue(true)
                HardwareDataSource.registerDisconnectedListener(disconnectedListener)
                val repository = LinKITRepository()
                LinkRepository.repository = repository
                val connectorModel = runCatching { repository.login() }.getOrNull()
                if (connectorModel == null) {
                    repository.disconnect()
                    _connectFail.postValue(R.string.connect_connect_failed)
                    return@launch
                }
                model = connectorModel.trim()
                _receiveEvent.postValue(EventLinkitString(WIfiFragment.EVENT_CONNECTED))
            } finally {
                connecting = false
            }
        }
    }

    override fun onCleared() {
        HardwareDataSource.unregisterDisconnectedListener(disconnectedListener)
        super.onCleared()
    }
}
