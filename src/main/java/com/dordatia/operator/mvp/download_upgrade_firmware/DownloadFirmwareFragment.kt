/*
 * Shows the download page of the firmware chosen earlier, with the title taken from the
 * activity-scoped FirmwareViewModel. On first creation two child lists are put into their
 * containers: released versions and versions already on the phone. ReleasedListFragment reuses the
 * downloaded list base class but fills its rows from all released versions. It starts downloads
 * through the view model and resets rows whose stored file was deleted.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.mvp.installer_upgrade_firmware.InstallerFirmwareActivity

/**
 * The download page of the firmware chosen in the list: its released versions, each to be
 * downloaded, and the versions already on the phone, to delete or to upgrade a device with.
 */
class DownloadFirmwareFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.download_firmware_fragment, container, false).apply {
        // Leaves this page by popping the parent manager's back stack.
        findViewById<ImageView>(R.id.backTV).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        activity?.let {
            // This is the instance the list page set the current firmware on; the title reads
            // "model:module" with nulls shown as empty, and is left unset when nothing was chosen.
            ViewModelProviders.of(it).get(FirmwareViewModel::class.java).currentFirmwareInfo?.let { info ->
                findViewById<TextView>(R.id.titleTv).text =
                    "${info.hardwareModel ?: ""}:${info.module ?: ""}"
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child manager restores both lists itself, so they are only added
        // the first time.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.releasedContainer, ReleasedListFragment())
                .replace(R.id.downloadedContainer, AlreadyDownloadedFragment.newInstance())
                .commit()
        }
    }

    /**
     * Released versions: a tap on the icon downloads one; a deleted one can be downloaded again.
     */
    class ReleasedListFragment : DownloadedFirmwareListFragment() {

        override fun FirmwareViewModel.showList() {
            // The installer flag chooses whether stored files are looked up under "INSTALLER" or
            // the user id.
            showReleasedList(list, activity is InstallerFirmwareActivity)
            // This redraws every row on each change, which covers the state 2 set before a
            // download and the result posted after it.
            downloadList.observe(viewLifecycleOwner) {
                toBeDownloadedListAdapter.notifyDataSetChanged()
            }
        }

        override fun startDownload(firmware: Firmware, position: Int) {
            viewModel?.download(firmware)
        }

        override fun deleteFirmware(id: String) {
            // An unknown id gives -1 and changes nothing; otherwise the row goes back to state 0,
            // progress 0, so it can be downloaded again.
            toBeDownloadedListAdapter.data.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let {
                toBeDownloadedListAdapter.data[it].apply {
                    state = 0
                    process = 0
                }
                toBeDownloadedListAdapter.notifyItemChanged(it)
            }
        }
    }

    companion object {
        fun newInstance() = DownloadFirmwareFragment()
    }
}
