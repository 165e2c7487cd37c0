/*
 * Shows a gateway's status as a console-style list and leads to its network, inverter and more
 * screens. The ten rows in showStatusArray are built once in onCreate, in a fixed order, and the
 * same list is passed to the view model's showStatus on each refresh. The list that the view
 * model's showStatusLiveData then delivers is bound by ConsoleAdapter; a null delivery shows a
 * failure tip instead. refreshStatus disables the status button and shows the spinner, and the
 * observer turns both back off. The inverter button chooses an inverter repository and screen from
 * the gateway's protocol data in DgInfo. onDestroy disconnects the link and cancels the coroutine
 * scope.
 */
package com.dordatia.operator.smart_link.ui.dg

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.DgLinkInvAsciiRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.DgLinkInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.dg.more.DgMoreActivity
import com.dordatia.operator.smart_link.ui.dg.network.setting.NetworkSettingActivity
import com.dordatia.operator.smart_link.ui.dg.inv_1p.OnePInvActivityJ
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity
import com.dordatia.operator.smart_link.ui.inv.Solar4InvActivity
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.StartUpgradeActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import java.util.Date
import java.util.LinkedList
import kotlinx.android.synthetic.main.activity_dg_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines launched with launch() in the listeners run in the MainScope this class delegates to,
 * and cancel() in onDestroy stops them. The Tips delegate supplies showLoading, cancelTips and
 * showTipsWillUserClose.
 */
class DgMainActivity: KeepScreenOnActivity(), CoroutineScope by MainScope(), Tips by TipsDelegate() {

    companion object {
        //Current Time
        const val CURRENT_TIME = "CURRENT_TIME"

        /**
         * Key strings stored in Item.key, so a status row can be found by key instead of by its
         * position in showStatusArray.
         */
        const val CLOUD_SERVER = "CLOUD_SERVER"
        const val CLOUD_STATUS = "CLOUD_STATUS"
        const val INTERNET_PORT = "INTERNET_PORT"
        const val WIFI_SSID = "WIFI_SSID"
        const val INTERNET_STATUS = "INTERNET_STATUS"
        const val INVERTER_CLOCK = "INVERTER_CLOCK"
        const val INVERTER_ID = "INVERTER_ID"
        const val BAUD_RATE = "BAUD_RATE"
    }

    /**
     * One console row. valueType records the kind of value the row holds (Date, String or Int).
     * name is the coloured label. value is a mutable builder that the adapter binds directly, so
     * text appended to it changes what the row shows.
     */
    data class Item(
        val valueType: Class<*>,
        val key: String,
        var name: SpannableString,
        val value: SpannableStringBuilder,
        var valueStringRes: Int? = null
    )
    /**
     * Nullable until onCreate assigns it, so calls on it use ?. except inside the observer that it
     * owns.
     */
    var viewModel: DgMainViewModel? = null
    /**
     * Row order is fixed by initShowStatusData, and refreshStatus relies on index 0 being the
     * current-time row, so that method must run before any refresh.
     */
    private val showStatusArray = LinkedList<Item>()
    private var consoleAdapter = ConsoleAdapter()

    /**
     * Binds an Item to item_console, with the label in nameTv and the value builder in valueTv, so
     * the spans set on both are kept.
     */
    class ConsoleAdapter: BaseQuickAdapter<Item, BaseViewHolder>(R.layout.item_console) {
        override fun convert(holder: BaseViewHolder, item: Item) {
            holder.setText(R.id.nameTv, item.name)
            // Appends to item.value itself, so the appended text stays in the item after binding;
            // valueStringRes is cleared so a later bind of the same item does not append it again.
            item.valueStringRes?.also {
                item.value.append(context.getString(it))
                item.valueStringRes = null
                holder.setText(R.id.valueTv, item.value)
            } ?: also {
                holder.setText(R.id.valueTv, item.value)
            }
        }
    }

