/*
 * Lists every firmware for a hardware model. On start, it opens the broadcast-upgrade model
 * selection page through the enclosing detail fragment, passing the firmware id and this class's
 * simple name.
 */
package com.dordatia.operator.mvp.linkit.upgrade

import android.os.Bundle
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.BroadcastUpgradeSelectModelFragment
import com.dordatia.operator.mvp.linkit.gateway.FirmwareListViewModel
import com.dordatia.operator.ui.fragment.linkit.NewScanDaisyChainDetailFragment

class ModbusScanFirmwareListFragment : FirmwareListFragment() {
    override fun startUpgrade(firmwareInfo: FirmwareInfo) {
        // The detail page holds this page in its pager; without it nothing starts and the tap is ignored.
        (parentFragment as? NewScanDaisyChainDetailFragment)?.start(
            BroadcastUpgradeSelectModelFragment.newInstance(
                firmwareInfo._id, this.javaClass.simpleName
            )
        )
    }

    override fun FirmwareListViewModel.getListData(hardwareModel: String?) {
        getFirmwareListByHardwareModel(hardwareModel)
    }


    companion object {
        @JvmStatic
        var TEM_HARDWARE_MODEL = ""

        @JvmStatic
        fun newInstance(hardwareModel: String = TEM_HARDWARE_MODEL): ModbusScanFirmwareListFragment {
            return ModbusScanFirmwareListFragment().also {
                it.arguments = Bundle().apply {
                    // FirmwareListFragment.onCreate reads this key back.
                    putString("HARDWARE_MODEL", hardwareModel)
                }
            }
        }

    }
}
