/*
 * Builds a JSON setNetu request carrying the chosen value, wraps it with BleProtocol as data type
 * 17 and sends it to the current device, waiting for the reply. A type-17 reply whose "r" field is
 * 0 posts success, and any other reply posts the common failure message.
 */
package com.dordatia.operator.mvp.dongle_gateway.network.setting

import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.google.gson.JsonParser

/**
 * Sends the setNetu command to the gateway and posts whether it was accepted.
 */
internal suspend fun NetworkSettingViewModel.sendSaveNetu(currentSelectNetu: Int) {
    val str = """{"setNetu":{"netu":$currentSelectNetu}}"""
    val contentBuf: ByteArray = str.toByteArray(Charsets.UTF_8)
    val comm = BleProtocol.getCommandByContent(contentBuf, 17.toByte())
    val response = DongleGatewayBleRepository.sendWaitingResultsAsync(currentDevMac, comm)
    // A null response posts nothing, so the screen gets neither success nor an error.
    if (response != null) {
        if (response.getDataType() == 17.toByte()) {
            // "r" == 0 means the gateway accepted the setting
            val r = runCatching {
                JsonParser().parse(response.getStrDataContent()).asJsonObject.get("r").asInt
            }.getOrNull()
            // A reply that is not JSON, or that lacks an integer "r", gives null here and is
            // reported as a failure.
            if (r == 0) {
                _saveSuccessLiveData.postValue(true)
            } else {
                errorStringRes.postValue(R.string.common_execut_fail)
            }
        } else {
            errorStringRes.postValue(R.string.common_execut_fail)
        }
    }
}
