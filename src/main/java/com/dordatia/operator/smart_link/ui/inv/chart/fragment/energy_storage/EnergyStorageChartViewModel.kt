package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 储能图表页顶部：累计充电 Ah（2565）、累计充电 kWh（2567）、累计放电 Ah（2571）、
 * 累计放电 kWh（2573），每项为（值，单位）。refreshData 同时通知各图表子页重新读取。
 */
class EnergyStorageChartViewModel : BaseViewModel(), IHandleRegister by HandleRegister() {

    private val _totalChargeLiveData = MutableLiveData<Pair<String, String>>()
    val totalChargeLiveData: LiveData<Pair<String, String>> = _totalChargeLiveData

    private val _totalChargingPowerLiveData = MutableLiveData<Pair<String, String>>()
    val totalChargingPowerLiveData: LiveData<Pair<String, String>> = _totalChargingPowerLiveData

    private val _totalDischargePowerLiveData = MutableLiveData<Pair<String, String>>()
    val totalDischargePowerLiveData: LiveData<Pair<String, String>> = _totalDischargePowerLiveData

    private val _totalDischargeElectricEnergyLiveData = MutableLiveData<Pair<String, String>>()
    val totalDischargeElectricEnergyLiveData: LiveData<Pair<String, String>> =
        _totalDischargeElectricEnergyLiveData

    private val _notifyChildFragmentRefresh = MutableLiveData<Long>()
    val notifyChildFragmentRefresh: LiveData<Long>? = _notifyChildFragmentRefresh

    private var infoJob: Job? = null

    /**
     * One set read of the four registers. A register missing from the protocol, or a failed
     * read, posts "- -" so the spinner still stops.
     */
    fun getInfo() {
        infoJob?.cancel()
        infoJob = launch(Dispatchers.IO) {
            val map = ProtocolManager.getCurrentProtocolRegisterMap()
            val registers = listOf(2565, 2567, 2571, 2573).mapNotNull { map?.get(it) }
            val read = runCatching { InvRepository.repository?.readASetOfRegisters(registers) }
                .onFailure { it.printStackTrace() }
                .getOrNull()
            fun valueOf(address: Int): Pair<String, String> {
                val register = read?.find { it.startAddr == address } ?: map?.get(address)
                return if (read != null && register != null && formatRegister(register)) {
                    (register.value ?: "- -") to unitOf(register)
                } else {
                    "- -" to (register?.let { unitOf(it) } ?: "")
                }
            }
            _totalChargeLiveData.postValue(valueOf(2565))
            _totalChargingPowerLiveData.postValue(valueOf(2567))
            _totalDischargePowerLiveData.postValue(valueOf(2571))
            _totalDischargeElectricEnergyLiveData.postValue(valueOf(2573))
        }
    }

    /** Pull-to-refresh: the totals again, and every chart page that is showing. */
    fun refreshData() {
        _notifyChildFragmentRefresh.postValue(System.currentTimeMillis())
        getInfo()
    }

    private fun unitOf(register: RegisterBean): String =
        register.formattedUnit.takeUnless { it.isNullOrBlank() || it.contains("N/A") }
            ?: register.units.takeUnless { it.isNullOrBlank() || it.contains("N/A") }
            ?: ""
}
