package com.dordatia.operator.mvp.dongle_gateway.network.cellular

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.bean.ble.BleCommand
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.util.bleanalysis.BleProtocol

/**
 * Cellular配置ViewModel
 */
class DongleCellularViewModel: BaseViewModel() {

    private val _saveSuccessLiveData = MutableLiveData<String>()
    val saveSuccessLiveData: LiveData<String>
        get() = _saveSuccessLiveData

    /**
     * Any reply counts as a failure unless it has content and that content is a success response,
     * so a null reply shows the generic failed string.
     */
    fun receiveFromBle(lastSendCommand: ByteArray?, retData: ByteArray?) {
        val content = BleProtocol.getDataContent(retData)
        if (content != null && BleProtocol.isSuccessResponse(String(content))) {
            // The empty string carries no data and only signals success. postValue lets this run
            // off the main thread.
            _saveSuccessLiveData.postValue("")
        } else {
            postErrorStringRes2(R.string.string_failed)
        }
    }

    /** The host's BLE link the APN settings are saved through. */
    var connecter: BleConnecter? = null

    /**
     * Sends the edited APN settings (held in BleAnalysis) to the gateway; the reply arrives in
     * receiveFromBle.
     */
    fun saveCellularTransportCmd() {
        connecter?.sendCommand(BleCommand().apply { body = BleProtocol.getApnInfo() })
    }

    fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {

    }

}
