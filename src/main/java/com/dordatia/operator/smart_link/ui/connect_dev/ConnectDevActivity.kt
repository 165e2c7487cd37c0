/*
 * Drives one device connection and shows each stage as a row in statusAdapter. startConnect picks
 * the path from the extras and starts it on ConnectViewModel: join the device hotspot then Wi-Fi,
 * Wi-Fi directly, BLE by MAC, or a BLE scan by name. observe turns the view model's LiveData
 * results into row changes. Once the device type or an upgrade path is known, it hands over to the
 * next screen. fail marks rows failed, disconnects and offers a retry. handedOver and the retained
 * configuration instance decide whether leaving or recreating the page drops or keeps the
 * connection.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.connector.BleConnector
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.dg.DgMainActivity
import com.dordatia.operator.smart_link.ui.fg.FgMainActivity
import com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgStartUpgradeActivity
import com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgUpgradeSelectModelActivity
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc.DcInvStartUpgradeActivity
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.StartUpgradeActivity
import com.dordatia.operator.smart_link.ui.linkit.LinkitUpgradeActivity
import com.dordatia.operator.smart_link.ui.linkit.PROACTIVE_UPGRADE
import com.dordatia.operator.smart_link.ui.linkit.PROMPT_TO_UPGRADE
import com.dordatia.operator.smart_link.ui.linkit.UPGRADE_RESULT
import com.google.android.material.button.MaterialButton

/**
 * 连接设备：扫描（按名称）或直连（按 MAC）低功耗蓝牙，或经设备热点 Wi-Fi 连接，
 * 然后登录、测试 MTU、检查固件，最后进入对应设备的控制台
 *
 * Extras: BLE_MAC、BLE_NAME（设备名）、FIRMWARE_ID（要升级的固件，选传）、WIFI_MODE（经 Wi-Fi 连接）
 */
class ConnectDevActivity : KeepScreenOnActivity() {

    private lateinit var viewModel: ConnectViewModel
    private val statusAdapter = ConnectStatusListAdapter()

    private var devName: String? = null
    private var mac: String? = null
    private var firmwareId: String? = null
    private var wifiMode = false

    // 连接成功进入下一页后，本页关闭时不再断开连接
    private var handedOver = false

    /**
     * Lazy, so the view is looked up only after setContentView.
     */
    private val retryButton: MaterialButton by lazy { findViewById<MaterialButton>(R.id.retryButton)!! }