    /**
     * setContentView must come before any synthetic view access below. The first status request is
     * made from onResume, which runs after this method, not from here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dg_main)
        setSupportActionBar(titleBar)
        // connectStatusLayout receives this activity's lifecycle events as an observer.
        lifecycle.addObserver(connectStatusLayout)
        // The TITLE extra also serves as the gateway name: it is passed to showStatus and its
        // prefix picks the network type below.
        title = intent.getStringExtra("TITLE")
        consoleRv.adapter = consoleAdapter

        viewModel = ViewModelProviders.of(this)[DgMainViewModel::class.java]

        initShowStatusData()
        // The spinner is on from the start, and only the showStatusLiveData observer turns it off.
        swipeRefreshLayout.isRefreshing = true

        swipeRefreshLayout.setOnRefreshListener {
            refreshStatus()
        }
        // A non-null list is shown at once, but the button and spinner are released only a second
        // later, so a refresh cannot be requested again immediately. A null list is treated as a
        // failed read: a tip is shown and the controls are released at once.
        viewModel?.showStatusLiveData?.observe(this) { list ->
            list?.also {
                consoleAdapter.setList(it)
                // The one-second delay runs in the view model's scope. isActive is checked so the
                // views are not touched if that scope was cancelled during the wait.
                viewModel!!.launch {
                    delay(1000)
                    if (isActive)
                        withContext(Dispatchers.Main) {
                            showStatusBtn.isClickable = true
                            swipeRefreshLayout.isRefreshing = false
                        }
                }
            } ?: also {
                showTipsWillUserClose(
                    getString(R.string.sl_get_gateway_data_failed),
                    R.string.common_ok
                )
                showStatusBtn.isClickable = true
                swipeRefreshLayout.isRefreshing = false
            }
        }

        // The button text names the next action: while the group is hidden, it reads as the
        // exit-full-screen label.
        fullscreenBtn.setOnClickListener {
            if (fullScreenHiddenGroup.isShown) {
                fullscreenBtn.text = getString(R.string.fg_main_exit_full_screen)
                fullScreenHiddenGroup.visibility = View.GONE
            } else {
                fullscreenBtn.text = getString(R.string.fg_main_full_screen)
                fullScreenHiddenGroup.visibility = View.VISIBLE

            }
        }

        showStatusBtn.setOnClickListener {
        refreshStatus()
        }

        // The network type comes from the title prefix. "CUGW" sends 2 (eth) for both NETS and
        // NETU, and "WFGW" sends 1 (wifi). Any other or missing title opens nothing, but the
        // loading tip is still cancelled.
        internetSettingBtn.setOnClickListener {
            showLoading()
            // The IO launch switches straight back to Main, so the intent reading and
            // startActivityForResult all run on the main thread.
            launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    val name = intent.getStringExtra("TITLE")
                    name?.also {
                        if (name.startsWith("CUGW")) {
                            val intent = Intent(
                                this@DgMainActivity,
                         NetworkSettingActivity::class.java
                            )
                            intent.putExtra("NETS", 2) // 01-wifi, 02-eth
                            intent.putExtra("NETU", 2) // 01-wifi, 02-eth
                            startActivityForResult(intent, 21514)
                        } else if (name.startsWith("WFGW")) {
                            val intent = Intent(
                                this@DgMainActivity,
                         NetworkSettingActivity::class.java
                            )
                            intent.putExtra("NETS", 1) // 01-wifi, 02-eth
                            intent.putExtra("NETU", 1) // 01-wifi, 02-eth
                            startActivityForResult(intent, 21514)
                        }
                    }
                    cancelTips()
                }
            }
        }

        // Checks the upgrade status first, then resolves exactly one gateway protocol, sets up the
        // inverter repository for it, and opens the inverter screen that matches the protocol
        // type.
        invSettingBtn.setOnClickListener {
            showLoading()
            launch(Dispatchers.IO) {
                // A null view model or a null result counts as not upgrading, because only an
                // explicit true passes the comparison.
                val isUpgrade = viewModel?.queryUpgradeStatusAsync()?.await() == true
                // 判断是否正在升级中
                if (isUpgrade) {
                    cancelTips()
                    startActivity(Intent(
                        this@DgMainActivity,
               StartUpgradeActivity::class.java
                    ).apply {
                        // Sends a Modbus id list holding the single id 1 to the upgrade screen.
                        putExtra("MODEBUS_ID_LIST", intArrayOf(1))
                    })
                    return@launch
                }

                // A protocol is used only when the array has exactly one entry. For example, a
                // size of 2 or 0, or a null array, leaves protocol null, and the dg_no_pid tip is
                // shown.
                val protocolArray = DgInfo.getGwProtocolArray()
                val protocol = if (protocolArray?.size == 1)
                    protocolArray.getOrNull(0) else null
                val pid = protocol?.pId
                if (protocol == null || pid == null) {
                    withContext(Dispatchers.Main) {
                        if (isActive)
                            showTipsWillUserClose(
                                getString(R.string.dg_no_pid)
                            )
                    }
                    return@launch
                }

                // ProtocolManager.currentProtocolNumber and InvRepository.repository are shared,
                // process-wide state that the inverter screens opened below read, so they must be
                // set before startActivity.
                ProtocolManager.currentProtocolNumber = pid.toLong()
                val dgGwInfo = DgInfo.dgGwInfo
                // A modSf of 1 selects the ASCII repository. Any other value, or a null dgGwInfo,
                // selects DgLinkInvRepository.
                if (dgGwInfo?.modSf == 1) { // ASCII
                    //手动设置pid为-1
                    ProtocolManager.currentProtocolNumber = -1
                    InvRepository.repository = DgLinkInvAsciiRepository()
                } else {
                    InvRepository.repository = DgLinkInvRepository()
                }

                // The Modbus id comes from the first idL entry's s. If idL is null or empty, or s
                // is null, the new repository keeps its own modbusId.
                protocol.idL?.getOrNull(0)?.s?.also { s ->
                    InvRepository.repository?.modbusId = s
                }

                withContext(Dispatchers.Main) {
                    if (isActive) {
                        // Type 530 opens Solar4InvActivity and type 517 opens InvMainActivity,
                        // both with the TITLE extra passed on. Every other type opens
                        // OnePInvActivityJ without a title.
                        when (protocol.type) {
                            530 -> {
                                startActivity(
                                    Intent(
                                        this@DgMainActivity,
                                        Solar4InvActivity::class.java
                                    ).apply {
                                        putExtra(
                                            "TITLE",
                                            intent.getStringExtra("TITLE")
                                        )
                                    }
                                )
                            }
                            517 -> {
                                startActivity(
                                    Intent(
                                        this@DgMainActivity,
                                        InvMainActivity::class.java
                                    ).apply {
                                        putExtra(
                                            "TITLE",
                                            intent.getStringExtra("TITLE")
                                        )
                                    }
                                )
                            }
                            else -> {
                                startActivity(
                                    Intent(
                                        this@DgMainActivity,
                                        OnePInvActivityJ::class.java
                                    )
                                )
                            }
                        }
                        cancelTips()
                    }
                }
            }
        }
        // Opens DgMoreActivity directly, without a loading tip or status check.
        moreBtn.setOnClickListener {
            startActivity(Intent(this, DgMoreActivity::class.java))
        }
    }

    /**
     * Refreshing here covers both the first display after onCreate and each return from the
     * screens opened by this one.
     */
    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    /**
     * Passes the same showStatusArray each time, so the row objects and their value builders are
     * reused rather than rebuilt.
     */
    private fun refreshStatus() {
        swipeRefreshLayout.isRefreshing = true
        showStatusBtn.isClickable = false
        // Swaps the time row's label from the "<- " prefix set in initShowStatusData to "-> ". For
        // example, "<- Refresh  :" becomes "-> Refresh  :" (the word comes from common_Refresh),
        // still in green.
        showStatusArray[0].name = SpannableString("-> ${getString(R.string.common_Refresh)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        viewModel?.showStatus(intent.getStringExtra("TITLE"), showStatusArray)
    }

    /**
     * The toolbar's home arrow finishes the activity. super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Makes the same showStatus request as refreshStatus but leaves the spinner, the button and
     * the time label unchanged.
     */
    private fun initData() {
        viewModel?.showStatus(intent.getStringExtra("TITLE"), showStatusArray)
    }

    /**
     * Adds ten rows in display order: time, model, SN, firmware, cloud server, cloud status,
     * internet port, WiFi SSID, connection status and baud rate. Calling it a second time would
     * append duplicates after them. Each label has a green span over its whole text.
     */
    private fun initShowStatusData() {
        val currentTimeName = SpannableString("<- ${getString(R.string.common_Refresh)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        // A zero-length SPAN_INCLUSIVE_INCLUSIVE span at 0 grows over text inserted at its edges,
        // so any value appended later is drawn in white.
        val currentTimeValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        // The time row's label starts with "<- ", which refreshStatus changes to "-> " on every
        // refresh.
        showStatusArray.add(Item(Date::class.java, CURRENT_TIME, currentTimeName, currentTimeValue))

        val mdlName = SpannableString("${getString(R.string.common_model)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val mdlValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        showStatusArray.add(Item(String::class.java, "mdl", mdlName, mdlValue))

        val snName = SpannableString("SN  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val snValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        showStatusArray.add(Item(String::class.java, "sn", snName, snValue))

        val fwVerName = SpannableString("${getString(R.string.common_firmware)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val fwVerValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        showStatusArray.add(Item(String::class.java, "fwVer", fwVerName, fwVerValue))

        val cloudServerName = SpannableString("${getString(R.string.fgmain_server)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val cloudServerValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        showStatusArray.add(Item(String::class.java, CLOUD_SERVER, cloudServerName, cloudServerValue))

        val statusName = SpannableString("${getString(R.string.fgmain_status)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        // This builder, unlike most value builders, gets no colour span, so the colour of the
        // status text depends on whatever spans come with the text appended to it.
        val statusValue = SpannableStringBuilder()
        showStatusArray.add(Item(String::class.java, CLOUD_STATUS, statusName, statusValue))

        val internetName = SpannableString("${getString(R.string.fgmain_internet)}  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        // As with the cloud-status row, no white span is set, so the internet-port value takes its
        // colour from the appended text.
        val internetValue = SpannableStringBuilder()
        showStatusArray.add(Item(String::class.java, INTERNET_PORT, internetName, internetValue))

        val wifiSsidName = SpannableString("WiFi SSID  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val wifiSsidValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        showStatusArray.add(Item(String::class.java, WIFI_SSID, wifiSsidName, wifiSsidValue))

        val internetConnectStatusName = SpannableString("Connection Status  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val internetConnectStatusValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        showStatusArray.add(Item(String::class.java, INTERNET_STATUS, internetConnectStatusName, internetConnectStatusValue))

        val baudRateName = SpannableString(getString(R.string.fgmain_baud_rate) + "  :").also {
            it.setSpan(
                ForegroundColorSpan(Color.GREEN),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val baudRateValue = SpannableStringBuilder().also {
            it.setSpan(ForegroundColorSpan(Color.WHITE), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        // The baud-rate row is the only one typed as Int.
        showStatusArray.add(Item(Int::class.java, BAUD_RATE, baudRateName, baudRateValue))
    }

    /**
     * Disconnects the shared link repository, dismisses any open tip, and cancels this activity's
     * MainScope, which stops the coroutines still running from the button listeners.
     */
    override fun onDestroy() {
        super.onDestroy()
        LinkRepository.repository?.disconnect()
        cancelTips()
        cancel()
    }
}
