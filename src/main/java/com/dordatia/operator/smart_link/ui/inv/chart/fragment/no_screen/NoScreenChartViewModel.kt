package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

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
 * 光伏逆变器图表页顶部：当前功率（29）、当日发电量（24）、累计发电量（22），每项为（值，单位）。
 * refreshData 同时通知各图表子页重新读取。
 */
class NoScreenChartViewModel : BaseViewModel(), IHandleRegister by HandleRegister() {

    private val _pacLiveData = MutableLiveData<Pair<String, String>>()
    val pacLiveData: LiveData<Pair<String, String>> = _pacLiveData

    private val _dYieldLiveData = MutableLiveData<Pair<String, String>>()
    val dYieldLiveData: LiveData<Pair<String, String>> = _dYieldLiveData

    private val _tYieldLiveData = MutableLiveData<Pair<String, String>>()
    val tYieldLiveData: LiveData<Pair<String, String>> = _tYieldLiveData

    private val _notifyChildFragmentRefresh = MutableLiveData<Long>()
    val notifyChildFragmentRefresh: LiveData<Long>? = _notifyChildFragmentRefresh

    private var infoJob: Job? = null

    /**
     * One set read of the three registers. A register missing from the protocol, or a failed
     * read, posts "- -" so the spinner still stops.
     */
    fun getInfo() {
        infoJob?.cancel()
        infoJob = launch(Dispatchers.IO) {
            val map = ProtocolManager.getCurrentProtocolRegisterMap()
            val registers = listOf(29, 24, 22).mapNotNull { map?.get(it) }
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
            _pacLiveData.postValue(valueOf(29))
            _dYieldLiveData.postValue(valueOf(24))
            _tYieldLiveData.postValue(valueOf(22))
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
