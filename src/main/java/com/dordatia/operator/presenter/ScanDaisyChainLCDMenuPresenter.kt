package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.view.ScanDaisyChainLCDMenuView

/**
 * Register groups of one scanned inverter, taken from its protocol, and the reads of their
 * registers through the gateway (getmodh / getmodi by the register's read function).
 */
class ScanDaisyChainLCDMenuPresenter(context: Context) :
    BasePresenter<ScanDaisyChainLCDMenuView>(context) {

    /**
     * The groups of the given group type in protocol pId. The title only names the page.
     */
    fun onCheckTypeList(title: String, type: Int, pId: String) {
        val list = ArrayList<RegisterGroup>(ProtocolRepository.getRegisterGroupByGroupType(pId, type))
        if (isViewAttached()) getMvpView().onCheckTypeList(list)
    }

    /** Offers the names of the groups to pick from. */
    fun onSelectSettingModeList(groupList: ArrayList<RegisterGroup>) {
        val names = ArrayList<String>()
        groupList.forEach { names.add(it.getName(context) ?: "") }
        if (isViewAttached()) getMvpView().onSelectSettingModeList(names)
    }

    /**
     * Reads one register block: function 3 (holding) through getmodh, otherwise (input) getmodi.
     * size counts bytes, two per register.
     */
    fun onSendCommand(connecter: Connecter?, readOne: String?, modbusId: String, startAddr: String, size: Int?) {
        connecter ?: return
        val count = maxOf(1, (size ?: 2) / 2).toString()
        val body = if (readOne == "3") {
            LinKitProtocol.getGetModh(modbusId, startAddr, count)
        } else {
            LinKitProtocol.getGetModi(modbusId, startAddr, count)
        }
        val command = LinkitCommand(body)
        command.retryTimes = 2
        command.timeOut = 2000L
        connecter.sendCommand(command)
        if (isViewAttached()) getMvpView().onSendCommand()
    }
}
