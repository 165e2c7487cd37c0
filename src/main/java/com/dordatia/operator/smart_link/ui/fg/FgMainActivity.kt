/*
 * Runs the main console screen for a connected gateway, where status, scan results and save
 * results appear as coloured label and value rows in a list. At creation a fixed block of empty
 * rows goes to the view model's fillValue, and the LiveData it returns fills the list, while
 * statusLiveData keeps the connection-status row and the title-bar menu item up to date. The
 * buttons start a status query, a Modbus ID scan, a baud-rate save or a log upload, and the
 * isQuerying and isScanning flags keep these from overlapping. Scan progress, found IDs and scan
 * end arrive through three separate LiveData streams. A log upload sends only the rows added after
 * the initial block, and it first sends the user to the system WiFi settings when
 * LinkUtils.isLinKITWiFi() reports true.
 */
package com.dordatia.operator.smart_link.ui.fg

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.baud_rate.BaudRateSettingBottomDialog
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.FgG2ActivatedActivity
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.FgG2ActivationActivity
import com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range.FgModbusRangeActivity
import com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range_g2.FgG2ModbusRangeActivity
import com.dordatia.operator.smart_link.ui.fg.model.FgMainCommandLine
import com.dordatia.operator.smart_link.ui.fg.more.FgMoreActivity
import com.dordatia.operator.smart_link.ui.fg.network_setting.FgNetworkSettingActivity
import com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting.FgEthernetSettingActivity
import com.dordatia.operator.smart_link.ui.fg.next.FgG3CreateSiteActivity
import com.dordatia.operator.smart_link.ui.fg.scan_result.ModbusScanResultActivity
import com.dordatia.operator.smart_link.ui.fg.send_log.FgUploadLogActivity
import com.dordatia.operator.smart_link.utils.LinkUtils
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_fg_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * Implements Tips by forwarding each call to one TipsDelegate, so loading and tip dialogs shown
 * from any button share one delegate.
 */
class FgMainActivity : KeepScreenOnActivity(), Tips {

    companion object {
        /**
         * Private extra key, written only by start and read in onCreate to set the screen title.
         */
        private const val TITLE = "TITLE"

        /**
         * Each key names one console row through FgMainCommandLine.key and is how rows are found
         * again, for example CONNECT_STATUS in the status observer. FIRMWARE_VER holds a value
         * that differs from its name, so anything matching keys must compare against that value.
         */
        const val MAC = "MAC"
        const val FIRMWARE_VER = "HARDWARE_VER"
        const val TIME_ZONE = "TIME_ZONE"
        const val MODBUS_ID_RANGE = "MODBUS_ID_RANGE"
        const val IP_ADDRESS = "IP_ADDRESS"
        const val MASK = "MASK"
        const val GATEWAY = "GATEWAY"
        const val DNS = "DNS"
        const val WIFI_SSID = "WIFI_SSID"
        const val WIFI_IP = "WIFI_IP"
        const val CELLULAR_APN_NAME = "CELLULAR_APN_NAME"
        const val CELLULAR_IMEI = "CELLULAR_IMEI"
        const val CELLULAR_ICCID = "CELLULAR_ICCID"
        const val SERVER = "SERVER"
        const val HARDWARE = "HARDWARE"
        const val SN = "SN"
        const val INTERNET = "INTERNET"
        const val ETHERNET = "ETHERNET"
        const val SECONDARY_MQTT = "SECONDARY_MQTT"
        const val INV_BAUD_RATE = "INV_BAUD_RATE"

        const val CONNECT_STATUS = "CONNECT_STATUS"
        const val CURRENT_TIME = "CURRENT_TIME"
        const val SHOW_STATUS_CONNECT_STATUS = "SHOW_STATUS_CONNECT_STATUS"
        const val MODEL = "MODEL"

        /**
         * The title may be null, and the activity title is then null too.
         */
        fun start(activity: Activity, title: String?) {
            val intent = Intent(activity, FgMainActivity::class.java)
            intent.putExtra(TITLE, title)
            activity.startActivity(intent)
        }
    }

