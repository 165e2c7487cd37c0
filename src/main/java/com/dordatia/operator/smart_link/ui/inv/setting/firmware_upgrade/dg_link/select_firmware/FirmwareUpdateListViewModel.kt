/*
 * Reads values from the connected device's registers on the IO dispatcher and publishes them as
 * LiveData, and loads firmware records from a local repository by hardware model and module. Each
 * register read looks up an entry in ProtocolManager's current register map and hands it to
 * InvRepository. If the map, the entry or the repository is missing, or the read throws, that
 * value is not posted. The two exceptions are the LCD version, which falls back to "--", and the
 * model, which posts an error string resource. The LCD and DSP list fragments get this view model
 * from their activity, so they share one instance.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FirmwareUpdateListViewModel : BaseViewModel() {
    private val _lcdBootVerLiveData = MutableLiveData<String>()
    val lcdBootVerLiveData: LiveData<String> = _lcdBootVerLiveData
    private val _lcdVerLiveData = MutableLiveData<String>()
    val lcdVerLiveData: LiveData<String> = _lcdVerLiveData
    private val _dspVerLiveData = MutableLiveData<String>()
    val dspVerLiveData: LiveData<String> = _dspVerLiveData
    private val _modelLiveData = MutableLiveData<String>()
    val modelLiveData: LiveData<String> = _modelLiveData
    private val _lcdFirmwareListLiveData = MutableLiveData<List<FirmwareInfo>>()
    val lcdFirmwareListLiveData: LiveData<List<FirmwareInfo>> = _lcdFirmwareListLiveData
    private val _dspFirmwareListLiveData = MutableLiveData<List<FirmwareInfo>>()
    val dspFirmwareListLiveData: LiveData<List<FirmwareInfo>> = _dspFirmwareListLiveData
    var currentSelectFirmwareId: String? = null
    fun getVer() {
        launch(Dispatchers.IO) {
            runCatching {
                // The boot version is posted from the bean's processed value as is, unlike the two
                // versions below, which are reformatted from originalValue.
                ProtocolManager.currentProtocolRegisterMap?.get(11020)?.let {
                    InvRepository.repository?.readRegister(it)
                }
            }.getOrNull()?.also { registerBean ->
                _lcdBootVerLiveData.postValue(registerBean.value)
            }
            // The LCD version register holds a hex number, shown as "xx.yy"; "--" when unavailable
            val lcdVer = ProtocolManager.currentProtocolRegisterMap?.get(11021)?.let {
                // The map lookup and the read are both null-safe, so any missing link yields "--"
                // instead of skipping the post.
                runCatching { InvRepository.repository?.readRegister(it) }.getOrNull()
            }?.originalValue?.toIntOrNull(16)?.let {
                // The raw value is parsed as hex and zero-padded to four digits. For example,
                // "102" becomes 258, then "0102", then "01.02". Text that is not hex gives null
                // and so "--".
                val hex = String.format("%04x", it)
                runCatching { "${hex.substring(0..1)}.${hex.substring(2..3)}" }.getOrDefault("--")
            } ?: "--"
            _lcdVerLiveData.postValue(lcdVer)
            runCatching {
                ProtocolManager.currentProtocolRegisterMap?.get(10497)?.let {
                    InvRepository.repository?.readRegister(it)
                }
            }.getOrNull()?.also { dspResult ->
                _dspVerLiveData.postValue(runCatching {
                    // Unlike the LCD version, this is not parsed as a number. "0315" becomes
                    // "03.15", and text shorter than four characters throws, so null is posted.
                    dspResult.originalValue.substring(0, 2) + "." + dspResult.originalValue.substring(2, 4)
                }.getOrNull())
            }
        }
    }

    /**
     * Returns the launched Job. A null result from a missing entry, a missing repository or a
     * thrown read takes the elvis branch and reports the failure through errorStringRes.
     */
    fun getModel() = launch(Dispatchers.IO) {
        runCatching {
            ProtocolManager.currentProtocolRegisterMap?.get(10)?.let {
                InvRepository.repository?.readRegister(it)
            }
        }.getOrNull()?.also { registerBean ->
            _modelLiveData.postValue(registerBean.value)
        } ?: also {
            errorStringRes.postValue(R.string.get_inverter_basic_failed)
        }
    }

    fun getFirmwareList(hardwareModel: String?, module: String?) {
        // Runs on the caller's thread. If the repository returns null, null is posted, and a
        // module other than "LCD" or "DSP" posts nothing.
        FirmwareRepository.takeFirmwareInfoListByHardwareModelAndModule(
            hardwareModel,
            module
        )?.toMutableList().run {
            if (module == "LCD") {
                _lcdFirmwareListLiveData.postValue(this)
            } else if (module == "DSP") {
                _dspFirmwareListLiveData.postValue(this)
            }
        }
    }
}
