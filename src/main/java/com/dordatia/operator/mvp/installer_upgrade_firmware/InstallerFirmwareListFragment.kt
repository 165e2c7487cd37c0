/*
 * Installer variant of the firmware list screen. The base fragment's list query is answered by
 * FirmwareViewModel.getInstallerFirmware, which receives the same template id, hardware model and
 * module, and newInstance needs no arguments.
 */
package com.dordatia.operator.mvp.installer_upgrade_firmware

import com.dordatia.operator.mvp.download_upgrade_firmware.BaseFirmwareListFragment
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareViewModel

class InstallerFirmwareListFragment : BaseFirmwareListFragment() {
    override fun FirmwareViewModel.getFirmwareListInfo(
        templateId: String?,
        hardwareModel: String?,
        module: String?
    ) {
        getInstallerFirmware(templateId, hardwareModel, module)
    }

    companion object {
        fun newInstance(): InstallerFirmwareListFragment {
            return InstallerFirmwareListFragment()
        }
    }
}
