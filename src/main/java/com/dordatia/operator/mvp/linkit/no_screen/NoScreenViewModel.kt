package com.dordatia.operator.mvp.linkit.no_screen

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shared by the screenless-inverter dashboard (LcdLessMainFragment) and its table pages: the
 * pages hand over their register reads, the dashboard sends them and passes every reply back
 * here, where the value is cached in the protocol's register map. A page redraws from that map
 * when its LiveData fires.
 */
class NoScreenViewModel : ViewModel(), LinKitDataHandle by LinKitDataHandleDelegate() {

    private val registerList = MutableLiveData<List<LinkitCommand>>()
    private val autoRefresh = MutableLiveData<Boolean>()
    val dcLiveData = MutableLiveData<Long>()
    val acLiveData = MutableLiveData<Long>()
    val otherLiveData = MutableLiveData<Long>()
    val versionLiveData = MutableLiveData<Long>()
    private var autoRefreshJob: Job? = null

    /** Reads a page wants sent; the dashboard queues them on the link. */
    fun getRegisterListLiveData(): LiveData<List<LinkitCommand>> = registerList

    /** Ticks every AUTO_REFRESH_INTERVAL ms while the dashboard is visible. */
    fun getAutoRefreshLiveData(): LiveData<Boolean> = autoRefresh

    fun setRegister(list: List<LinkitCommand>) {
        registerList.value = list
    }

    fun autoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (isActive) {
                delay(AUTO_REFRESH_INTERVAL)
                autoRefresh.value = true
            }
        }
    }

    fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    /**
     * Caches the registers of a Modbus read reply; the address comes from the sent command.
     */
    fun dataResult(sendData: ByteArray?, resultData: ByteArray?) {
        val address = getSendCmdAddress(sendData) ?: return
        val protocolNumber = ModbusAnalysis.getInstance().protocolNumber ?: return
        cacheRegisterData(protocolNumber, address, resultData)
    }

    /** Redraws the given page from the cached registers. */
    fun refresh(fragment: Fragment?) {
        val now = System.currentTimeMillis()
        when (fragment) {
            is DcFragment -> dcLiveData.value = now
            is AcFragment -> acLiveData.value = now
            is OtherFragment -> otherLiveData.value = now
            is VersionFragment -> versionLiveData.value = now
        }
    }

    override fun onCleared() {
        stopAutoRefresh()
        super.onCleared()
    }

    companion object {
        const val AUTO_REFRESH_INTERVAL = 5000L
    }
}
