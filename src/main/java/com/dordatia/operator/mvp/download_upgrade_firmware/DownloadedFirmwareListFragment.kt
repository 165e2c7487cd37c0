/*
 * Shows firmware packages in a RecyclerView, where each row's integer state decides its icon and
 * which row views are visible. Subclasses fill the list through the abstract showList extension,
 * which runs once onViewCreated has the activity-scoped FirmwareViewModel. They also supply
 * startDownload and deleteFirmware. Row clicks lead to a download or retry dialog, a release-notes
 * dialog, a removal request on the view model, or upgrade. Ids that arrive on
 * listItemRemovedLiveData are passed to deleteFirmware.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dinuscxj.progressbar.CircleProgressBar
import com.dordatia.MyApplication
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.common.Constant
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.dialog.FirmwareReleasedAppHintDialog
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.firmware_online_upgrade.OnlineUpgradeFirmwareListFragment
import com.dordatia.operator.mvp.installer_upgrade_firmware.InstallerFirmwareActivity
import com.dordatia.operator.smart_link.ui.scan_ble.CheckBeforeConnectActivity
import com.dordatia.operator.smart_link.ui.scan_ble.ScanBleDevActivity
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import pub.devrel.easypermissions.EasyPermissions

/**
 * Abstract base; the Tips behaviour is delegated to a TipsDelegate created for each fragment
 * instance.
 */
abstract class DownloadedFirmwareListFragment : Fragment(), Tips by TipsDelegate() {

    private var recyclerView: RecyclerView? = null

    /**
     * Set in onViewCreated, so it stays null before then or when no activity is attached; every
     * use goes through a safe call, so view-model-based clicks do nothing in that case.
     */
    protected var viewModel : FirmwareViewModel? = null
    protected var toBeDownloadedListAdapter = ToBeDownloadedListAdapter()

