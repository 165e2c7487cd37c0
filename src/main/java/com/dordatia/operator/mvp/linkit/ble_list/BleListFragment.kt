/*
 * Lists nearby Bluetooth devices from a view model and runs location checks before every scan.
 * Subclasses supply the view model, extra view setup and item-click handling. onActivityCreated
 * attaches LiveData observers that rewrite the adapter, and onCreateView binds the refresh button
 * and RecyclerView. Every scan request goes through needLocation, which checks the location switch
 * and both location permissions, prompting or opening system settings until both pass, then calls
 * locationOK to search. Scanning stops on pause and restarts on resume.
 */
package com.dordatia.operator.mvp.linkit.ble_list

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.ui.widget.recyclerview.NoLastDividerLine
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.Disposable

import me.yokeyword.fragmentation.SupportFragment

abstract class BleListFragment : SupportFragment() {
  /**
   * Protected so subclasses read the same list the observers write; it mixes device entries with
   * the progress entry.
   */
  protected val linkitBleListAdapter = BleListFragment.LinkitBleListAdapter()
  private var permissionsSubscribe: Disposable? = null
  private var refreshBtn: MyTextView? = null
  // 列表中的加载进度条目（itemType 为 0）
  private val processItem = object : MultiItemEntity {
    override val itemType: Int
      get() = 0
  }
  private var footerView: View? = null
  /**
   * Taken from the subclass in onActivityCreated; while null, every ?.-guarded call on it does
   * nothing.
   */
  private var viewModel: BleListViewModel? = null
  private var mStatusReceive: BroadcastReceiver? = null

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    viewModel = getViewModel()
    // Observers are attached only when the subclass returns a non-null view model.
    viewModel?.let { viewModel ->
      // 初始化蓝牙状态接收器
      registerBluetoothStateListener()

      // Replaces the list with the current devices and re-appends the progress entry so the
      // spinner stays last, e.g. two devices give [device, device, progress].
      viewModel.addDevice.observe(viewLifecycleOwner, {
        linkitBleListAdapter.setList(it)
        linkitBleListAdapter.addData(processItem)
      })
      // A new scan clears earlier results down to the progress entry alone and disables refresh
      // until a stop arrives.
      viewModel.startSearch.observe(viewLifecycleOwner, Observer {
        linkitBleListAdapter.setList(arrayListOf<MultiItemEntity>(processItem))
        refreshBtn?.isEnabled = false
      })

      // Re-enables refresh and shows the delivered list, which drops the trailing progress entry
      // unless the view model includes one.
      viewModel.stopSearch.observe(viewLifecycleOwner, {
        refreshBtn?.isEnabled = true
        linkitBleListAdapter.setList(it)
      })
      // true re-runs the location-gated scan, false shows the enable-Bluetooth prompt.
      viewModel.bleStatus.observe(viewLifecycleOwner, Observer {
        if (it) {
          startSearchDevice()
        } else {
          tipsEnableBlueTooth()
        }
      })
      // The dialog's single button finishes the host activity, so these errors end the screen;
      // nothing is shown if the fragment has no context.
      viewModel.errorStringRes_2.observe(viewLifecycleOwner, Observer {
        val context = context ?: return@Observer
        AlertDialog.Builder(context)
            .setTitle(R.string.common_hint)
            .setMessage(it)
            .setPositiveButton(R.string.common_cancel) { _, _ ->
              activity?.finish()
            }
            .show()
      })
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val rootView = inflater.inflate(R.layout.fragment_blelist, container, false)
    rootView?.let {
      refreshBtn = it.findViewById(R.id.refresh)
      // Refresh goes through the same location checks as an automatic scan instead of calling
      // searchDevice directly.
      refreshBtn?.setOnClickListener {
        startSearchDevice()
      }
      // Subclass setup runs before the RecyclerView is configured.
      initView(rootView)
      val recyclerView = it.findViewById<RecyclerView?>(R.id.blelist_recylerview)
      recyclerView?.adapter = linkitBleListAdapter
      // Without a context the empty view, layout manager and divider are all skipped.
      val context = rootView.context ?: return@let
      val emptyView = View.inflate(context, R.layout.ble_empty_list, null)
      linkitBleListAdapter.setEmptyView(emptyView)
      recyclerView?.layoutManager = LinearLayoutManager(context)
      recyclerView?.addItemDecoration(NoLastDividerLine())
      // The clicked entry, device or progress item alike, is passed to the subclass unfiltered.
      linkitBleListAdapter.setOnItemClickListener { _, _, position ->
        onItemClickListener(
            linkitBleListAdapter.data[position]
        )
      }
    }

    return rootView
  }

  override fun onResume() {
    super.onResume()
    // Each return to the foreground restarts scanning from a stopped state.
    stopSearch()
    startSearchDevice()
  }