    /**
     * Set only in onCreateOptionsMenu. Until then it is null, so status updates that arrive
     * earlier skip the menu through ?.apply.
     */
    private var nextMenu: MenuItem? = null
    /**
     * Assigned in onCreate before any observer or click handler reads it.
     */
    lateinit var fgMainViewModel: FgMainViewModel
    private val tipsDelegate = TipsDelegate()
    private var consoleAdapter: ConsoleAdapter = ConsoleAdapter()

    /**
     * Busy flag shared by all actions. It is set true when an operation starts and cleared by that
     * operation's LiveData result or by error_2. The status, scan, baud-rate and log buttons each
     * check it first.
     */
    @Volatile
    var isQuerying: Boolean = false
    /**
     * True from the start of a scan until scanEndLiveData reports true. While it is set, status
     * updates leave isQuerying alone, so the scan keeps the busy flag until it ends.
     */
    private var isScanning = false

    /**
     * Asks for confirmation before leaving; finish runs only from the OK button, and Cancel leaves
     * the screen open.
     */
    private fun exit() {
        CupertinoDialog(this).apply {
            setIconResource(R.drawable.ic_link_setting_quit)
            setMessage(getString(R.string.linkit_will_disconnect_1))
            setLeftButton(getString(R.string.common_cancel))
            setRightButton(getString(R.string.common_ok)) {
                finish()
            }
        }.show()
    }

    /**
     * Back goes through the same confirmation as the navigation icon instead of closing at once.
     */
    override fun onBackPressed() {
        exit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_main)
        // The title bar must be the support action bar so that the menu from onCreateOptionsMenu
        // appears on it.
        setSupportActionBar(titleBar)

        titleBar.setNavigationOnClickListener {
            exit()
        }

        // The button label depends on the device generation, while the console header row always
        // uses the G3 wording.
        if (FgInfo.isG2) {
            showStatusBtn.text = getString(R.string.fgmain_test_connect)
        } else {
            showStatusBtn.text = getString(R.string.fgmain_test_connect_g3)
        }

        // Ties the status layout to this lifecycle. Its disconnected listener is switched off and
        // on again around log uploads in sendLog and after error_2.
        lifecycle.addObserver(connectStatusLayout)

        title = intent.getStringExtra(TITLE)

        // Keyed to this activity, so the same view model and its LiveData outlive configuration
        // changes.
        fgMainViewModel = ViewModelProvider(this)[FgMainViewModel::class.java]

        consoleRv.adapter = consoleAdapter
        // Pull-to-refresh is disabled, so the refresh indicator only serves as a busy spinner
        // driven from code.
        swipeRefreshLayout.isEnabled = false