    /**
     * setNewInstance gives the adapter this same list instance, so when subclasses change it they
     * change the rows shown, though the adapter must still be notified to redraw.
     */
    protected var list = ArrayList<Firmware>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_list, container, false).apply {
            recyclerView = findViewById<RecyclerView?>(R.id.recyclerView)?.apply {
                adapter = toBeDownloadedListAdapter
            }
            recyclerView?.addItemDecoration(DividerLine())

            toBeDownloadedListAdapter.setNewInstance(list)
            toBeDownloadedListAdapter.addChildClickViewIds(R.id.download_icon_tv, R.id.hintTV, R.id.delete_tv, R.id.upgrade_tv)

            // position is the adapter position of the clicked row, and the Firmware is read from
            // the adapter's data, which is the shared list.
            toBeDownloadedListAdapter.setOnItemChildClickListener { adapter, view, position ->

                val firmware = toBeDownloadedListAdapter.data[position]

                when (view.id) {
                    R.id.download_icon_tv -> {
                        // Only states -1 and 0 react here; other states ignore the icon click. For
                        // example, a state -1 row with a null failMsg shows the unknown_error
                        // text, and Retry calls startDownload for that same row and position.
                        when (firmware.state) {
                            -1 -> {
                                val context = this@DownloadedFirmwareListFragment.context ?: return@setOnItemChildClickListener
                                AlertDialog
                                    .Builder(context)
                                    .setMessage(getString(firmware.failMsg ?: R.string.unknown_error))
                                    .setNegativeButton(R.string.common_cancel, null)
                                    .setPositiveButton(R.string.error_retry) { dialog, which ->
                                        startDownload(firmware, position)
                                    }
                                    .show()
                            }
                            0 -> {
                                startDownload(firmware, position)
                            }
                        }
                    }
                    R.id.hintTV -> {
                        // Release notes come from the view model's current firmware info, using
                        // the entry whose crc32 equals this row's id; if nothing matches, or there
                        // is no view model yet, the click is ignored.
                        val firmwareInfo =
                            viewModel?.currentFirmwareInfo?.sameTypeFirmware?.firstOrNull {
                                it?.crc32 == firmware.id
                            } ?: return@setOnItemChildClickListener

                        val context = this@DownloadedFirmwareListFragment.context ?: return@setOnItemChildClickListener

                        FirmwareReleasedAppHintDialog(
                            FirmwareReleasedAppHintDialog.FirmwareReleasedAppHintDialogBuilder(
                                context,
                                firmwareInfo.run {
                                    // Chooses the Chinese description when the app language is
                                    // Chinese, otherwise descriptionEn.
                                    if (CommonUtil.languageIsChinese()) description else descriptionEn
                                },
                                firmwareInfo.hardwareModel,
                                firmwareInfo.firmwareVersion
                            )
                        )
                    }
                    R.id.delete_tv -> {
                        // The user key is "INSTALLER" inside InstallerFirmwareActivity; otherwise
                        // it is the USER_ID stored in the "share_data" preferences, which falls
                        // back to "INSTALLER" when unset.
                        viewModel?.notifyAllListItemRemoved(
                            firmware.id,
                            if (activity is InstallerFirmwareActivity){
                                "INSTALLER"
                            }else {
                                MyApplication.getInstance().applicationContext
                                    .getSharedPreferences("share_data", Context.MODE_PRIVATE)
                                    .getString(Constant.USER_ID, "INSTALLER")
                            }
                        )
                    }

                    R.id.upgrade_tv -> {
                        // The online list takes its FirmwareInfo from the view model; every other
                        // subclass reads it from the local repository by id, with the same user
                        // key as delete. A null result makes upgrade return without doing
                        // anything.
                        if (this@DownloadedFirmwareListFragment is OnlineUpgradeFirmwareListFragment) {
                            upgrade(position, viewModel?.currentFirmwareInfo?.sameTypeFirmware?.firstOrNull {
                                it?.crc32 == firmware.id
                            })
                        } else {
                            upgrade(position, FirmwareRepository.takeFirmwareInfo(firmware.id,if (activity is InstallerFirmwareActivity){
                                "INSTALLER"
                            }else {
                                MyApplication.getInstance().applicationContext
                                    .getSharedPreferences("share_data", Context.MODE_PRIVATE)
                                    .getString(Constant.USER_ID, "INSTALLER")
                            } ))
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a FirmwareInfo with a non-null _id and an attached activity, and otherwise returns
     * silently. It opens the BLE scan screen directly only when location is on, fine location is
     * granted and the Bluetooth adapter is enabled. In every other case it hands the id to
     * CheckBeforeConnectActivity.
     */
    open fun upgrade(position: Int, firmwareInfo: FirmwareInfo?) {
        val id = firmwareInfo?._id ?: return
        val context = activity ?: return

        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE)
        // The scan screen receives the firmware _id under the "FIRMWARE_ID" extra.
        fun start() {
            Intent(context, ScanBleDevActivity::class.java).apply {
                putExtra("FIRMWARE_ID",id)
                context.startActivity(this)
            }
        }
        if (isLocationEnabled() && EasyPermissions.hasPermissions(context, *permissions)) {

            // A missing adapter counts as disabled, because null is not equal to true.
            if (bluetoothManager is BluetoothManager && bluetoothManager.adapter?.isEnabled == true) {
                start()
                return
            }
        }
        // Reached whenever any precondition fails, including when Bluetooth is off but location is
        // ready.
        CheckBeforeConnectActivity.start(context, id)
    }

    /**
     * Subclass hook that loads and displays the rows; it runs with the view model as receiver.
     */
    abstract fun FirmwareViewModel.showList()

    /**
     * Called with each id that arrives on listItemRemovedLiveData.
     */
    abstract fun deleteFirmware(id: String)

    abstract fun startDownload(firmware: Firmware, position: Int)

    /**
     * Binds version and time for every row, then sets visibility by state. If a row's state is not
     * one of -1 to 4, only the text is set.
     */
    class ToBeDownloadedListAdapter() : BaseQuickAdapter<Firmware, BaseViewHolder>(
        R.layout.item_firmware_release_download) {
        override fun convert(holder: BaseViewHolder, item: Firmware) {

            holder.setText(R.id.versionTV, item.version)
            holder.setText(R.id.timeTV, item.time)
            // For states -1 and 0 the icon is shown and the swipe menu is hidden. States 1, 3 and
            // 4 show the swipe menu, but only state 1 shows delete_tv, so, for example, a state 3
            // row can be swiped but not deleted.
            when (item.state) {
                -1 -> {
                    holder.setImageResource(R.id.download_icon_tv, R.drawable.ic_fail)
                    holder.setGone(R.id.download_icon_tv,false)
                    holder.setGone(R.id.upgrade_progress,true)
                    holder.setGone(R.id.swipe_menu_layout,true)
                }
                0 -> {
                    holder.setImageResource(R.id.download_icon_tv, R.drawable.ic_firmware_released_app_down_false)
                    holder.setGone(R.id.download_icon_tv,false)
                    holder.setGone(R.id.upgrade_progress,true)
                    holder.setGone(R.id.swipe_menu_layout,true)
                }
                1 -> {
                    holder.setImageResource(R.id.download_icon_tv, R.drawable.ic_firmware_released_app_down_ture)
                    holder.setGone(R.id.download_icon_tv,false)
                    holder.setGone(R.id.upgrade_progress,true)
                    holder.setGone(R.id.swipe_menu_layout,false)
                    holder.setGone(R.id.delete_tv,false)
                }
                2 -> {
                    holder.setGone(R.id.download_icon_tv,true)
                    // In state 2 the progress bar replaces the icon; it is made visible only if
                    // the layout contains it.
                    holder.getViewOrNull<CircleProgressBar>(R.id.upgrade_progress)?.visibility = View.VISIBLE
                    holder.setGone(R.id.swipe_menu_layout,true)
                }
                3 -> {
                    holder.setImageResource(R.id.download_icon_tv, R.drawable.ic_firmware_released_app_down_ture)
                    holder.setGone(R.id.download_icon_tv,false)
                    holder.setGone(R.id.upgrade_progress,true)
                    holder.setGone(R.id.swipe_menu_layout,false)
                    holder.setGone(R.id.delete_tv,true)
                }
                4 -> {
                    holder.setImageResource(R.id.download_icon_tv, R.drawable.ic_firmware_released_app_down_ture)
                    holder.setGone(R.id.download_icon_tv,false)
                    holder.setGone(R.id.upgrade_progress,true)
                    holder.setGone(R.id.swipe_menu_layout,false)
                    holder.setGone(R.id.delete_tv,true)
                }
            }
        }
    }
    private fun isLocationEnabled(): Boolean {
        // Returns false when the fragment has no activity.
        return activity?.run {
            //判断是否开启GPS定位
            val service = getSystemService(Context.LOCATION_SERVICE)
            if (service is LocationManager) {
                // From API 28 LocationManager reports this directly; older releases read the
                // secure LOCATION_MODE setting, where anything other than LOCATION_MODE_OFF counts
                // as enabled.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    service.isLocationEnabled
                } else try {
                    Settings.Secure.getInt(
                            contentResolver,
                            Settings.Secure.LOCATION_MODE
                    ) != Settings.Secure.LOCATION_MODE_OFF
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                    // A missing setting is treated as location off.
                    false
                }
            }
            return false
        } ?: false
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so all fragments in the same activity share this instance; with
        // no activity, viewModel stays null and the list is never loaded.
        viewModel = ViewModelProviders.of(activity ?: return).get(FirmwareViewModel::class.java).apply {
            showList()
            // Bound to the view lifecycle, so no deletions are delivered after the view is
            // destroyed, and none pile up on observers from earlier views.
            listItemRemovedLiveData.observe(viewLifecycleOwner) {
                val id = it ?: return@observe
                deleteFirmware(id)
            }
        }
    }

}
