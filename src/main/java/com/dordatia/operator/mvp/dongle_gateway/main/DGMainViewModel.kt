package com.dordatia.operator.mvp.dongle_gateway.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.util.bleanalysis.BleAnalysis
import com.dordatia.operator.util.bleanalysis.BleProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The dongle gateway behind one BLE MAC: reads its status JSON.
 */
class DGMainViewModel(private val mac: String) : BaseViewModel() {
    private val _gatewayStatusInfoStrLiveData = MutableLiveData<String?>()
    val gatewayStatusInfoStrLiveData: LiveData<String?> = _gatewayStatusInfoStrLiveData

    /** Asks the gateway for its status; the JSON text arrives on gatewayStatusInfoStrLiveData. */
    fun getGatewayStatusInfoStr() {
        launch(Dispatchers.IO) {
            val reply = runCatching {
                DongleGatewayBleRepository.sendWaitingResultsAsync(mac, BleProtocol.getGatewayStatusInfo())
            }.getOrNull()
            val json = reply?.let { BleProtocol.getDataContent(it) }?.toString(Charsets.UTF_8)
            if (json.isNullOrBlank()) {
                errorStringRes.postValue(R.string.sl_get_gateway_data_failed)
            } else {
                // the status the network and APN pages read (BleAnalysis's cache)
                BleAnalysis.getInstance().analysisGatewayStatusInfo(json)
                _gatewayStatusInfoStrLiveData.postValue(json)
            }
        }
    }
}