        // Initial load. isQuerying is set first so no button can start a request until the first
        // non-null result arrives.
        lifecycleScope.launchWhenCreated {
            isQuerying = true
            swipeRefreshLayout.isRefreshing = true
            // getInitShowStatusData also sets sendLogOffset as a side effect before fillValue
            // receives the rows. Every emission hides the spinner, but only a non-null one adds
            // rows and clears isQuerying.
            fgMainViewModel.fillValue(getInitShowStatusData()).observe(this@FgMainActivity) {
                swipeRefreshLayout.isRefreshing = false
                if (it != null) {
                    consoleAdapter.addData(it)
                    isQuerying = false
                }
            }

            // Each non-null status drives two things: the menu item label and enabled state, and
            // the value of the CONNECT_STATUS console row.
            fgMainViewModel.statusLiveData.observe(this@FgMainActivity) { status: FgMainViewModel.MqttConnectStatus? ->
                if (status != null) {
                    // For G2, every status emission also observes queryActivationStatus. Already
                    // activated gives a green enabled item. Otherwise the item is green and
                    // enabled when status.status is true, and grey and disabled when it is false.
                    if (FgInfo.isG2) {
                        fgMainViewModel.queryActivationStatus().observe(this@FgMainActivity) {
                            if (it == true) {
                                nextMenu?.apply {
                                    title = SpanUtils()
                                        .append(getString(R.string.fgmain_activated))
                                        .setForegroundColor(ContextCompat.getColor(this@FgMainActivity,R.color.green))
                                        .create()
                                    isEnabled = true
                                }
                            } else {
                                if (status.status) {
                                    nextMenu?.apply {
                                        title = SpanUtils()
                                            .append(getString(R.string.fgmain_activate))
                                            .setForegroundColor(ContextCompat.getColor(this@FgMainActivity,R.color.green))
                                            .create()
                                        isEnabled = true
                                    }
                                } else {
                                    nextMenu?.apply {
                                        title = SpanUtils()
                                            .append(getString(R.string.fgmain_activate))
                                            .setForegroundColor(Color.GRAY)
                                            .create()
                                        isEnabled = false
                                    }
                                }
                            }
                        }
                    } else {
                        // For G3 the item always reads "next". It is green and enabled only while
                        // status.status is true, so onOptionsItemSelected is reachable only when
                        // connected.
                        if (status.status) {
                            nextMenu?.apply {
                                title = SpanUtils()
                                    .append(getString(R.string.common_next))
                                    .setForegroundColor(ContextCompat.getColor(this@FgMainActivity, R.color.green))
                                    .create()
                                isEnabled = true
                            }
                        } else {
                            nextMenu?.apply {
                                title = SpanUtils()
                                    .append(getString(R.string.common_next))
                                    .setForegroundColor(Color.GRAY)
                                    .create()
                                isEnabled = false
                            }
                        }
                    }

                    // Finds the status row by key. indexOfFirst gives -1 before the initial rows
                    // are added, and the row is then left untouched.
                    val index =
                        consoleAdapter.data.indexOfFirst { it.key == CONNECT_STATUS }
                    if (index >= 0 && index <= consoleAdapter.data.size - 1) {
                        // Only the value text is replaced, and notifyItemChanged rebinds just that
                        // one row instead of the whole list.
                        consoleAdapter.data[index].value = status.showContext
                        consoleAdapter.notifyItemChanged(index)
                        // While scanning, the scan owns the busy flag, so a status update must not
                        // release it; scanEndLiveData does that.
                        if (!isScanning) {
                            isQuerying = false
                        }
                    }
                }
            }
        }

        fullscreenBtn.click {
            // isShown is true only when the group and all its ancestors are visible, so the toggle
            // follows what is actually on screen.
            if (fullScreenHiddenGroup.isShown) {
                fullScreenHiddenGroup.visibility = View.GONE
                fullscreenBtn.text = getString(R.string.fg_main_exit_full_screen)
            } else {
                fullScreenHiddenGroup.visibility = View.VISIBLE
                fullscreenBtn.text = getString(R.string.fg_main_full_screen)
            }
        }

        showStatusBtn.click {
            // Scrolls to the end even when a query is already running, so the user sees the
            // pending output.
            consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
            // A second tap while a request is running is ignored instead of queued.
            if (!isQuerying) {
                isQuerying = true
                swipeRefreshLayout.isRefreshing = true
                lifecycleScope.launchWhenCreated {
                    // Each emission appends its rows, scrolls to them and clears the busy state.
                    // The spinner and flag depend on the LiveData emitting at least once.
                    fgMainViewModel.showStatus().observe(this@FgMainActivity) {
                        consoleAdapter.addData(it)
                        consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
                        swipeRefreshLayout.isRefreshing = false
                        isQuerying = false
                    }
                }
            }
        }

