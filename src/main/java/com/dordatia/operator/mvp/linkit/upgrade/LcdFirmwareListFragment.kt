/*
 * Limits the shared firmware list to the "LCD" module of the hardware model given in the
 * arguments.
 */
package com.dordatia.operator.mvp.linkit.upgrade

import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.linkit.gateway.FirmwareListViewModel

class LcdFirmwareListFragment :FirmwareListFragment(){
    override fun startUpgrade(firmwareInfo: FirmwareInfo) {

    }

    override fun FirmwareListViewModel.getListData(hardwareModel: String?) {
        getFirmwareListByHardwareModelAndModule(hardwareModel,"LCD")
    }
}
