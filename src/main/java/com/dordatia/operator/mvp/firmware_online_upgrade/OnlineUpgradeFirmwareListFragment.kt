/*
 * Reuses the downloaded-firmware list screen for online upgrades. It lists online firmware and,
 * when an entry is chosen for upgrade, opens UpgradeStatusActivity for the device id given to
 * newInstance. Downloading and deleting are overridden with empty bodies, so those inherited
 * actions do nothing here.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import android.content.Intent
import android.os.Bundle
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.download_upgrade_firmware.DownloadedFirmwareListFragment
import com.dordatia.operator.mvp.download_upgrade_firmware.Firmware
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareViewModel

class OnlineUpgradeFirmwareListFragment : DownloadedFirmwareListFragment() {

    companion object {
        @JvmStatic
        fun newInstance(deviceId: String?) = OnlineUpgradeFirmwareListFragment().apply {
            arguments = Bundle().apply {
                // The key must match the one read back in upgrade.
                putString("DEVICE_ID", deviceId)
            }
        }
    }

    override fun startDownload(firmware: Firmware, position: Int) {

    }

    /**
     * The position is ignored. If either the arguments or the host activity is null, nothing is
     * started. The firmware is sent as a Serializable extra, which UpgradeStatusActivity reads
     * with getSerializableExtra.
     */
    override fun upgrade(position: Int, firmwareInfo: FirmwareInfo?) {
        arguments?.let { args ->
            activity?.let {
                val intent = Intent(it, UpgradeStatusActivity::class.java)
                intent.putExtra("DEVICE_ID", args.getString("DEVICE_ID"))
                intent.putExtra("FIRMWARE_INFO", firmwareInfo)
                it.startActivity(intent)
            }
        }
    }

    override fun deleteFirmware(id: String) {
    }

    /**
     * Observes with viewLifecycleOwner so the refresh stops when the fragment's view is destroyed.
     * Every change to downloadList redraws the whole adapter.
     */
    override fun FirmwareViewModel.showList() {
        showOnlineFirmwareList(list)
        downloadList.observe(viewLifecycleOwner) {
            toBeDownloadedListAdapter.notifyDataSetChanged()
        }
    }
}