        // scan modbus id
        scanModbusBtn.click {
            consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
            // A tap while scanning means stop. Only the button style is restored here; the flags,
            // footer and result button are reset later by scanEndLiveData.
            if (isScanning) {
                // stop
                scanModbusBtn.apply {
                    setBackgroundColor(ContextCompat.getColor(this@FgMainActivity, R.color.orange))
                    setTextColor(Color.WHITE)
                    strokeWidth = 0
                }
                fgMainViewModel.stopScanModbusId()
            } else {
                // A new scan is refused while any other request holds isQuerying.
                if (isQuerying) return@click
                isScanning = true
                isQuerying = true
                // The result button of an earlier scan is hidden until this scan ends.
                showResultBtn.visibility = View.GONE
                // start
                scanModbusBtn.apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    setTextColor(ContextCompat.getColor(this@FgMainActivity, R.color.orange))
                    setStrokeColorResource(R.color.orange)
                    strokeWidth = SizeUtils.dp2px(3f)
                }

                this.lifecycleScope.launchWhenCreated {
                    // The footer is inflated from the same item layout as console rows, so it
                    // looks like a console line. Its valueTv is rewritten with the current ID by
                    // the scanningLiveData observer.
                    val itemView = View.inflate(this@FgMainActivity, R.layout.item_console, null)
                    itemView.findViewById<TextView>(R.id.valueTv)
                        .text = getString(R.string.scan_modbus_id_done)
                    itemView.findViewById<TextView>(R.id.valueTv).setTextColor(Color.WHITE)
                    consoleAdapter.setFooterView(itemView)
                    consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
                    // Only starts the scan. Progress, results and the end come through
                    // scanningLiveData, scanModbusLiveData and scanEndLiveData, observed further
                    // down.
                    fgMainViewModel.scanModbusId()
                }
            }
        }

        showResultBtn.click {
            // Nothing happens until a scan has produced a result in the view model.
            val modbusScanResult = fgMainViewModel.modbusScanResult ?: return@click
            ModbusScanResultActivity.start(this, modbusScanResult, this.title)
        }

        internetSettingBtn.click {
            // G2 devices open only the Ethernet settings screen, and other devices open the
            // general network settings screen.
            if (FgInfo.isG2){
                startActivity(FgEthernetSettingActivity.getIntent(this))
            } else {
                FgNetworkSettingActivity.start(this)
            }
        }

        modbusRangeBtn.click {
           if (FgInfo.isG2){
                FgG2ModbusRangeActivity.start(this)
            } else {
               FgModbusRangeActivity.start(this)
           }
        }

        // INV baud rate
        invBaudRateBtn.click {
            // Also blocked during a scan, because a scan sets isQuerying too.
            if (isQuerying) return@click

            this.lifecycleScope.launchWhenCreated {
                // Reads the serial line setting as an array: element 0 is the baud rate and
                // element 1 is a three-character frame string. If the key is missing, no dialog
                // opens.
                val serLine = FgInfo.getOtherInfoByKey(Array<String>::class,"ser0.line") ?: return@launchWhenCreated
                val serLineValue = serLine.getOrNull(0) ?: ""
                val line = serLine.getOrNull(1)
                var data=""
                var parity=""
                var stop=""
                // Splits the frame string one character each into data, parity and stop, for
                // example "8N1" gives data "8", parity "N", stop "1". Any other length, or a
                // missing element, leaves all three empty.
                if (line?.length==3){
                    data=line.substring(0,1)
                    parity=line.substring(1,2)
                    stop=line.substring(2,3)
                }
                // The dialog is prefilled with the current values; the save lambda's parameter
                // names shadow the local data, parity and stop.
                BaudRateSettingBottomDialog(
                    this@FgMainActivity,
                    null,
                    serLineValue,
                    data,
                    parity,
                    stop
                ).setOnSaveClick { baudRate: String, parity: String, data: String, stop: String ->
                    isQuerying = true
                    // The timestamp uses the device locale and includes the time zone, and it
                    // appears in the header line of this save entry.
                    val time: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(Date())
                    // Two lines are echoed before the request is sent: a header with the time,
                    // then "TO:" with the new setting. Both use the INV_BAUD_RATE key.
                    consoleAdapter.addData(
                        FgMainViewModel.getLineContent(
                            Date::class.java, INV_BAUD_RATE,
                            "-- ${getString(R.string.fgmain_baud_rate)}:", Color.GREEN, "$time --", Color.WHITE
                        )
                    )

                    // The frame is rebuilt as parity, data, stop, the reverse of how it was read.
                    // For example 9600 with data 8, parity N and stop 1 is shown and sent as "9600
                    // N81".
                    consoleAdapter.addData(
                        FgMainViewModel.getLineContent(
                            Date::class.java, INV_BAUD_RATE,
                            "TO:", Color.GREEN, "$baudRate $parity$data$stop", Color.WHITE
                        )
                    )
                    consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)

                    lifecycleScope.launchWhenCreated {
                        val liveData = fgMainViewModel.saveInvBaudRate("ser0.line $baudRate $parity$data$stop")

                        // The busy flag is cleared on any emission. Only true counts as success
                        // (green); false or null prints the red failure line.
                        liveData.observe(this@FgMainActivity) {
                            isQuerying = false
                            consoleAdapter.addData(
                                if (it == true) {
                                    val content = getString(R.string.common_save_success)
                                    FgMainViewModel.getLineContent(
                                        Date::class.java, INV_BAUD_RATE,
                                        "", Color.GREEN, content, Color.GREEN
                                    )
                                } else {
                                    val content = getString(R.string.common_save_faild)
                                    FgMainViewModel.getLineContent(
                                        Date::class.java, INV_BAUD_RATE,
                                        "", Color.RED, content, Color.RED
                                    )
                                }
                            )
                            consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
                        }
                    }
                }.show()
            }
        }

        moreBtn.click {
            FgMoreActivity.start(this)
        }

        sendLogBtn.click {
            // Upload is allowed only when no query or scan is running, so the rows being sent do
            // not change during the upload.
            if (!isQuerying && !isScanning) {
                sendLog()
            }
        }

        // The footer is looked up on every update, so values that arrive after removeAllFooterView
        // find no footer and change nothing.
        fgMainViewModel.scanningLiveData.observe(this) {
            if (it == null) return@observe
            consoleAdapter.footerLayout?.findViewById<TextView>(R.id.valueTv)?.apply {
                // The current ID is appended to the scan text, for example value 5 shows "...
                // ID5".
                this.text = "${getString(R.string.scan_modbus_id_done)} ID$it"
            }
        }

        // Each non-null value is one found result row, appended below the earlier output and above
        // the progress footer.
        fgMainViewModel.scanModbusLiveData.observe(this) {
            if (it == null) return@observe
            consoleAdapter.addData(it)
            consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
        }

        // The only place a scan ends: false or null values are ignored. Both flags are released,
        // the result button is shown, the button style is restored and the footer is removed.
        fgMainViewModel.scanEndLiveData.observe(this) {
            if (it == true) {
                isScanning = false
                isQuerying = false
                showResultBtn.visibility = View.VISIBLE
                scanModbusBtn.apply {
                    setBackgroundColor(ContextCompat.getColor(this@FgMainActivity, R.color.orange))
                    setTextColor(Color.WHITE)
                    strokeWidth = 0
                }
                consoleAdapter.removeAllFooterView()
                consoleRv.smoothScrollToPosition(consoleAdapter.itemCount)
            }
        }


        // Any error emission releases the busy state and the spinner, and switches the
        // disconnected listener back on in case sendLog had switched it off.
        fgMainViewModel.error_2.observe(this) {
            isQuerying = false
            swipeRefreshLayout.isRefreshing = false
            connectStatusLayout.registerDisconnectedListener()
        }
    }

    /**
     * Uploads the console rows added after the initial block, then opens the upload result screen.
     */
    fun sendLog() {
        lifecycleScope.launchWhenCreated {
            // With a WiFi connector the disconnected listener is switched off for the upload. It
            // is switched back on at Cancel, after the upload result, or through error_2.
            if (HardwareDataSource.connector is WiFiConnector) {
                connectStatusLayout.unregisterDisconnectedListener()
            }
            showLoading(getString(R.string.loading))
            // While LinkUtils.isLinKITWiFi() is true, the loading dialog is dismissed and the user
            // is asked to switch networks. OK opens the system WiFi settings through
            // gotoWiFiSetting, whose callback calls sendLog again.
            if (LinkUtils.isLinKITWiFi()) {
                cancelTips()
                CupertinoDialog(this@FgMainActivity)
                    .setIconResource(R.drawable.ic_login_error_hint)
                    .setMessage(getString(R.string.dialog_close_hint_content))
                    .setLeftButton(getString(R.string.common_cancel)) {
                        connectStatusLayout.registerDisconnectedListener()
                    }
                    .setRightButton(getString(R.string.common_ok)) {
                        gotoWiFiSetting.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                    .show()
                return@launchWhenCreated
            }
            val data = consoleAdapter.data
            // Takes rows from sendLogOffset to the end, for example offset 11 and 15 rows gives
            // rows 11 to 14. An offset of -1, or one not below the size, sends null.
            val log = if (sendLogOffset in 0..data.size - 1) {
                data.subList(sendLogOffset, data.size)
            } else {
                null
            }
            // The view model's result is passed unchanged to FgUploadLogActivity, and the loading
            // dialog is dismissed first.
            fgMainViewModel.sendLog(log).observe(this@FgMainActivity) {
                cancelTips()
                FgUploadLogActivity.start(this@FgMainActivity, it)
                connectStatusLayout.registerDisconnectedListener()
            }
        }
    }

    /**
     * the location of send log offset
     */
    private var sendLogOffset = -1

    /**
     * Sends the log again after returning from the WiFi settings
     */
    private val gotoWiFiSetting: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs for any result, including a user who just presses back. The launcher is created
            // in a property initializer because registerForActivityResult must be called before
            // the activity is started.
            lifecycleScope.launchWhenCreated {
                showLoading(getString(R.string.loading))
                // the network may need a moment after switching WiFi; the result is not checked, it only waits
                delay(1000)
                withContext(Dispatchers.IO) {
                    NetworkUtils.isConnected() && NetworkUtils.isAvailable()
                }
                // Starts the whole check again, so if the phone is still on the device WiFi the
                // dialog appears again.
                sendLog()
            }
        }

    /**
     * The menu item always starts grey and disabled. Only the status observer enables it, and any
     * status that arrived before this point is not applied until the next emission.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        nextMenu = menu?.findItem(R.id.menu1)
        nextMenu?.apply {
            title =
                if (FgInfo.isG2) {
                    SpanUtils()
                        .append(getString(R.string.fgmain_activate))
                        .setForegroundColor(Color.GRAY)
                        .create()
                } else {
                    SpanUtils()
                        .append(getString(R.string.common_next))
                        .setForegroundColor(Color.GRAY)
                        .create()
                }
            isEnabled = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only menu1 is handled here. The result of super is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.menu1) {

            if (FgInfo.isG2){
                // Compares against the string "true". A missing map or key opens the activation
                // screen.
                if (FgInfo.g2ActivationInfo?.get("activated") == "true") {
                    FgG2ActivatedActivity.start(this)
                } else {
                    FgG2ActivationActivity.start(this)
                }
            } else {
                // G3 site creation needs isOnline; otherwise a tip the user must close is shown.
                // Calling it with only msg uses the defaults declared on Tips.
                if (fgMainViewModel.isOnline) {
                    FgG3CreateSiteActivity.start(this)
                } else {
                    showTipsWillUserClose(getString(R.string.new_config_flex_gateway_server_dis))
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds one console row per item into item_console, with the label in nameTv and the value in
     * valueTv.
     */
    class ConsoleAdapter : BaseQuickAdapter<FgMainCommandLine, BaseViewHolder>(R.layout.item_console) {
        override fun convert(holder: BaseViewHolder, item: FgMainCommandLine) {
            holder.setText(R.id.nameTv, item.name)
            val valueStringRes = item.valueStringRes
            // With a string resource set, the stored value is cleared and refilled from the
            // resource on every bind. The text then follows the adapter context's current
            // resources, and any value set elsewhere is overwritten.
            if (valueStringRes != null) {
                item.value.clear()
                item.value.append(context.getString(valueStringRes))
                holder.setText(R.id.valueTv, item.value)
            } else {
                holder.setText(R.id.valueTv, item.value)
            }
        }
    }

    /**
     * Builds the fixed initial block of 11 rows: header, model, SN, hardware, MAC, firmware,
     * status, time zone, server, IP and baud rate. Each row has a coloured label and an empty
     * value.
     */
    private fun getInitShowStatusData(): LinkedList<FgMainCommandLine> {
        val list = LinkedList<FgMainCommandLine>()
        SpannableStringBuilder("-- ${getString(R.string.fgmain_test_connect_g3)}:")
            .apply {
                // INCLUSIVE_INCLUSIVE on the whole label keeps the green colour over any text
                // inserted at its start or end.
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        // The value starts empty with a zero-length white span.
                        // INCLUSIVE_INCLUSIVE lets that span grow over text inserted at position
                        // 0, so a filled-in value is drawn white.
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        // Only this header row uses Date::class.java as its first argument; all
                        // other initial rows pass String::class.java.
                        FgMainCommandLine(
                            Date::class.java,
                            CURRENT_TIME,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }


        //model
        SpannableStringBuilder("${getString(R.string.common_model)}:")
            .apply {
                // Each following block repeats the same pattern: a label span over its full text,
                // an empty white value, and one row with its own key.
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            MODEL,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }

        SpannableStringBuilder("${getString(R.string.lcd_sn)}:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            SN,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }

        SpannableStringBuilder("${getString(R.string.fgmain_hardware)}:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            HARDWARE,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }

        SpannableStringBuilder("MAC:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            MAC,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }

        SpannableStringBuilder("${getString(R.string.common_firmware_version)}:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            FIRMWARE_VER,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }


        // The status label is orange instead of green. Its value is later replaced from
        // statusLiveData by the lookup on CONNECT_STATUS.
        SpannableStringBuilder("${getString(R.string.fgmain_status)}:")
            .apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@FgMainActivity,R.color.orange)),
                    0,
                    length,
                    SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                )
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            CONNECT_STATUS,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }



        SpannableStringBuilder("${getString(R.string.siteEdit_time_zone)}:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            TIME_ZONE,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }

        SpannableStringBuilder("${getString(R.string.fgmain_server)}:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            SERVER,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }


        SpannableStringBuilder("${getString(R.string.common_eth_ipaddr)}:")
            .apply {
                setSpan(ForegroundColorSpan(Color.GREEN), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            IP_ADDRESS,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }

        // Also orange. Baud-rate save output uses the same INV_BAUD_RATE key for its own rows.
        SpannableStringBuilder("${getString(R.string.fgmain_baud_rate)}:")
            .apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(this@FgMainActivity,R.color.orange)), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
            }.let { content ->
                SpannableStringBuilder()
                    .apply {
                        setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            length,
                            SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }.run {
                        FgMainCommandLine(
                            String::class.java,
                            INV_BAUD_RATE,
                            content,
                            this
                        )
                    }
            }.let { list.add(it) }



        // Records where the initial block ends (11) as a side effect, so sendLog can skip these
        // rows. Each call resets it.
        this.sendLogOffset = list.size

        return list
    }

    /**
     * FgInfo is cleared on every destroy of this activity, so screens that read it later no longer
     * see its data.
     */
    override fun onDestroy() {
        super.onDestroy()
        FgInfo.clear()
    }

    /**
     * with makes the delegate the receiver of the call, while the Context extension receiver stays
     * this activity, so the delegate shows its UI on this screen.
     */
    override fun Context.cancelTips() {
        with(tipsDelegate) { cancelTips() }
    }


    override fun Context.showLoading(msg: String) {
        with(tipsDelegate) { showLoading(msg) }
    }

    /**
     * Same forwarding pattern: every Tips member below hands its arguments unchanged to
     * tipsDelegate.
     */
    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        with(tipsDelegate) { showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        with(tipsDelegate) { showTipsByToast(msg, duration, iconRes) }
    }

    /**
     * Overrides cannot declare default values, so callers such as onOptionsItemSelected get the
     * defaults declared on Tips.
     */
    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: (CupertinoDialog.() -> Unit)?
    ) {
        with(tipsDelegate) { showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener) }
    }

}
