/*
 * Firmware list restricted to DSP: getListData asks the view model for firmware matching the given
 * hardware model, with the module fixed to "DSP".
 */
package com.dordatia.operator.mvp.linkit.upgrade

import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.linkit.gateway.FirmwareListViewModel

/**
 *  Description: DSP固件升级列表
 */
class DspFirmwareListFragment : FirmwareListFragment() {

    override fun FirmwareListViewModel.getListData(hardwareModel: String?) {
        getFirmwareListByHardwareModelAndModule(hardwareModel, "DSP")
    }

    override fun startUpgrade(firmwareInfo: FirmwareInfo) {
    }

}
