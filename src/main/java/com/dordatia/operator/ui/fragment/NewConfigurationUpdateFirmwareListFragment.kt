/*
 * Lists firmware for one hardware model and hands the chosen firmware to the broadcast-upgrade
 * screen. newInstance stores the model in the arguments under "HARDWARE_MODEL". getListData asks
 * the view model for that model's firmware. startUpgrade reads the model back and pushes the
 * upgrade screen through an FgUpgradeFragment found on the stack.
 */
package com.dordatia.operator.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.B4EAndB4EBroadcastUpgradeFragment
import com.dordatia.operator.mvp.linkit.gateway.FirmwareListViewModel
import com.dordatia.operator.mvp.linkit.upgrade.FirmwareListFragment
import com.dordatia.operator.mvp.linkit.upgrade.linkit.FgUpgradeFragment
import com.dordatia.operator.util.linkitanalysis.Analysis

class NewConfigurationUpdateFirmwareListFragment : FirmwareListFragment() {
    companion object {
        @JvmStatic
        var TEM_HARDWARE_MODEL = ""

        @JvmStatic
        fun newInstance(hardwareModel: String = TEM_HARDWARE_MODEL): NewConfigurationUpdateFirmwareListFragment {
            val fragment = NewConfigurationUpdateFirmwareListFragment()
            val args = Bundle()
            args.putString("HARDWARE_MODEL", hardwareModel)
            fragment.arguments = args
            return fragment
        }
    }

    override fun startUpgrade(firmwareInfo: FirmwareInfo) {
        // If no FgUpgradeFragment is on the stack, nothing is started.
        val upgradeFragment: FgUpgradeFragment? = findFragment(FgUpgradeFragment::class.java)
        if (upgradeFragment != null) {
            var fragment: B4EAndB4EBroadcastUpgradeFragment? = null
            // Unless the PORTAL entry is exactly "G3.5", the model is fixed to "CPS-FG4E-US"; an
            // empty or absent entry also takes this branch.
            if (TextUtils.isEmpty(Analysis.getInstance().infoList["PORTAL"]) || Analysis.getInstance().infoList["PORTAL"] != "G3.5") {
                fragment = B4EAndB4EBroadcastUpgradeFragment.newInstance(firmwareInfo._id, javaClass.simpleName, "CPS-FG4E-US")
            } else {
                arguments?.let {
                    it.getString("HARDWARE_MODEL")?.let {
                        fragment = B4EAndB4EBroadcastUpgradeFragment.newInstance(firmwareInfo._id, javaClass.simpleName, it)
                    }
                }
            }
            upgradeFragment.start(fragment)
        }
    }

    override fun FirmwareListViewModel.getListData(hardwareModel: String?) {
        getFirmwareListByHardwareModel(hardwareModel)
    }
}
