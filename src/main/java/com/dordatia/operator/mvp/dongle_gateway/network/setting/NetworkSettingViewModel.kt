package com.dordatia.operator.mvp.dongle_gateway.network.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.util.bleanalysis.BleProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Switches the dongle gateway's network (netu) over BLE; saveSuccessLiveData tells it was taken.
 */
class NetworkSettingViewModel(val currentDevMac: String) : BaseViewModel() {
    internal val _saveSuccessLiveData = MutableLiveData<Boolean>()
    val saveSuccessLiveData: LiveData<Boolean> = _saveSuccessLiveData

    fun switchNetwork(netu: Int) {
        launch(Dispatchers.IO) { sendSaveNetu(netu) }
    }

    /** The packet type of a BLE reply. */
    internal fun ByteArray.getDataType(): Byte = BleProtocol.getDataType(this)

    /** The content of a BLE reply as UTF-8 text. */
    internal fun ByteArray.getStrDataContent(): String? =
        BleProtocol.getDataContent(this)?.toString(Charsets.UTF_8)
}
