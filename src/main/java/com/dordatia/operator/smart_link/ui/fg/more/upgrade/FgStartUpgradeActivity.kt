/*
 * Runs a firmware upgrade for one firmware id and shows its progress as rows in a list. The start
 * extras carry the upgrade type, firmware id, current version, modbus id list and an optional
 * close-disconnect flag. onCreate checks the id and the type, builds the view model with the id,
 * and loads the basic info before starting the upgrade. Results come back through LiveData:
 * file-send status owns the first row, and per-device progress rows are matched by id. Finishing
 * all devices leads to a restart wait and a success tip, while errors or a confirmed exit close
 * the screen through myFinish.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.RebootStartedListener
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.withContext

class FgStartUpgradeActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    companion object {
        /** 设备版本升级，需要升级的版本id */
        const val INV_DSP = "InvDSP"

        /**FG4E LCD 升级固件*/
        const val INV_LCD = "InvLCD"

        /***FG4E CPS 升级固件*/
        const val CPS_FG4E_US = "CPS-FG4E-US"

        /**
         * Intent extra keys, private to this class, so only start and getIntent write them.
         */
        private const val UPGRADE_TYPE = "UPGRADE_TYPE"
        private const val FIRMWARE_ID = "FIRMWARE_ID"
        private const val CURRENT_VER = "CURRENT_VER"
        private const val MODBUS_ID_LIST = "MODBUS_ID_LIST"

        private const val CLOSE_DISCONNECT = "CLOSE_DISCONNECT"

        /**
         * Upper bound of 60 000 ms on the gateway restart wait; inverter upgrades instead wait a
         * fixed 10 000 ms.
         */
        private const val RESTART_TIMEOUT = 60 * 1000L
        private const val INV_RESTART_DELAY = 10 * 1000L

        /**
         * 开始固件升级详情
         * @param upgradeType *[com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgStartUpgradeActivity.INV_DSP]
         * @param currentVer 当前版本（选传）
         */
        fun start(
            activity: Activity,
            upgradeType: String,
            firmwareId: String,
            currentVer: String?,
            modbusIdList: Array<String>?,
            closeDisconnect: Boolean = false,
        ) {
            // Unlike getIntent, this also writes CLOSE_DISCONNECT; an intent from getIntent reads
            // it back as the default false.
            activity.startActivity(
                Intent(activity, FgStartUpgradeActivity::class.java).apply {
                    putExtra(UPGRADE_TYPE, upgradeType)
                    putExtra(FIRMWARE_ID, firmwareId)
                    putExtra(CURRENT_VER, currentVer)
                    // May be null; it is read back with getStringArrayExtra and passed as is to
                    // startUpgrade.
                    putExtra(MODBUS_ID_LIST, modbusIdList)
                    putExtra(CLOSE_DISCONNECT, closeDisconnect)
                }
            )
        }

        fun getIntent(
            activity: Activity,
            upgradeType: String,
            firmwareId: String,
            currentVer: String?,
            modbusIdList: Array<String>?
        ): Intent {
            return Intent(activity, FgStartUpgradeActivity::class.java).apply {
                putExtra(UPGRADE_TYPE, upgradeType)
                putExtra(FIRMWARE_ID, firmwareId)
                putExtra(CURRENT_VER, currentVer)
                putExtra(MODBUS_ID_LIST, modbusIdList)
            }
        }
    }

    private lateinit var viewModel: FgStartUpgradeViewModel

    private var adapter = ProgressListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start_upgrade)

        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))

        // This loading tip stays until showFileUpdateStatus adds the first row or another tip
        // replaces it.
        showLoading(getString(R.string.cm_parsing_data))

        // 进度RecycleView的适配器
        findViewById<RecyclerView>(R.id.progressList).adapter = adapter


        val upgradeType: String?
        val firmwareId: String?
        val modbusIdList: Array<String>?

        findViewById<TextView>(R.id.upgradeTypeTv).text = intent.getStringExtra(CURRENT_VER).orEmpty()

        firmwareId = intent.getStringExtra(FIRMWARE_ID)
        modbusIdList = intent.getStringArrayExtra(MODBUS_ID_LIST)
        upgradeType = intent.getStringExtra(UPGRADE_TYPE)

        // 升级的固件ID为空表示不需要升级
        if (firmwareId == null) {
            showTipsWillUserClose(getString(R.string.invupgrade_no_firmware_aletr)) {
                myFinish()
            }
            return
        }

        // The view model exists before the type check, but with a null type no observers are
        // registered and startUpgrade is never called.
        viewModel = ViewModelProvider(this, FgUpgradeViewModelFactory(firmwareId))
            .get(FgStartUpgradeViewModel::class.java)

        if (upgradeType == null) {
            showTipsWillUserClose(getString(R.string.common_firmware_upgrade_fail)) {
                myFinish()
            }
            return
        }


        // The info observer and startUpgrade run once the lifecycle is at least CREATED.
        lifecycleScope.launchWhenCreated {
            // 加载升级详情
            // 获取升级的基础信息
            viewModel.getBasicInfo().observe(this@FgStartUpgradeActivity) { basicInfo ->
                basicInfo?.let {
                    title = it.hardwareModel
                    findViewById<TextView>(R.id.modelTv)?.text = "${it.hardwareModel} : ${it.module}"
                    findViewById<TextView>(R.id.toVersionTv)?.text = it.firmwareVersion
                    findViewById<TextView>(R.id.fileNameTv)?.text = it.fileName
                    // Parses an ISO time with milliseconds and a numeric zone; a thrown error or a
                    // null result leaves the text empty.
                    findViewById<TextView>(R.id.timeTv)?.text = runCatching {
                        CommApi.myStrToDate(it.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    }.getOrNull() ?: ""
                }
            }

            // 开始升级
            viewModel.startUpgrade(upgradeType, modbusIdList)

        }

        // 发送升级包
        viewModel.fileUpdateProgressLiveData.observe(this) { progress ->
            progress?.let {
                // For a progress of 37.5 this yields the send label, a space and "37.50%";
                // String.format uses the default locale, so the decimal mark can be a comma.
                val text = getString(R.string.upgrade_send_firmware) + " " + String.format(
                    "%.2f",
                    it
                ) + "%"

                showFileUpdateStatus(UpgradeProgress(text, progress))
            }
        }

        // 升级包以及存在
        viewModel.fileAlreadyExistsLiveData.observe(this) { progress ->
            progress?.let(::showFileUpdateStatus)
        }

        // 升级进度
        viewModel.upgradeProgressLiveData.observe(this) { progress ->
            progress?.let {
                // Rows are matched by id. A known id replaces its adapter data and updates its
                // bound view directly. A new id appends a row.
                val index = adapter.data.indexOfFirst { item -> item.id == it.id }
                if (index != -1) {
                    adapter.data[index] = it
                    (adapter.getViewByPosition(index, R.id.progress_view) as? HorProgressView)?.apply {
                        this.progress = it.progress
                        showInfo = it.content
                    }
                } else {
                    // 把数据添加进去
                    adapter.addData(it)

                }
            }
        }

        // 全部设备升级完成
        viewModel.allDeviceUpgradeFinishedLiveData.observe(this) { message ->
            lifecycleScope.launchWhenCreated {
                // The loading tip covers the restart wait and is removed by cancelTips before the
                // result tip appears.
                showLoading(getString(R.string.sl_waiting_restart))

                // waitForRestart runs off the main thread and switches back to Main only for its
                // empty ordering block.
                withContext(Dispatchers.IO) {
                    waitForRestart()
                }

                cancelTips()

                // Each "succeed" in the message becomes the localized success text, so "2 succeed"
                // shows as 2 followed by that text; a null message shows the success text alone.
                showTipsWillUserClose(
                    message?.replace("succeed", getString(R.string.common_firmware_upgrade_success))
                        ?: getString(R.string.common_firmware_upgrade_success), iconRes = R.drawable.ic_success_1
                ) {
                    myFinish()
                }
            }
        }

        viewModel.errorStringRes.observe(this) { errorStringRes ->
            errorStringRes?.let {
                // 字符串资源可能获取失败，所以这里需要捕获
                val message = runCatching { getString(it) }.getOrElse { getString(R.string.common_firmware_upgrade_fail) }
                showTipsWillUserClose(message) {
                    myFinish()
                }
            }
        }

        // error: the upgrade's own failures; error_2: what postError posts (the firmware's record).
        listOf(viewModel.error, viewModel.error_2).forEach { liveData ->
            liveData.observe(this) {
                // A null or blank message falls back to the generic failure text.
                val message = if (it.isNullOrBlank()) getString(R.string.common_firmware_upgrade_fail) else it
                showTipsWillUserClose(message) {
                    myFinish()
                }
            }
        }
    }

    /**
     * Holds the latest exit dialog, so a repeated exit dismisses the open one before showing a new
     * one.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up shows the confirm dialog, and the result of super is still returned.
        if (item.itemId == android.R.id.home) {
            exit()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so Back never closes the screen directly; only the dialog's confirm
     * button does.
     */
    override fun onBackPressed() {
        exit()
    }

    fun exit() {
        cupertinoDialog?.dismiss()
        cupertinoDialog = CupertinoDialog(this).also {
            it.setIconResource(R.drawable.ic_login_error_hint)
            it.setMessage(getString(R.string.upgrade_tip))
            it.setLeftButton(getString(R.string.common_ok)) {
                // A caller that started this screen for a result gets code 20210 when the user
                // confirms leaving.
                setResult(20210)
                myFinish()
            }
            // The cancel button gets no action here, so the upgrade keeps running.
            it.setRightButton(getString(R.string.common_cancel))
            it.show()
        }
    }

    /**
     * The upgraded devices restart once all are done. After a gateway upgrade this waits for the
     * gateway's "Started" line or for the link to drop; after an inverter upgrade it gives the
     * inverters a fixed time to come back. Either way it returns within RESTART_TIMEOUT.
     */
    private suspend fun waitForRestart() {
        // Every type other than CPS_FG4E_US, null included, takes the fixed delay path.
        if (intent.getStringExtra(UPGRADE_TYPE) != CPS_FG4E_US) {
            delay(INV_RESTART_DELAY)
            return
        }
        // The upgrade's own line listener is removed on the main thread once all devices are done:
        // let that run first, so that it does not remove the restart listener set below.
        withContext(Dispatchers.Main) { }
        var onDisconnected: ((Boolean) -> Unit)? = null
        try {
            // After 60 s this returns null and cancels the suspended wait; the result is not used,
            // since only the return matters.
            withTimeoutOrNull(RESTART_TIMEOUT) {
                suspendCancellableCoroutine<Boolean> { continuation ->
                    FgInfo.flexGwRepository.setDataListener(RebootStartedListener(continuation))
                    val listener: (Boolean) -> Unit = { disconnected ->
                        if (disconnected && continuation.isActive) continuation.resume(true)
                    }
                    // Kept outside the block so finally can unregister the same lambda instance.
                    onDisconnected = listener
                    HardwareDataSource.registerDisconnectedListener(listener)
                }
            }
        } finally {
            // Runs on resume, timeout or cancellation, so neither listener outlives the wait.
            FgInfo.flexGwRepository.setDataListener(null)
            onDisconnected?.let { HardwareDataSource.unregisterDisconnectedListener(it) }
        }
    }

    private fun myFinish() {
        // The flag is true only when start was called with closeDisconnect = true; with no
        // repository only finish runs.
        if (intent.getBooleanExtra(CLOSE_DISCONNECT, false)) {
            LinkRepository.repository?.disconnect()
            finish()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any tip still open, such as the loading tip during the restart wait.
        cancelTips()
    }

    /**
     * Starts with no data; rows are added by the progress observers.
     */
    class ProgressListAdapter : BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(
        R.layout.item_progress, null
    ) {
        override fun convert(holder: BaseViewHolder, item: UpgradeProgress) {
            // If the layout has no progress view, the row binds nothing.
            holder.getViewOrNull<HorProgressView>(R.id.progress_view)?.run {
                this.progress = item.progress
                this.showInfo = item.content
            }
        }
    }

    private fun showFileUpdateStatus(upgradeProgress: UpgradeProgress) {
        // The first status adds row 0 and ends the loading tip; later ones, including the
        // already-exists status, overwrite row 0 in place.
        if (adapter.data.isEmpty()) {
            adapter.addData(upgradeProgress)
            // 关闭加载提示
            cancelTips()
        } else {
            adapter.data[0] = upgradeProgress
            (adapter.getViewByPosition(0, R.id.progress_view) as? HorProgressView)?.apply {
                this.progress = upgradeProgress.progress
                this.showInfo = upgradeProgress.content
            }
        }
    }
}
