package com.dordatia.operator.smart_link.ui.inv.chart.fragment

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
 * The totals at the top of a chart page: each register of addresses as (value, unit), read as one
 * set. refreshData also tells the chart pages below to read again.
 */
abstract class RegisterTotalsViewModel(private val addresses: List<Int>) : BaseViewModel(),
    IHandleRegister by HandleRegister() {

    private val totals = addresses.associateWith { MutableLiveData<Pair<String, String>>() }

    private val _notifyChildFragmentRefresh = MutableLiveData<Long>()
    val notifyChildFragmentRefresh: LiveData<Long>? = _notifyChildFragmentRefresh

    private var infoJob: Job? = null

    /** The (value, unit) of one of the registers. */
    protected fun totalOf(address: Int): LiveData<Pair<String, String>> = totals.getValue(address)

    /**
     * One set read of the registers. A register missing from the protocol, or a failed read,
     * posts "- -" so the spinner still stops.
     */
    fun getInfo() {
        infoJob?.cancel()
        infoJob = launch(Dispatchers.IO) {
            val map = ProtocolManager.getCurrentProtocolRegisterMap()
            val registers = addresses.mapNotNull { map?.get(it) }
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
            addresses.forEach { totals.getValue(it).postValue(valueOf(it)) }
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
