/*
 * Runs a firmware upgrade for the Modbus ids passed in the intent and shows its progress. onCreate
 * reads the firmware id, id list and current version, gets a StartUpgradeViewModel through
 * DgStartUpgradeViewModelFactory and calls start(). It then observes the ViewModel's LiveData to
 * fill the file info, a progress list and dialogs. Row 0 of the list carries file-transfer status,
 * and device rows are matched by UpgradeProgress.id. The cupertinoDialog field holds the dialog on
 * screen, and each new dialog dismisses the old one first.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.connect_dev.ReconnectDevActivity
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_start_upgrade.*

class StartUpgradeActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    
    // convert copies progress and text into the row's HorProgressView.
    class ProgressListAdapter :
        BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(R.layout.item_progress) {
        override fun convert(holder: BaseViewHolder, item: UpgradeProgress) {
            // getViewOrNull gives null when the row layout lacks this id, so the safe calls below
            // then do nothing.
            val view = holder.getViewOrNull<HorProgressView>(R.id.progress_view)
            view?.progress = item.progress
            view?.showInfo = item.content
        }

    }

    // Shared by showFileUpdateStatus, which uses row 0, and the device-progress observer, which
    // adds one row per device id.
    private val adapter = ProgressListAdapter()
    // Stays null when the id list extra is missing, and then no observers are registered.
    private var viewModel: StartUpgradeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_upgrade)
        setSupportActionBar(titleBar)
        
        // The loading tip is closed by cancelTips() once a file-transfer status arrives.
        showLoading()
        
        progressList.adapter = adapter
        // Backup info may later replace this text with its cVer.
        upgradeTypeTv.text = intent.getStringExtra("CURRENT_VER") ?: ""

        val modbusIdList = intent.getIntArrayExtra("MODEBUS_ID_LIST")
        // The upgrade cannot be built without the id list. Closing the tip leaves through
        // myFinish, and the return skips all ViewModel setup.
        if (modbusIdList == null) {
            // 升级失败 参数有误
            showTipsWillUserClose(getString(R.string.upgrade_failed)) { myFinish() }
            return
        }

        // The firmware id may be null if the extra is absent. ViewModelProviders hands back the
        // existing instance for this activity if there is one.
        viewModel = ViewModelProviders.of(
            this, DgStartUpgradeViewModelFactory(
                intent.getStringExtra("FIRMWARE_ID"),
                modbusIdList
            )
        ).get(
            StartUpgradeViewModel::class.java
        )
        viewModel?.let {
            // Set ahead of start() so the value is in place when start runs.
            it.currentVer = intent.getStringExtra("CURRENT_VER") ?: ""
            it.start()
            // 载入文件信息
            it.showBasicInfo().observe(this) { info ->
                info ?: return@observe
                title = info.hardwareModel
                findViewById<TextView>(R.id.modelTv)?.text = "${info.hardwareModel} : ${info.module}"
                findViewById<TextView>(R.id.toVersionTv)?.text =
                    info.firmwareVersion     // 目标版本
                findViewById<TextView>(R.id.fileNameTv)?.text = info.fileName
                // runCatching turns a parse failure into null and then into an empty string, so a
                // malformed timestamp blanks the field instead of crashing.
                findViewById<TextView>(R.id.timeTv)?.text = info.uploadAt.let { t ->
                    runCatching {
                        CommApi.myStrToDate(
                            t, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
                        )
                    }.getOrNull()
                } ?: ""
            }

            // 载入文件信息(备份
            it.showBackupInfoLiveData.observe(this) { info ->
                info ?: return@observe
                title = info.hardwareModel
                findViewById<TextView>(R.id.modelTv)?.text = "${info.hardwareModel} : ${info.module}"
                findViewById<TextView>(R.id.toVersionTv)?.text = info.toVer     // 目标版本
                findViewById<TextView>(R.id.fileNameTv)?.text = info.fileName
                findViewById<TextView>(R.id.timeTv)?.text =
                    info.uploadAt.let { t -> runCatching { CommApi.myStrToDate(t, "yyyy-MM-dd'T'HH:mm:ss.SSSZ") }.getOrNull() }
                        ?: ""
                // Unlike the basic info, the backup info also overwrites the current-version
                // field.
                findViewById<TextView>(R.id.upgradeTypeTv)?.text = info.cVer
            }


            // 显示文件更新进度
            it.fileUpdateProgressLiveData.observe(this) { pro ->
                cancelTips()
                // pro is a percentage. For example, 37.5 gives the label followed by "37.50%", and
                // String.format uses the default locale's decimal separator.
                if (pro != null) {
                    showFileUpdateStatus(
                        UpgradeProgress(
                            "${getString(R.string.upgrade_send_firmware)} " + String.format(
                                "%.2f",
                                pro
                            )
                                    + "%",
                            pro
                        )
                    )
                }
            }
            // 文件已存在
            it.fileAlreadyExistsLiveData.observe(this) { pro ->
                cancelTips()
                if (pro != null) {
                    // This status is shown as given, in row 0.
                    showFileUpdateStatus(pro)
                }
            }


            // 升级进度
            it.upgradeProgressLiveData.observe(this) { pro ->
                if (pro != null) {
                    // 显示升级进度
                    val hasDev =
                        adapter.data.indexOfFirst { dev -> dev.id == pro.id }
                    // A known device has its bound row view updated in place. The is check also
                    // skips a null view.
                    if (hasDev != -1) {
                        // 已有本设备的升级状态,更新
                        val view =
                            adapter.getViewByPosition(hasDev, R.id.progress_view)
                        if (view is HorProgressView) {
                            view.progress = pro.progress
                            view.showInfo = pro.content
                        }
                    } else {
                        // The first report for a device id appends a new row.
                        adapter.addData(pro)
                    }
                }
            }
            // 全部升级完成
            it.allDeviceUpgradeFinishedLiveData.observe(this) { idOrStr ->
                val msg = idOrStr.run {
                    // A String is shown as is. An Int is read as a string resource id, and if
                    // getString throws, the default success text is used. Any other value, null
                    // included, also gets the default text.
                    when (this) {
                        is String -> {
                            this
                        }
                        is Int -> {
                            runCatching { getString(this) }.getOrDefault(getString(R.string.common_firmware_upgrade_success))
                        }
                        else -> {
                            getString(R.string.common_firmware_upgrade_success)
                        }
                    }
                }

                // Dismissing first keeps only one dialog on screen.
                cupertinoDialog?.dismiss()
                cupertinoDialog = CupertinoDialog(this@StartUpgradeActivity).apply {
                    setIconResource(R.drawable.ic_success_1)
                    setMessage(msg)

                    setLeftButton(getString(R.string.common_ok)) { dialog ->
                        dialog.dismiss()
                        myFinish()
                    }

                    // Cancelling the dialog finishes the activity too, so the user cannot stay on
                    // a finished upgrade.
                    setOnCancelListener {
                        myFinish()
                    }
                    show()
                }
            }
            // 检测到网关掉线,请求用户重连
            it.gwDisconnectedLiveData.observe(this@StartUpgradeActivity) {
                // This request code must match the branch in onActivityResult.
                startActivityForResult(
                    Intent(
                        this@StartUpgradeActivity,
                        ReconnectDevActivity::class.java
                    ), 21618
                )
            }

            // A null id falls back to the generic failure text.
            it.errorStringRes.observe(this) { id ->
                showTipsWillUserClose(getString(id ?: R.string.upgrade_failed)) {
                    myFinish()
                }
            }

            it.error.observe(this) { err ->
                showTipsWillUserClose(if (err.isNullOrBlank()) getString(R.string.upgrade_failed) else err) {
                    myFinish()
                }
            }
        }

    }

    /**
     * 显示文件更新进度
     * eg.升级请求中...
     * eg.升级文件中，进度 0-100%
     */
    private fun showFileUpdateStatus(pro: UpgradeProgress) {
        // File status always targets row 0. It adds a row only while the list is empty and
        // otherwise rewrites that row's view.
        val index = 0
        if (adapter.data.isEmpty()) {
            adapter.addData(pro)
        } else {
            val view =
                adapter.getViewByPosition(index, R.id.progress_view)
            if (view is HorProgressView) {
                view.progress = pro.progress
                view.showInfo = pro.content
            }
        }
    }

    // Kept so the dialog can be replaced or dismissed later, including in onDestroy.
    private var cupertinoDialog: CupertinoDialog? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // exit() only opens a confirm dialog. The superclass result is still returned.
            exit()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super is not called, so Back only opens the exit confirmation.
        exit()
    }

    /**
     * 退出
     */
    fun exit() {
        cupertinoDialog?.dismiss()
        cupertinoDialog = CupertinoDialog(this).apply {
            setIconResource(R.drawable.ic_login_error_hint)
            setMessage(getString(R.string.upgrade_tip))
            setLeftButton(getString(R.string.common_ok)) {
                // The result code is set before finishing so the caller receives it.
                setResult(20210)
                myFinish()
            }
            setRightButton(getString(R.string.common_cancel))
            show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any tip or dialog still open when the activity is destroyed.
        cancelTips()
        cupertinoDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the reconnect request is handled, and other request codes are ignored.
        when (requestCode) {
            21618 -> {
                // 设备已重新连接则提示升级成功
                val connector = HardwareDataSource.connector
                // The check fails when the connector is null or not connected, and then no dialog
                // appears and the screen stays open.
                if (connector?.connectStatus == true) {
                    cupertinoDialog?.dismiss()
                    cupertinoDialog = CupertinoDialog(this@StartUpgradeActivity).apply {
                        setIconResource(R.drawable.ic_success_1)
                        setMessage(getString(R.string.common_firmware_upgrade_success))

                        setLeftButton(getString(R.string.common_ok)) {
                            myFinish()
                        }

                        setOnCancelListener {
                            myFinish()
                        }
                        show()
                    }
                }
            }
        }
    }

    fun myFinish() {
        // The flag defaults to false. When it is true, the link is disconnected through the
        // repository, skipped if the repository is null, before finishing.
        if (intent.getBooleanExtra("CLOSE_DISCONNECT", false)) {
            LinkRepository.repository?.disconnect()
            finish()
        } else {
            finish()
        }
    }
}
