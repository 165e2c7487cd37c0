package com.dordatia.operator.mvp.linkit

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol

/**
 * Common part of the history view models: reads count input registers from an address through
 * the LinKIT link, and hands each reply, with the address of the read that asked for it, to
 * onResult. A read left without reply ends in timeOutLiveData.
 */
abstract class HistoryReadViewModel : ViewModel(), BaseHistoryListViewModel, BaseHistoryViewModel,
    LinKitDataHandle by LinKitDataHandleDelegate() {

    private var mainActivity: Connecter? = null
    val timeOutLiveData = MutableLiveData<Unit>()

    override fun getMainActivity(): Connecter? = mainActivity

    override fun setMainActivity(mainActivity: Connecter?) {
        this.mainActivity = mainActivity
    }

    override fun readRegister(address: Int, count: Int) {
        if (count <= 0) return
        val command = LinkitCommand(
            ModbusProtocol.getInputModbusCommand(InverterUpgrade.int2CharacterList(address, 2), count)
        )
        command.timeOut = 4000L
        command.retryTimes = 2
        // The first page is asked from a background coroutine; the host queues it on its thread.
        mainActivity?.sendCommand(command)
    }

    override fun dataResult(lastSendData: ByteArray?, resultData: ByteArray?) {
        val address = getSendCmdAddress(lastSendData) ?: return
        val data = getStrDataContent(resultData) ?: return
        onResult(address, data)
    }

    override fun timeOut(lastSendData: ByteArray?) {
        timeOutLiveData.value = Unit
    }

    /** data: the reply's text content (":" address, function, byte count, hex data). */
    protected abstract fun onResult(address: Int, data: String)
}
