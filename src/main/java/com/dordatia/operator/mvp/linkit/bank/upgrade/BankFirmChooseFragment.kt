package com.dordatia.operator.mvp.linkit.bank.upgrade

import android.os.Bundle
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.linkit.gateway.FirmwareListViewModel
import com.dordatia.operator.mvp.linkit.upgrade.DirectConnectedInverterUpgradeFragment
import com.dordatia.operator.mvp.linkit.upgrade.FirmwareListFragment
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis

/**
 * Firmware of the connected ESS bank (its model as read at connection); the chosen one is sent
 * like an inverter's, its version then read back from register 2564.
 */
class BankFirmChooseFragment : FirmwareListFragment() {

    override fun FirmwareListViewModel.getListData(hardwareModel: String?) {
        getFirmwareListByHardwareModel(hardwareModel)
    }

    override fun startUpgrade(firmwareInfo: FirmwareInfo) {
        start(DirectConnectedInverterUpgradeFragment.newInstance(firmwareInfo._id, firmwareInfo.firmwareVersion, BANK_VERSION_REGISTER))
    }

    companion object {
        /** The bank's firmware version register. */
        const val BANK_VERSION_REGISTER = 2564

        @JvmStatic
        fun newInstance() = BankFirmChooseFragment().apply {
            arguments = Bundle().apply {
                putString("HARDWARE_MODEL", ModbusAnalysis.getInstance().modbusBasicInfoBean?.model)
            }
        }
    }
}