  /**
   * 定位权限和位置获取服务都正常了
   */
  protected open fun locationOK() {
    searchDevice()
  }

  /**
   * Checks the system location switch first, then both coarse and fine permissions. A disabled
   * switch shows a settings prompt; a missing permission starts a runtime request whose grant
   * calls back into this method.
   */
  private fun needLocation() {
    activity?.let {
      if (!isLocationEnabled(it)) {
        showEnableLocationTips()
      } else {
        val rxPermission = RxPermissions(it)
        val hasCoarseLocationPermission = rxPermission.isGranted(
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val hasFineLocationPermission = rxPermission.isGranted(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (
            !hasCoarseLocationPermission ||
            !hasFineLocationPermission
        ) {
          needLocationPermission()
        } else {
          locationOK()
        }
      }
    }
  }

  /**
   * From API 28 asks LocationManager directly; below that reads LOCATION_MODE, treating any mode
   * but off as enabled and a missing setting as disabled. No LocationManager also gives false.
   */
  private fun isLocationEnabled(context: Context): Boolean { // This is a new method provided in API 28
    val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    locationManager?.let {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return it.isLocationEnabled
      } else { // This was deprecated in API 28
        val mode: Int = try {
          Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
          e.printStackTrace()
          return false
        }
        return (mode != Settings.Secure.LOCATION_MODE_OFF)
      }
    }
    return false
  }

  /**
   * Opens location settings with OPEN_LOCATION_REQUEST_CODE so onActivityResult re-runs
   * needLocation on return; cancelling leaves the scan unstarted.
   */
  private fun showEnableLocationTips() {
    activity?.also {
      val showEnableLocationDialog = LinkitDialog(it)
      showEnableLocationDialog.setTitleIcon(getString(R.string.fa_bluetooth))
      showEnableLocationDialog.setContent(getString(R.string.enable_loaction))
      showEnableLocationDialog.setOkText(getString(R.string.goto_enable_location))
      showEnableLocationDialog.setOnOkClickListener(
          object :
              LinkitDialog.OkOnClickListener {
            override fun onClick() { // 进入定位设置界面
              startActivityForResult(
                  Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                  OPEN_LOCATION_REQUEST_CODE
              )
            }

            override fun onCancel() {}
          }
      )
      showEnableLocationDialog.setOnCancelListener()
      showEnableLocationDialog.showMyDialog()
    }
  }

  /**
   * RxPermissions emits true only when both permissions are granted. A grant loops back into
   * needLocation, which then reaches locationOK; anything else shows the app-settings prompt. The
   * Disposable is kept for onDestroy.
   */
  private fun needLocationPermission() {
    activity?.also {
      val rxPermission = RxPermissions(it)
      permissionsSubscribe =
        rxPermission.request(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
            .subscribe { result ->
              if (result != true) {
                showGotoLocationPermissionSettingTips()
              } else {
                needLocation()
              }
            }
    }
  }

  /**
   * Opens this app's detail settings page, addressed by package name, where permissions can be
   * changed by hand.
   */
  private fun showGotoLocationPermissionSettingTips() {
    activity?.also {
      val showEnableLocationDialog = LinkitDialog(it)
      showEnableLocationDialog.setTitleIcon(getString(R.string.fa_bluetooth))
      showEnableLocationDialog.setContent(getString(R.string.need_location_permission))
      showEnableLocationDialog.setOkText(getString(R.string.goto_enable_location))
      showEnableLocationDialog.setOnOkClickListener(
          object :
              LinkitDialog.OkOnClickListener {
            override fun onClick() { // 进入应用详情设置界面
              val localIntent = Intent()
              localIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
              localIntent.data = Uri.fromParts("package", it.packageName, null)
              startActivityForResult(
                  localIntent,
                  OPEN_DETAILS_SETTINGS_REQUEST_CODE
              )
            }

            override fun onCancel() {}
          }
      )
      showEnableLocationDialog.setOnCancelListener()
      showEnableLocationDialog.showMyDialog()
    }
  }

  /**
   * resultCode is ignored; each return re-runs the step it came from, so the check repeats until
   * it passes or the user cancels a dialog.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (OPEN_LOCATION_REQUEST_CODE == requestCode) {
      // 从定位设置界面回来
      needLocation()
    } else if (
      BleListFragment.OPEN_DETAILS_SETTINGS_REQUEST_CODE == requestCode
    ) {
      // 从应用详情设置界面回来
      needLocationPermission()
    }
  }

  abstract fun onItemClickListener(multiItemEntity: MultiItemEntity)

  abstract fun initView(view: View)

  /**
   * May return null, in which case observers and view-model calls are skipped.
   */
  abstract fun getViewModel(): BleListViewModel?

  /**
   * 搜索设备
   */
  fun searchDevice() {
    // Skips the location checks; locationOK calls it once they pass.
    viewModel?.searchDevice()
  }

  /**
   * 停止搜索
   */
  fun stopSearch() {
    viewModel?.stopSearch()
    // Removes only the last progress entry: [device, device, progress] gives lastIndex 2 and
    // leaves two devices, while a list without one gives -1 and is untouched.
    val lastIndex =
      linkitBleListAdapter.data.indexOfLast { item -> item.itemType == 0 }
    if (lastIndex >= 0 && lastIndex <= linkitBleListAdapter.data.size - 1) {
      linkitBleListAdapter.removeAt(lastIndex)
    }
    refreshBtn?.isEnabled = true
  }

  /**
   * 打开蓝牙
   */
  fun openBluetooth() {
    viewModel?.openBluetooth()
  }

  /**
   * 卸载蓝牙打开监听器
   */
  private fun unregisterBluetoothStateListener() {
    viewModel?.unregisterBluetoothStateListener()
  }

  /**
   * 注册蓝牙打开监听器
   */
  private fun registerBluetoothStateListener() {
    // Enabling restarts the gated scan; disabling prompts and clears the list by passing null.
    viewModel?.registerBluetoothStateListener { isEnable: Boolean ->
      if (isEnable) {
        startSearchDevice()
      } else {
        tipsEnableBlueTooth()
        linkitBleListAdapter.setList(null)
      }
    }
  }

  /**
   * 手机蓝牙打开了以后，需要开始搜索可用蓝牙设备
   * 对于扫描方法的写法，除了需要关注手机定位权限以外，还需要适配6.0及其以上的手机手动开启定位开关才可以使用，否则无法搜索到蓝牙设备
   */
  private fun startSearchDevice() {
    needLocation()
  }

  override fun onPause() {
    // Stopping before super clears the progress entry and the view-model scan while the view is
    // still attached.
    stopSearch()
    super.onPause()
  }

  private var tipsEnableBlueToothDialog: CupertinoDialog? = null

  /**
   * 未打开蓝牙的时候，提示用户打开蓝牙
   */
  private fun tipsEnableBlueTooth() {
    // Avoids stacking a second prompt while one is visible; the reference is also used for
    // dismissal in onDestroy.
    if (tipsEnableBlueToothDialog?.isShowing() == true) {return}
    val context = activity ?: return
    val dialog = CupertinoDialog(context)
    dialog.setIconResource(R.drawable.ic_login_error_hint)
    dialog.setMessage(getString(R.string.bluttooth_bluetooth_not_open))

    dialog.setLeftButton(getString(R.string.common_cancel)) {
      mStatusReceive?.let { receiver ->
        activity?.unregisterReceiver(receiver)
        mStatusReceive = null
      }
      // 关闭当前页面
      activity?.finish()
    }
    // Only asks the view model to enable Bluetooth; the dialog itself starts no scan.
    dialog.setRightButton(getString(R.string.common_ok)) {
      // 请求开启蓝牙
      openBluetooth()
    }
    tipsEnableBlueToothDialog = dialog
    dialog.show()
  }

  /**
   * Stops scanning, detaches the Bluetooth listener, disposes a pending permission request and
   * dismisses the prompt so none outlives the fragment.
   */
  override fun onDestroy() {
    stopSearch()
    unregisterBluetoothStateListener()
    if (permissionsSubscribe != null && !permissionsSubscribe!!.isDisposed) {
      permissionsSubscribe?.dispose()
    }
    tipsEnableBlueToothDialog?.let {
      it.dismiss()
    }
    super.onDestroy()
  }

  /**
   * View type 0 renders the progress layout and 1 the option row; processItem reports type 0, so
   * stopSearch's itemType check finds it.
   */
  class LinkitBleListAdapter :
      BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(
          null
      ) {
    init {
      addItemType(
          0,
          R.layout.item_progress_volta
      )
      addItemType(
          1,
          R.layout.item_option_content_item
      )
    }

    /**
     * Only BleDevice entries are bound: name in the key text, value cleared, arrow hidden; the
     * progress entry needs no binding.
     */
    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
      if (item is BleDevice) {
        holder.setGone(R.id.tv_right_arrow, true)
        holder.setText(R.id.tv_key, item.name)
        holder.setText(R.id.tv_value, "")
      }
    }
  }

  companion object {
    /**
     * The two codes only need to differ so onActivityResult can tell which settings screen
     * returned.
     */
    const val OPEN_LOCATION_REQUEST_CODE = 2020
    const val OPEN_DETAILS_SETTINGS_REQUEST_CODE = 1000
  }
}