    /**
     * 步骤列表：进行中的行显示进度，完成的行显示结果图标
     */
    class ConnectStatusListAdapter :
        BaseQuickAdapter<Status, BaseViewHolder>(R.layout.item_connect_status) {

        /** 添加一行进行中的步骤；若第一条进行中的行就是它，则只更新文字 */
        fun addStatus(id: Int, desc: String) {
            // Only the first in-progress row is compared. With CONNECT in progress,
            // addStatus(CONNECT, text) rewrites that row, while addStatus(LOGIN, text) appends a
            // new one.
            val processing = data.firstOrNull { it.status == Status.PROCESSING }
            if (processing == null || id != processing.id) {
                addData(Status(id, Status.PROCESSING, desc))
            } else {
                setStatus(id, Status.PROCESSING, desc)
            }
        }

        fun setStatus(id: Int, status: Int, desc: String) {
            // An unknown id gives index -1, getOrNull returns null and nothing changes; with
            // repeated ids only the first row is updated.
            val index = data.indexOfFirst { it.id == id }
            data.getOrNull(index)?.let {
                it.status = status
                it.description = desc
                notifyItemChanged(index)
            }
        }

        override fun convert(holder: BaseViewHolder, item: Status) {
            holder.setText(R.id.descriptionTv, item.description)
            val icon = holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)
            when (item.status) {
                Status.PROCESSING -> {
                    holder.setVisible(R.id.statusPb, true)
                    holder.setGone(R.id.okStatusIv, true)
                }
                Status.FAILURE -> {
                    holder.setGone(R.id.statusPb, true)
                    holder.setVisible(R.id.okStatusIv, true)
                    // Rows are recycled, so the tint is reset here; otherwise an icon drawn by the
                    // SUCCESS branch would keep the primary colour.
                    icon?.imageTintList = null
                    icon?.setImageResource(R.drawable.ic_fail)
                }
                Status.SUCCESS -> {
                    holder.setGone(R.id.statusPb, true)
                    holder.setVisible(R.id.okStatusIv, true)
                    icon?.imageTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary)
                    )
                    icon?.setImageResource(R.drawable.ic_success)
                }
                Status.TIPS -> {
                    holder.setGone(R.id.statusPb, true)
                    holder.setVisible(R.id.okStatusIv, true)
                    icon?.imageTintList = null
                    icon?.setImageResource(R.drawable.ic_svstatus_info)
                }
                else -> {
                    // INFO rows and any other status show text only, with both indicators hidden.
                    holder.setGone(R.id.statusPb, true)
                    holder.setGone(R.id.okStatusIv, true)
                }
            }
        }
    }

    /**
     * Returns the view model created in onCreate; calling it earlier throws because the lateinit
     * field is unset.
     */
    override fun getBaseViewModel(): BaseViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_dev)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mac = intent.getStringExtra(BLE_MAC)
        devName = intent.getStringExtra(BLE_NAME)
        firmwareId = intent.getStringExtra(FIRMWARE_ID)
        wifiMode = intent.getBooleanExtra(WIFI_MODE, false)

        // The name from the extras is shown first; a scan result can replace it later.
        findViewById<TextView>(R.id.devNameTv)!!.text = devName ?: ""
        findViewById<RecyclerView>(R.id.statusList)!!.adapter = statusAdapter
        retryButton.visibility = View.GONE

        // Observers are attached before startConnect, so every result of this attempt reaches the
        // adapter.
        viewModel = ViewModelProvider(this).get(ConnectViewModel::class.java)
        observe()
        // 配置变更重建时，保留的连接仍在进行或已建立，不再重新连接
        @Suppress("DEPRECATION")
        if (lastCustomNonConfigurationInstance == null) startConnect()
    }

    /**
     * Any non-null value marks a retained connection for the recreated page. While a hotspot join
     * is pending it returns null, so the new page starts again.
     */
    @Deprecated("Deprecated in Java")
    override fun onRetainCustomNonConfigurationInstance(): Any? = if (joiningWifi) null else true

    // 加入热点的结果只交给本页面的观察者，重建时须重新加入
    private var joiningWifi = false

    private fun startConnect() {
        retryButton.visibility = View.GONE
        // Clears rows from an earlier attempt before a retry.
        statusAdapter.setList(null)
        val name = devName
        val address = mac
        when {
            // A Wi-Fi request without a usable name skips the hotspot join and connects straight
            // away.
            wifiMode && !name.isNullOrBlank() -> {
                // 先加入设备热点，再经 Wi-Fi 连接
                statusAdapter.addStatus(STEP_CONNECT, getString(R.string.slc_joining_wifi))
                joiningWifi = true
                viewModel.connectToDesignatedWifi(name).observe(this) { joined ->
                    joiningWifi = false
                    // Null or false both count as a failed join.
                    if (joined == true) {
                        statusAdapter.addStatus(STEP_CONNECT, getString(R.string.connect_connecting))
                        viewModel.connectByWifi(firmwareId)
                    } else {
                        fail(STEP_CONNECT, getString(R.string.slc_join_wifi_failed))
                    }
                }
            }
            wifiMode -> {
                statusAdapter.addStatus(STEP_CONNECT, getString(R.string.connect_connecting))
                viewModel.connectByWifi(firmwareId)
            }
            // A known MAC is preferred over a name and needs no scan.
            address != null -> {
                statusAdapter.addStatus(STEP_CONNECT, getString(R.string.connect_connecting))
                viewModel.connectByMac(address, name, firmwareId)
            }
            else -> {
                // 只有名称（如扫码得到），先扫描出设备
                statusAdapter.addStatus(STEP_SCAN, getString(R.string.slc_searching_device))
                viewModel.connectByName(name, this, firmwareId)
            }
        }
    }

    private fun observe() = with(viewModel) {
        nameAndMacLiveData.observe(this@ConnectDevActivity) {
            it ?: return@observe
            // Storing the found MAC means a retry takes the connect-by-MAC branch instead of
            // scanning again.
            devName = it.first
            mac = it.second
            findViewById<TextView>(R.id.devNameTv)!!.text = it.first
            statusAdapter.setStatus(STEP_SCAN, Status.SUCCESS, getString(R.string.slc_discovered))
            statusAdapter.addStatus(STEP_CONNECT, getString(R.string.connect_connecting))
        }
        scannerBleByNameLiveData.observe(this@ConnectDevActivity) {
            when (it) {
                // Null and 0 mean no failure; -1 means Bluetooth is off, and any code other than
                // -1, -2 and -3 reports a failed scan start.
                null, 0 -> Unit
                -1 -> fail(STEP_SCAN, getString(R.string.sl_bluetooth_disabled))
                -2, -3 -> fail(STEP_SCAN, getString(R.string.slc_device_not_found))
                else -> fail(STEP_SCAN, getString(R.string.sl_ble_scan_open_failed))
            }
        }
        // Codes other than 1 and -1 to -4 leave the rows as they are.
        connectStatusLiveData.observe(this@ConnectDevActivity) {
            when (it) {
                // Code 1 completes connecting and login together. Wi-Fi links skip the MTU test,
                // so their discover row is added here; BLE links get it once
                // testConnectionLiveData reports success.
                1 -> {
                    statusAdapter.setStatus(STEP_CONNECT, Status.SUCCESS, getString(R.string.slc_connected))
                    statusAdapter.addStatus(STEP_LOGIN, getString(R.string.slc_logging_in))
                    statusAdapter.setStatus(STEP_LOGIN, Status.SUCCESS, getString(R.string.slc_login_success))
                    if (HardwareDataSource.connector is WiFiConnector) {
                        statusAdapter.addStatus(STEP_DISCOVER, getString(R.string.slc_discovering))
                    }
                }
                -1 -> fail(STEP_CONNECT, getString(R.string.connect_connect_failed), connectHints())
                -2 -> fail(STEP_CONNECT, getString(R.string.connect_connect_failed), getString(R.string.sl_unknown_device))
                -3 -> fail(STEP_CONNECT, getString(R.string.slc_login_failed), connectHints())
                -4 -> fail(STEP_CONNECT, getString(R.string.connect_connect_failed), getString(R.string.sl_wifi_disabled))
            }
        }
        testConnectionLiveData.observe(this@ConnectDevActivity) {
            when (it) {
                null -> Unit
                // Int.MAX_VALUE and Int.MIN_VALUE end the MTU test. Other values are the size
                // being tried, so 512 then 247 add one row and then rewrite its text.
                Int.MAX_VALUE -> {
                    statusAdapter.setStatus(STEP_MTU, Status.SUCCESS, getString(R.string.slc_test_success))
                    statusAdapter.addStatus(STEP_DISCOVER, getString(R.string.slc_discovering))
                }
                Int.MIN_VALUE -> fail(STEP_MTU, getString(R.string.slc_test_failed), connectHints())
                else -> statusAdapter.addStatus(STEP_MTU, getString(R.string.slc_testing_mtu, it))
            }
        }
        newLinKITFirmwareLiveData.observe(this@ConnectDevActivity) {
            // The dialog cannot be dismissed, so the user must pick upgrade or skip.
            it ?: return@observe
            // 有新版本的 LinKIT 固件：询问是否升级，跳过则继续探测设备
            AlertDialog.Builder(this@ConnectDevActivity)
                .setMessage(R.string.slc_new_linkit_firmware)
                .setCancelable(false)
                .setPositiveButton(R.string.slc_upgrade) { _, _ ->
                    startActivityForResult(
                        Intent(this@ConnectDevActivity, LinkitUpgradeActivity::class.java).apply {
                            // Uses the firmware id from the event, not the one passed to this
                            // page.
                            putExtra(FIRMWARE_ID, it.first)
                            putExtra("CURRENT_VER", it.second)
                            putExtra("FROM", PROMPT_TO_UPGRADE)
                        }, REQUEST_LINKIT_UPGRADE
                    )
                }
                .setNegativeButton(R.string.slc_skip) { _, _ -> startDiscoverDevice(firmwareId) }
                .show()
        }
        linKITFirmwareUpgradeLiveData.observe(this@ConnectDevActivity) {
            handOver(Intent(this@ConnectDevActivity, LinkitUpgradeActivity::class.java).apply {
                // Unlike the prompted upgrade, the proactive one passes this page's firmwareId.
                putExtra(FIRMWARE_ID, firmwareId)
                putExtra("CURRENT_VER", it)
                putExtra("FROM", PROACTIVE_UPGRADE)
            })
        }
        checkUpgradeTaskLiveData.observe(this@ConnectDevActivity) {
            when (it) {
                // Null means the check has started and adds its row; false is ignored here.
                null -> statusAdapter.addStatus(STEP_UPGRADE_TASK, getString(R.string.slc_checking_upgrade_task))
                // 网关上有正在执行的升级，进入网关页继续
                true -> {
                    statusAdapter.setStatus(STEP_UPGRADE_TASK, Status.TIPS, getString(R.string.slc_upgrade_task_running))
                    // A running gateway upgrade task sends the user to the gateway page instead of
                    // continuing discovery.
                    handOver(Intent(this@ConnectDevActivity, DgMainActivity::class.java).putExtra(TITLE, devName))
                }
                else -> Unit
            }
        }
        discoverDeviceLiveData.observe(this@ConnectDevActivity) {
            when (it) {
                FOM_LINK_AND_FG -> {
                    succeedDiscover()
                    // The same hand-over as handOver, with the page started by
                    // FgMainActivity.start.
                    handedOver = true
                    FgMainActivity.start(this@ConnectDevActivity, devName)
                    finish()
                }
                FOM_LINK_AND_INV -> {
                    succeedDiscover()
                    handOver(Intent(this@ConnectDevActivity, InvMainActivity::class.java).putExtra(TITLE, devName))
                }
                DG -> {
                    succeedDiscover()
                    handOver(Intent(this@ConnectDevActivity, DgMainActivity::class.java).putExtra(TITLE, devName))
                }
                UNKNOWN -> fail(STEP_DISCOVER, getString(R.string.slc_no_device_behind))
            }
        }
        // These upgrade events each open their device's upgrade page with this page's firmwareId
        // and the reported version.
        dgFirmwareUpgradeLiveData.observe(this@ConnectDevActivity) {
            handOver(Intent(this@ConnectDevActivity, StartUpgradeActivity::class.java).apply {
                putExtra(FIRMWARE_ID, firmwareId)
                putExtra("MODEBUS_ID_LIST", intArrayOf(0))
                putExtra("CURRENT_VER", it)
            })
        }
        invFirmwareUpgradeLiveData.observe(this@ConnectDevActivity) {
            handOver(Intent(this@ConnectDevActivity, DcInvStartUpgradeActivity::class.java).apply {
                putExtra(FIRMWARE_ID, firmwareId)
                putExtra("CURRENT_VER", it)
            })
        }
        fgFirmwareUpgradeLiveData.observe(this@ConnectDevActivity) {
            // Without a firmware id the event is ignored and the rows stay as they are.
            val id = firmwareId ?: return@observe
            succeedDiscover()
            handedOver = true
            FgStartUpgradeActivity.start(
                this@ConnectDevActivity, FgStartUpgradeActivity.CPS_FG4E_US, id, it, null, closeDisconnect = true
            )
            finish()
        }
        fgBroadcastUpgradeLiveData.observe(this@ConnectDevActivity) {
            // Broadcast upgrade opens model selection rather than a single-device upgrade page.
            val id = firmwareId ?: return@observe
            succeedDiscover()
            handedOver = true
            FgUpgradeSelectModelActivity.start(this@ConnectDevActivity, id, closeDisconnect = true)
            finish()
        }
        firmwareDoesNotMatchTheDeviceLiveData.observe(this@ConnectDevActivity) {
            fail(STEP_DISCOVER, getString(R.string.slc_firmware_mismatch))
        }
        gatewayNotSupportBroadcastUpgrade.observe(this@ConnectDevActivity) {
            fail(STEP_DISCOVER, getString(R.string.slc_not_support_broadcast))
        }
        dspPowerOnLiveData.observe(this@ConnectDevActivity) {
            // Only an explicit false fails the step; true and null change nothing.
            if (it == false) fail(STEP_DISCOVER, getString(R.string.slc_dsp_power_off))
        }
        hasUpgradeTaskLiveData.observe(this@ConnectDevActivity) {
            // Only true fails the step; false and null are ignored, as for the unsupported-gateway
            // event below.
            if (it == true) fail(STEP_UPGRADE_TASK, getString(R.string.slc_upgrade_task_running))
        }
        dissuppoetGatewayLiveData.observe(this@ConnectDevActivity) {
            if (it == true) fail(STEP_DISCOVER, getString(R.string.slc_unsupported_gateway))
        }
        // Both error streams show a toast and leave the rows unchanged.
        errorStringRes.observe(this@ConnectDevActivity) {
            it ?: return@observe
            Toast.makeText(this@ConnectDevActivity, it, Toast.LENGTH_SHORT).show()
        }
        errorStringRes_2.observe(this@ConnectDevActivity) {
            it ?: return@observe
            Toast.makeText(this@ConnectDevActivity, it, Toast.LENGTH_SHORT).show()
        }
    }

    private fun succeedDiscover() {
        statusAdapter.setStatus(STEP_DISCOVER, Status.SUCCESS, getString(R.string.slc_discovered))
    }

    /**
     * Builds two numbered lines from string resources, as 1.(too far) then 2.(in use), shown as an
     * info row under a failure.
     */
    private fun connectHints(): String =
        "1." + getString(R.string.connect_too_far) + "\n2." + getString(R.string.connect_occupy)

    /**
     * 把进行中的 [id] 行标为失败，可附一行说明，并显示重试按钮
     */
    private fun fail(id: Int, desc: String, info: String? = null) {
        // A step that never got a row, such as discover on a link that failed before that row was
        // added, gets a new failed row.
        if (statusAdapter.data.none { it.id == id }) statusAdapter.addData(Status(id, Status.FAILURE, desc))
        else statusAdapter.setStatus(id, Status.FAILURE, desc)
        // 其余仍在进行中的行一并结束
        statusAdapter.data.filter { it.status == Status.PROCESSING }.forEach {
            statusAdapter.setStatus(it.id, Status.FAILURE, it.description)
        }
        // Int.MAX_VALUE never matches a step id, so later setStatus calls on steps leave this row
        // alone.
        if (info != null) statusAdapter.addData(Status(Int.MAX_VALUE, Status.INFO, info))
        // Disconnects so a retry starts from a closed link.
        viewModel.disconnect()
        retryButton.text = getString(R.string.error_retry)
        retryButton.visibility = View.VISIBLE
        // The listener is replaced on each failure, so one click starts one attempt.
        retryButton.setOnClickListener { startConnect() }
    }

    private fun handOver(intent: Intent) {
        // Set before finish so onDestroy leaves the connection open for the next screen.
        handedOver = true
        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LINKIT_UPGRADE) {
            // A successful LinKIT upgrade reconnects from the start; failure, cancel or missing
            // data resumes discovery with this page's firmwareId.
            if (data?.getBooleanExtra(UPGRADE_RESULT, false) == true) {
                // LinKIT 升级后会重启，需要重新连接
                startConnect()
            } else {
                viewModel.startDiscoverDevice(firmwareId)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishing here triggers onDestroy, which disconnects unless the page handed over.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // 没有进入下一页就离开，断开连接
        if (!handedOver && !isChangingConfigurations) {
            // A LinkRepository, when present, does the disconnect; otherwise only a BLE or Wi-Fi
            // connector is dropped through HardwareDataSource, which also cancels the heartbeat.
            if (LinkRepository.repository != null) LinkRepository.repository?.disconnect()
            else if (HardwareDataSource.connector is BleConnector || HardwareDataSource.connector is WiFiConnector)
                HardwareDataSource.disconnect()
        }
        super.onDestroy()
    }

    companion object {
        const val BLE_MAC = "BLE_MAC"
        const val BLE_NAME = "BLE_NAME"
        const val FIRMWARE_ID = "FIRMWARE_ID"
        const val WIFI_MODE = "WIFI_MODE"
        private const val TITLE = "TITLE"

        private const val REQUEST_LINKIT_UPGRADE = 21601

        /**
         * Step ids identify rows; rows appear in the order they are added, not by these numbers.
         */
        private const val STEP_SCAN = 0
        private const val STEP_CONNECT = 1
        private const val STEP_LOGIN = 2
        private const val STEP_MTU = 3
        private const val STEP_DISCOVER = 4
        private const val STEP_UPGRADE_TASK = 5
    }
}
