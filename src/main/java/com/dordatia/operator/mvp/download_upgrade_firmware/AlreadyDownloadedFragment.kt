/*
 * Specialises the downloaded-firmware list to show only firmware already on the device. Downloads
 * are disabled, newly completed downloads are appended, and a deleted entry has its progress and
 * state zeroed before it is removed from the adapter.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware

import android.os.Bundle
import com.dordatia.operator.mvp.installer_upgrade_firmware.InstallerFirmwareActivity

class AlreadyDownloadedFragment : DownloadedFirmwareListFragment() {

    override fun FirmwareViewModel.showList() {
        // Tells the view model whether the host is the installer activity.
        showAlreadyDownloadedList(list, activity is InstallerFirmwareActivity)
        // Any change to downloadList redraws every row, not just the changed one.
        downloadList.observe(viewLifecycleOwner, androidx.lifecycle.Observer { _ ->
            toBeDownloadedListAdapter.notifyDataSetChanged()
        })
        // Each completed download is appended to the end of the list, and null notifications are
        // skipped.
        downloadCompletedNotifyLiveData.observe(
            viewLifecycleOwner,
            androidx.lifecycle.Observer { item ->
                if (item != null) {
                    toBeDownloadedListAdapter.addData(item)
                }
            })
    }

    override fun startDownload(firmware: Firmware, position: Int) {
        // Items in this list are already downloaded.
    }

    override fun deleteFirmware(id: String) {
        // Only the first item with a matching id is affected, and an unknown id does nothing.
        toBeDownloadedListAdapter.data.firstOrNull { it.id == id }?.let {
            // Progress and state are zeroed on the object itself, so any other holder of the same
            // object sees it reset.
            it.process = 0
            it.state = 0
            toBeDownloadedListAdapter.remove(it)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            AlreadyDownloadedFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
