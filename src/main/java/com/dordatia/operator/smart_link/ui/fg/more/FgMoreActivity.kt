/*
 * Shows a list of eight device settings, filling the serial-line row from FgInfo and three other
 * rows from LiveData in FgMoreViewModel, then sends each tap to another screen, a bottom dialog or
 * a confirm dialog. Baud rate, reboot and reset go through the view model, with their outcome
 * shown by the Tips delegate. A successful reset when FgInfo.isG2 is set, and every return from
 * the system Wi-Fi settings, run notifyG2ServerReset. That method either asks the user to leave
 * the Link Wi-Fi, or reports the reset with the SN and user values. cupertinoDialog holds the
 * latest confirm dialog so it can be dismissed before being replaced and in onDestroy.
 */
package com.dordatia.operator.smart_link.ui.fg.more

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.NetworkUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.baud_rate.BaudRateSettingBottomDialog
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range.FgModbusRangeActivity
import com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range_g2.FgG2ModbusRangeActivity
import com.dordatia.operator.smart_link.ui.fg.more.https.FgHttpsActivity
import com.dordatia.operator.smart_link.ui.fg.more.mqtt.FgMqttActivity
import com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgFirmwareListActivity
import com.dordatia.operator.smart_link.ui.fg.network_setting.FgNetworkSettingActivity
import com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting.FgEthernetSettingActivity
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.smart_link.utils.LinkUtils
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Tips is implemented by delegating to one TipsDelegate created with the activity, so every
 * showLoading, showTipsWillUserClose and cancelTips call here goes to that single object.
 */
class FgMoreActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    /**
     * Assigned in onCreate before any observer or click handler reads it; touching it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: FgMoreViewModel

    /**
     * Created with the activity and attached to the RecyclerView in onCreate; its data list is
     * where the observers and the click handler look up rows by key.
     */
    private val adapter = MorePagerListAdapter()
    /**
     * Reassigned on each reboot or reset tap and by notifyG2ServerReset, which dismisses the
     * current dialog before replacing it; onDestroy dismisses whichever dialog it holds last.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; the callback runs whenever the user comes back from the
     * settings screen, whatever the result code.
     */
    private val gotoWiFiSetting: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            lifecycleScope.launchWhenCreated {
                showLoading()
                // 切换WiFi后需要等一会网络才真正连通，这里的结果只用于等待
                delay(1000)
                // The checks run on Dispatchers.IO so they do not block the main thread, and
                // withContext returns only when they finish, which adds their time to the wait.
                withContext(Dispatchers.IO) {
                    NetworkUtils.isConnected() && NetworkUtils.isAvailable()
                }
                // Re-enters the reset flow, which checks again whether the phone is still on the
                // Link Wi-Fi and may show the same dialog again.
                notifyG2ServerReset()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        // Adding the layout as an observer lets it follow this activity's lifecycle events without
        // extra calls here.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        // Scoped to this activity, so the same view model instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(FgMoreViewModel::class.java)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(R.string.common_config)
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            finish()
        }
        // The pull gesture is turned off, and the spinner is shown only as a loading sign. It is
        // cleared solely by the MODBUS_RANGE observer when its first value arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // 设置初始项目状态
        val serVersionAndSerialMode =
            FgInfo.getOtherInfoByKey(Array<String>::class, "ser0.line")
        // Stays empty when "ser0.line" has no entry, so the baud-rate row then shows no value.
        var serialLineText = ""
        if (null != serVersionAndSerialMode) {
            // getOrNull keeps a short or empty array from throwing; a missing baud rate becomes an
            // empty string.
            val baudRate = serVersionAndSerialMode.getOrNull(0) ?: ""
            val serialMode = serVersionAndSerialMode.getOrNull(1)
            var parity = ""
            var dataBits = ""
            var stopBits = ""
            if (serialMode != null) {
                // The mode is split into single characters only when it is exactly three long,
                // e.g. ["9600", "8N1"] gives "9600 8N1". Any other length leaves parity, dataBits
                // and stopBits empty, giving "9600 " with a trailing space.
                if (serialMode.length == 3) {
                    parity = serialMode.substring(0, 1)
                    dataBits = serialMode.substring(1, 2)
                    stopBits = serialMode.substring(2, 3)
                }
            }
            serialLineText = "$baudRate $parity$dataBits$stopBits"
        }
        // The order here is only the display order; the observers and the click handler find rows
        // by key, so reordering these items does not change which row an update or tap reaches.
        adapter.setList(
            listOf(
                OptionItem(
                    INV_BAUD_RATE,
                    getString(R.string.common_inv_baud_rate),
                    serialLineText,
                    ITEM_TYPE,
                    true
                ),
                OptionItem(
                    MODBUS_RANGE,
                    getString(R.string.common_modbus_range),
                    "",
                    ITEM_TYPE,
                    true
                ),
                OptionItem(
                    INTERNET,
                    getString(R.string.fgmain_internet_setting),
                    "", ITEM_TYPE,
                    true
                ),
                OptionItem(
                    MQTT_SERVER,
                    getString(R.string.select_mqtt_type_title),
                    "",
                    ITEM_TYPE,
                    true
                ),
                OptionItem(
                    HTTPS_SERVER,
                    getString(R.string.gfmore_http_server),
                    "",
                    ITEM_TYPE,
                    true
                ),
                OptionItem(
                    FIRMWARE_UPGRADE, getString(R.string.common_upgrade_firware),
                    "",
                    ITEM_TYPE,
                    true
                ),
                OptionItem(
                    REBOOT, getString(R.string.common_Reboot),
                    "", ITEM_TYPE, true
                ),
                OptionItem(
                    RESET,
                    getString(R.string.common_reset),
                    "",
                    ITEM_TYPE,
                    true
                ),
            )
        )
        // 读取数据
        lifecycleScope.launchWhenCreated {
            viewModel.getModbusRangeString().observe(this@FgMoreActivity) {
                // indexOfLast looks up the row by key; every key appears once in the list, so it
                // finds the single matching row.
                val index = adapter.data.indexOfLast { item -> item.key == MODBUS_RANGE }
                // OptionItem.value is changed in place, so the row only shows it after the
                // notifyItemChanged call below rebinds it.
                adapter.getItem(index).value = it ?: ""
                // Rebinds just this row through convert instead of the whole list.
                adapter.notifyItemChanged(index)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        }
        lifecycleScope.launchWhenCreated {
            // A null channel from the view model is shown as an empty value, the same as for the
            // Modbus range.
            viewModel.getInternetChannel().observe(this@FgMoreActivity) {
                val index = adapter.data.indexOfLast { item -> item.key == INTERNET }
                adapter.getItem(index).value = it ?: ""
                adapter.notifyItemChanged(index)
            }
        }
        lifecycleScope.launchWhenCreated {
            viewModel.getHttpsValue().observe(this@FgMoreActivity) {
                val index = adapter.data.indexOfLast { item -> item.key == HTTPS_SERVER }
                // The Boolean from the view model is turned into the enabled or disabled text, so
                // this row never shows a raw value.
                adapter.getItem(index).value =
                    if (it) getString(R.string.cm_enabled) else getString(
                        R.string.cm_disabled
                    )
                adapter.notifyItemChanged(index)
            }
        }
        // Taps are dispatched on the item key; the adapter makes rows unclickable only when
        // operable is false, and every row here is created with operable set to true.
        adapter.setOnItemClickListener { _, _, position ->
            when (adapter.getItem(position).key) {
                INV_BAUD_RATE -> {
                    // "ser0.line" is read again on every tap, so the dialog starts from the value
                    // FgInfo holds now rather than the text built in onCreate; it is split the
                    // same way, with the three-character rule.
                    val serVersionAndSerialMode =
                        FgInfo.getOtherInfoByKey(
                            Array<String>::class,
                            "ser0.line"
                        )
                    // When FgInfo has no "ser0.line" entry the tap does nothing and no dialog
                    // opens.
                    if (null != serVersionAndSerialMode) {
                        val baudRate = serVersionAndSerialMode.getOrNull(0) ?: ""
                        val serialMode = serVersionAndSerialMode.getOrNull(1)
                        var parity = ""
                        var dataBits = ""
                        var stopBits = ""
                        if (serialMode != null) {
                            if (serialMode.length == 3) {
                                parity = serialMode.substring(0, 1)
                                dataBits = serialMode.substring(1, 2)
                                stopBits = serialMode.substring(2, 3)
                            }
                        }
                        val baudRateSettingBottomDialog = BaudRateSettingBottomDialog(
                            this@FgMoreActivity,
                            null,
                            baudRate,
                            parity,
                            dataBits,
                            stopBits
                        )
                        baudRateSettingBottomDialog.setOnSaveClick { sp, pa, da, s ->
                            lifecycleScope.launchWhenCreated {
                                showLoading(getString(R.string.saving))
                                viewModel.saveInvBaudRate("ser0.line $sp $pa$da$s")
                                    .observe(this@FgMoreActivity) {
                                        // Comparing with true treats both false and null as a
                                        // failed save.
                                        if (it == true) {
                                            showTipsWillUserClose(
                                                getString(R.string.common_save_success),
                                                iconRes = R.drawable.ic_success_1
                                            )
                                        } else {
                                            showTipsWillUserClose(
                                                getString(
                                                    R.string.common_save_faild
                                                )
                                            )
                                        }
                                    }
                            }
                        }
                        baudRateSettingBottomDialog.show()
                    }
                }
                MODBUS_RANGE -> {
                    // G2 devices use a separate Modbus range screen; every other device uses the
                    // default one.
                    if (FgInfo.isG2) {
                        FgG2ModbusRangeActivity.start(this)
                    } else {
                        FgModbusRangeActivity.start(this)
                    }
                }
                INTERNET -> {
                    if (FgInfo.isG2) {
                        // On G2 the internet row opens the Ethernet setting screen through its
                        // intent; otherwise the general network setting screen opens.
                        startActivity(FgEthernetSettingActivity.getIntent(this@FgMoreActivity))
                    } else {
                        FgNetworkSettingActivity.start(this)
                    }
                }
                FIRMWARE_UPGRADE -> {
                    FgFirmwareListActivity.start(this)
                }
                MQTT_SERVER -> {
                    FgMqttActivity.start(this)
                }
                HTTPS_SERVER -> {
                    FgHttpsActivity.start(this)
                }
                REBOOT -> {
                    // Only the OK button starts the reboot; the dialog is kept in cupertinoDialog
                    // so onDestroy or the reset flow can dismiss it.
                    cupertinoDialog = CupertinoDialog(this).setIconResource(R.drawable.ic_configuration_reboot)
                        .setMessage(getString(R.string.reboot_device_info))
                        .setLeftButton(getString(R.string.common_cancel))
                        .setRightButton(getString(R.string.common_ok)) {
                            // Loading is shown right away; the tip shown for the result replaces
                            // it once the LiveData emits.
                            showLoading(getString(R.string.sl_waiting_restart))
                            lifecycleScope.launchWhenCreated {
                                // A null or false result is reported as a failed restart.
                                viewModel.reboot().observe(this@FgMoreActivity) {
                                    if (it == true) {
                                        showTipsWillUserClose(
                                            getString(R.string.sl_gateway_restarted),
                                            iconRes = R.drawable.ic_success_1
                                        )
                                    } else {
                                        showTipsWillUserClose(getString(R.string.sl_failed_restart_gateway))
                                    }
                                }
                            }
                        }
                    cupertinoDialog?.show()
                }
                RESET -> {
                    // Built like the reboot dialog, but a successful reset on G2 goes on to
                    // notifyG2ServerReset instead of showing the tip at once.
                    cupertinoDialog = CupertinoDialog(this)
                        .setIconResource(R.drawable.ic_configuration_reset)
                        .setMessage(getString(R.string.fgmore_gw_reset))
                        .setLeftButton(getString(R.string.common_cancel))
                        .setRightButton(getString(R.string.common_ok)) {
                            showLoading(getString(R.string.sl_waiting_restart))
                            lifecycleScope.launchWhenCreated {
                                viewModel.reset().observe(this@FgMoreActivity) {
                                    if (it == true) {
                                        if (FgInfo.isG2) {
                                            // Switches the loading message back to the default
                                            // while the reset is reported, so the user sees no
                                            // success tip until that flow ends.
                                            showLoading()
                                            // 成功后，才需要调用
                                            notifyG2ServerReset()
                                        } else {
                                            showTipsWillUserClose(
                                                getString(R.string.sl_gateway_restarted),
                                                iconRes = R.drawable.ic_success_1
                                            )
                                        }
                                    } else {
                                        showTipsWillUserClose(getString(R.string.sl_failed_restart_gateway))
                                    }
                                }
                            }
                        }
                    cupertinoDialog?.show()
                }
            }
        }
        // Only a non-null message shows a tip; closing it re-registers the connection status
        // disconnect listener.
        viewModel.error_2.observe(this) {
            if (null != it) {
                showTipsWillUserClose(it) {
                    findViewById<ConnectStatusLayout>(R.id.connectStatusLayout).registerDisconnectedListener()
                }
            }
        }
    }

    /**
     * 通知服务器，刷信道和帐密的操作结束了。
     */
    private fun notifyG2ServerReset() {
        // Launched from the reset success path and from the Wi-Fi settings callback, so it can run
        // more than once during one reset.
        lifecycleScope.launchWhenCreated {
            // The disconnect listener is removed only for a Wi-Fi connector; the cancel button and
            // the success tip's close re-register it.
            if (HardwareDataSource.getConnector() is WiFiConnector) {
                findViewById<ConnectStatusLayout>(R.id.connectStatusLayout).unregisterDisconnectedListener()
            }
            /*
                已经Link接入WiFi了，需要退出登录，提示用户手动去连接WiFi。应用场景示例：用户使用Link接入WiFi，登录了之后，点击左上角的重置。此时，LIOT的WiFi还是连接着的，还未断WiFi连接，LIOT会进来到这个分支
             */
            if (LinkUtils.isLinKITWiFi()) {
                // Any tip and the current dialog are closed first, so only the new Wi-Fi prompt
                // stays on screen.
                cancelTips()
                cupertinoDialog?.dismiss()
                cupertinoDialog =
                    CupertinoDialog(this@FgMoreActivity).setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.dialog_close_hint_content)).setLeftButton(
                            getString(R.string.common_cancel)
                        ) {
                            findViewById<ConnectStatusLayout>(R.id.connectStatusLayout).registerDisconnectedListener()
                        }.setRightButton(
                            getString(R.string.common_ok)
                        ) {
                            // Opens the system Wi-Fi settings; on return, gotoWiFiSetting waits
                            // and calls this method again, repeating until the phone is no longer
                            // on the Link Wi-Fi or the user cancels.
                            gotoWiFiSetting.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                cupertinoDialog?.show()
                // Leaving here means the server is not told about the reset while the phone is
                // still on the Link Wi-Fi.
                return@launchWhenCreated
            }
            // The SN and user values are read from FgInfo at call time and passed as they are.
            viewModel.notifyG2ServerReset(
                FgInfo.getOtherInfoByKey(String::class, "SN"),
                FgInfo.getOtherInfoByKey(String::class, "user")
            ).observe(this@FgMoreActivity) {
                // Closing this tip re-registers the disconnect listener that may have been removed
                // at the start of this method.
                showTipsWillUserClose(
                    getString(R.string.common_reset_success),
                    iconRes = R.drawable.ic_success_1,
                    cancelListener = {
                        findViewById<ConnectStatusLayout>(R.id.connectStatusLayout).registerDisconnectedListener()
                    }
                )
            }
        }
    }

    /**
     * Closes any tip and the last confirm dialog so no window stays attached to the destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        cupertinoDialog?.dismiss()
    }

    /**
     * Binds every OptionItem to the single item_option2 layout, showing its name and value.
     */
    class MorePagerListAdapter :
        BaseQuickAdapter<OptionItem<String>, BaseViewHolder>(R.layout.item_option2) {

        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {
            holder.setText(R.id.nameTv, item.name)
            holder.setText(R.id.valueTv, item.value)
            val ic = holder.getView<AppCompatImageView>(R.id.ic1)
            // Both branches set the alpha and clickability because views are reused; a reused row
            // would otherwise keep the state of the item it showed before.
            if (item.operable) {
                ic.alpha = 1.0f
                holder.itemView.isClickable = true
            } else {
                ic.alpha = 0.2f
                holder.itemView.isClickable = false
            }
        }
    }

    companion object {
        /**
         * Passed unchanged as the type of every row built in onCreate.
         */
        private const val ITEM_TYPE = 1
        /**
         * The keys are compared by string equality in the click dispatch and the observer lookups,
         * so each one must stay unique.
         */
        private const val INV_BAUD_RATE = "INV_BAUD_RATE"
        private const val MODBUS_RANGE = "MODBUS_RANGE"
        private const val INTERNET = "INTERNET"
        private const val MQTT_SERVER = "MQTT_SERVER"
        private const val FIRMWARE_UPGRADE = "FIRMWARE_UPGRADE"
        private const val REBOOT = "REBOOT"
        private const val RESET = "RESET"
        private const val HTTPS_SERVER = "HTTPS_SERVER"

        /**
         * Opens this screen from any activity with a plain explicit intent and no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, FgMoreActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
