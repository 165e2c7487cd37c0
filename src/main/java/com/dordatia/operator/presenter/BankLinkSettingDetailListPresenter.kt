package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import com.dordatia.operator.view.BankLinkSettingDetailListView

/**
 * Reads the registers of one battery-bank group, one holding-register block at a time.
 */
class BankLinkSettingDetailListPresenter(context: Context) :
    BasePresenter<BankLinkSettingDetailListView>(context) {

    /**
     * Queues the read of the register at startAddr; size counts bytes, two per register. The view
     * then moves its progress to this register.
     */
    fun onSendCommand(connecter: Connecter?, startAddr: Int, size: Int) {
        connecter ?: return
        val command = LinkitCommand(
            ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(startAddr, 2), maxOf(1, size / 2))
        )
        command.retryTimes = 1
        command.timeOut = 3000L
        connecter.sendCommand(command)
        if (isViewAttached()) getMvpView().onSendCommand()
    }
}
