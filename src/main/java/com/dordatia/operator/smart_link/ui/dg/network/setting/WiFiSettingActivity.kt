/*
 * Shows and edits a Wi-Fi configuration as an expandable list with SSID and password rows, a DHCP
 * switch whose child rows hold a static IP, gateway and mask, and a DNS switch whose one child row
 * holds a DNS server. refreshList loads the current values from DgInfo on an IO coroutine and then
 * rebuilds the list on the main thread. Row clicks open edit dialogs that write straight into the
 * node objects, so nothing reaches the device until Save. Save walks those nodes, drops static
 * fields for automatic modes and compares the result with DgInfo.dgGwInfo. It then sends the
 * settings as JSON to WiFiSettingSaveActivity, and the return from that screen triggers another
 * refreshList.
 */
package com.dordatia.operator.smart_link.ui.dg.network.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.dg.model.SetAp
import com.dordatia.operator.smart_link.ui.dg.model.SetWiFiInfo
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.Gson
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tips is delegated to TipsDelegate and supplies the showTips* calls. MainScope makes launch start
 * on the main thread, and the scope is cancelled in onDestroy.
 */
class WiFiSettingActivity : KeepScreenOnActivity(), Tips by TipsDelegate(), CoroutineScope by MainScope() {

    val wifiListAdapter = WifiListAdapter()
    private lateinit var viewModel: CellularSettingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dg_wifi_setting)
        setSupportActionBar(findViewById(R.id.titleBar))
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        viewModel = ViewModelProviders.of(this).get(CellularSettingViewModel::class.java)
        // The adapter is attached before the first refreshList, so setList always has a
        // RecyclerView to update.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = wifiListAdapter
        // The swipe gesture is turned off, so the spinner appears only when refreshList sets
        // isRefreshing.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        refreshList()

        // position indexes the adapter's data list, and the node type found there decides which
        // editor opens. Taps on any other row do nothing.
        wifiListAdapter.setOnItemClickListener { _, _, position ->
            val node = wifiListAdapter.data[position]
            when {
                // Tapping a switch row toggles static and automatic mode, the same as pressing the
                // switch itself.
                node is SwitchOptionNode<*>
                -> wifiListAdapter.expandOrCollapse(position)
                node is SecondNode<*>
                        && node.key is String
                        && arrayOf(S_IP, S_GW, S_DNS, S_MASK).contains(node.key)
                -> {
                    val dialog = ConfigEditDialog(this)
                    dialog.setTitle(node.name)
                    dialog.setContent((if (node.value.isNullOrBlank()) "0.0.0.0" else node.value)!!)
                    dialog.setOnOkClickListener {
                        val content = dialog.getContent()
                        // Blank input returns without a tip and leaves the node unchanged.
                        if (content.isNullOrBlank())
                            return@setOnOkClickListener
                        // 检查ip格式是否正确
                        val pattern =
                            Pattern.compile("(((25[0-5])|(2[0-4]\\d)|(1\\d{2})|([1-9]?\\d))\\.){3}((25[0-5])|(2[0-4]\\d)|(1\\d{2})|([1-9]?\\d))\$")
                        if (!pattern.matcher(content).matches()) {
                            showTipsByDialog("Illegal input", null)
                        } else {
                            if (node.key != S_MASK) {
                                val nums = content.split(Regex("\\."))
                                if (nums.getOrNull(0)?.toIntOrNull() ?: 0 !in 1..223) {
                                    showTipsByDialog("First ip must in 1~223", null)
                                    return@setOnOkClickListener
                                }
                            }
                            // Only the in-memory node changes here. Save later reads the value
                            // back from this node.
                            node.value = content
                            wifiListAdapter.notifyItemChanged(position)
                        }
                    }
                    dialog.showMyDialog("ze_ip")
                }
                node is OptionNode<*>
                        && node.key is String
                        && arrayOf(SSID, PWD).contains(node.key)
                -> {
                    when (node.key) {
                        SSID -> {
                            var currentSsid = ""
                            val wifiManager =
                                applicationContext.getSystemService(Context.WIFI_SERVICE)
                            // The current SSID is read only while Wi-Fi is enabled, and its
                            // surrounding double quotes are removed. Otherwise the hint shows an
                            // empty name.
                            if (wifiManager is WifiManager && wifiManager.isWifiEnabled) {
                                currentSsid = wifiManager.connectionInfo.ssid.replace("\"", "")
                            }
                            val context = this
                            val dialog = EditTextDialog(context)
                            val currentWifiSpannable = SpanUtils()
                                .append("${getString(R.string.current_connected_wifi)}:")
                                .append(currentSsid).setClickSpan(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.colorPrimary
                                    ), true
                                ) {
                                    // Tapping the highlighted SSID in the message copies it into
                                    // the edit field.
                                    dialog.setValue(currentSsid)
                                }
                                .create()
                            dialog.setTitle(node.name).setMessage(currentWifiSpannable)
                                .setValue(node.value ?: "").setEditTextMaxLength(31)
                                .setOkListener { text ->
                                    val ssid = text.toString().trim { it < ' ' }
                                    // trim drops only leading and trailing characters below a
                                    // space, which are control characters, so ordinary spaces stay
                                    // part of the SSID.
                                    if (ssid.isBlank()) {
                                        showTipsWillUserClose("Illegal input")
                                    } else if (ssid == node.value) {
                                        showTipsByToast("No change", Toast.LENGTH_SHORT)
                                    } else {
                                        node.value = ssid
                                        wifiListAdapter.notifyItemChanged(position)
                                    }
                                }.show()
                        }
                        PWD -> {
                            EditTextDialog(this)
                                .setTitle(node.name)
                                .setValue(node.value ?: "")
                                .setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                .setEditTextMaxLength(63)
                                .setOkListener { text ->
                                    val pwd = text.toString().trim { it < ' ' }
                                    when {
                                        pwd.isBlank() -> {
                                            // 空的彈idalog
                                            showTipsWillUserClose("Illegal input")
                                        }
                                        pwd == node.value -> {
                                            // 沒改動toolcat
                                            showTipsByToast("No change", Toast.LENGTH_SHORT)
                                        }
                                        // The unchanged check runs before the length check, so an
                                        // untouched stored password shorter than 8 gives "No
                                        // change". A new password must be 8 to 63 characters long,
                                        // where 63 comes from the edit length limit.
                                        pwd.length < 8 -> {
                                            showTipsWillUserClose("Illegal input")
                                        }
                                        else -> {
                                            node.value = pwd
                                            wifiListAdapter.notifyItemChanged(position)
                                        }
                                    }
                                }
                                .show()
                        }
                    }
                }
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // The generic menu item menu1 is relabelled as Save. onOptionsItemSelected handles it.
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu1 -> {
                // Each value stays null if no matching node is found in adapter.data.
                var enDHCP: Int? = null
                var enDNS: Int? = null
                var pwd: String? = null
                var sDns: String? = null
                var sGw: String? = null
                var sMask: String? = null
                var sIP: String? = null
                var ssid: String? = null
                for (node in wifiListAdapter.data) {
                    if (node is SwitchOptionNode<*>) {
                        when (node.key) {
                            EN_DHCP -> {
                                // An expanded switch means static mode, so it maps to 0, and a
                                // collapsed switch maps to 1. For example, a DHCP switch showing
                                // its IP rows gives enDHCP = 0.
                                enDHCP = if (node.isExpanded) 0 else 1
                            }
                            EN_DNS -> {
                                enDNS = if (node.isExpanded) 0 else 1
                            }
                        }
                        // Each node matches at most one type branch, so continue skips the later
                        // type checks.
                        continue
                    }
                    if (node is SecondNode<*>) {
                        when (node.key) {
                            S_IP -> {
                                sIP = node.value
                            }
                            S_GW -> {
                                sGw = node.value
                            }
                            S_MASK -> {
                                sMask = node.value
                            }
                            S_DNS -> {
                                sDns = node.value
                            }
                        }
                        continue
                    }
                    if (node is OptionNode<*>) {
                        when (node.key) {
                            SSID -> {
                                // The same control-character trim as the SSID dialog is applied to
                                // both the SSID and the password.
                                ssid = node.value?.trim { it < ' ' }
                            }
                            PWD -> pwd = node.value?.trim { it < ' ' }
                        }
                        continue
                    }
                }
                // Any enDHCP other than 0, including null, sends the static fields as null. With
                // 0, the IP, gateway and mask must all be non-null, or the save stops with a tip.
                if (enDHCP != 0) {
                    sGw = null
                    sIP = null
                    sMask = null
                } else if (sIP == null || sGw == null || sMask == null) {
                    // Static mode must fill in ip gw mask
                    showTipsWillUserClose(getString(R.string.apn_cannot_be_empty))
                    // Returning here ends the save without starting WiFiSettingSaveActivity.
                    return super.onOptionsItemSelected(item)
                }
                // DNS follows the same rule: a custom DNS (enDNS 0) needs sDns, and any other mode
                // sends it as null.
                if (enDNS != 0) {
                    sDns = null
                } else if (sDns == null) {
                    // Please fill in dns
                    showTipsWillUserClose(getString(R.string.apn_cannot_be_empty))
                    return super.onOptionsItemSelected(item)
                }
                // When earlier settings exist, a null SSID or password falls back to the stored
                // one. All eight fields are then compared, and identical settings show "No change"
                // instead of sending. When dgGwInfo is null, the settings are always sent.
                val oldWifiSetting = DgInfo.dgGwInfo
                if (oldWifiSetting != null) {
                    if (ssid == null) {
                        ssid = oldWifiSetting.ssid
                    }
                    if (pwd == null) {
                        pwd = oldWifiSetting.pwd
                    }
                    if (oldWifiSetting.enDHCP == enDHCP
                        && oldWifiSetting.sIp == sIP
                        && oldWifiSetting.sGw == sGw
                        && oldWifiSetting.sMask == sMask
                        && oldWifiSetting.autoDNS == enDNS
                        && oldWifiSetting.sDns == sDns
                        && oldWifiSetting.ssid == ssid
                        && oldWifiSetting.pwd == pwd
                    ) {
                        showTipsByDialog("No change")
                        return super.onOptionsItemSelected(item)
                    }
                }
                // The settings go as Gson JSON of SetWiFiInfo wrapping SetAp under the
                // "CMD_CONTENT" extra. The request code 21429 must match the check in
                // onActivityResult.
                val intent = Intent(this, WiFiSettingSaveActivity::class.java)
                intent.putExtra(
                    "CMD_CONTENT", Gson().toJson(
                        SetWiFiInfo(
                            SetAp(
                                enDHCP,
                                enDNS,
                                pwd,
                                sDns,
                                sGw,
                                sIP,
                                sMask,
                                ssid
                            )
                        )
                    )
                )
                startActivityForResult(intent, 21429)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list reloads for any resultCode, so it shows the device values after each save
        // attempt and replaces any unsaved edits.
        if (requestCode == 21429) {
            refreshList()
        }
    }

    /**
     * Shows the spinner, then fetches on Dispatchers.IO and builds the node tree off the main
     * thread. Only the adapter update and stopping the spinner switch back to Main.
     */
    private fun refreshList() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).run {
            isRefreshing = true
        }
        launch(Dispatchers.IO) {
            // If the scope is already cancelled when this coroutine starts, it skips the fetch.
            if (!isActive) return@launch
            // 獲取資料
            val result = DgInfo.getGwInfo(true)
            // 資料解析
            result?.let {
                val rows = arrayListOf<BaseNode>()
                rows.add(OptionNode(null, key = SSID, name = getString(R.string.dgset_wifi_ssid), value = it.ssid))
                rows.add(OptionNode(null, key = PWD, name = getString(R.string.common_password), value = it.pwd))
                // These three rows become the DHCP switch's children, so they are shown only while
                // the switch is expanded in static mode.
                val staticIpRows = arrayListOf<BaseNode>()
                staticIpRows.add(SecondNode(null, key = S_IP, name = getString(R.string.common_eth_ipaddr), value = it.sIp))
                staticIpRows.add(SecondNode(null, key = S_GW, name = getString(R.string.common_gateway), value = it.sGw))
                staticIpRows.add(SecondNode(null, key = S_MASK, name = getString(R.string.common_eth_mask), value = it.sMask))
                val dhcpSwitch = SwitchOptionNode(
                    staticIpRows,
                    key = EN_DHCP,
                    name = getString(R.string.ip_auto),
                    expandName = getString(R.string.common_static),
                    value = null
                )
                // An enDHCP of exactly 0 starts the switch expanded in static mode. Any other
                // value starts it collapsed in automatic mode.
                dhcpSwitch.isExpanded = it.enDHCP == 0
                rows.add(dhcpSwitch)

                val dnsRows = arrayListOf<BaseNode>()
                dnsRows.add(SecondNode(null, key = S_DNS, name = getString(R.string.dg_dns1), value = it.sDns))
                val dnsSwitch = SwitchOptionNode(
                    dnsRows,
                    key = EN_DNS,
                    name = getString(R.string.common_auto_dns),
                    expandName = getString(R.string.common_custom_dns),
                    value = null
                )
                // An autoDNS of 0 shows the custom DNS row, which mirrors how Save turns the
                // expanded state back into enDNS.
                dnsSwitch.isExpanded = it.autoDNS == 0
                rows.add(dnsSwitch)
                // The adapter and views are touched only on the main thread.
                withContext(Dispatchers.Main) {
                    wifiListAdapter.setList(rows)
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
            } ?: withContext(Dispatchers.Main) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        // Cancelling the MainScope stops a pending refreshList coroutine when it next tries to
        // switch to Main, so it no longer reaches this activity's views.
        cancel()
    }

    companion object {
        /**
         * These keys tag nodes in refreshList. The click handler uses them to pick an editor, and
         * Save uses them to map each node back to a field; EN_DNS's value goes to autoDNS.
         */
        const val SSID = "ssid"
        const val EN_DHCP = "enDHCP"
        const val PWD = "pwd"
        const val S_DNS = "sDns"
        const val S_GW = "sGw"
        const val S_MASK = "sMask"
        const val S_IP = "sIP"
        // dns 自动、静态
        const val EN_DNS = "enDNS"
    }

    /**
     * Child rows under a switch (IP, gateway, mask, DNS). They are drawn by SecondProvider as view
     * type 2.
     */
    data class SecondNode<T>(
        override val childNode: MutableList<BaseNode>?, val key: T?,
        val name: String,
        var value: String?, val operable: Boolean = false
    ) : BaseExpandNode()

    class SecondProvider : BaseNodeProvider() {
        /**
         * This number must equal what WifiListAdapter.getItemType returns for SecondNode.
         */
        override val itemViewType: Int = 2
        override val layoutId: Int = R.layout.item_option_child

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is SecondNode<*>) {
                helper.setText(R.id.tv_key, item.name)
                helper.setText(R.id.tv_value, item.value)
            }
        }
    }

    /**
     * Top-level SSID and password rows. They are drawn by OptionProvider as view type 3.
     */
    data class OptionNode<T>(
        override val childNode: MutableList<BaseNode>?, val key: T?,
        val name: String,
        var value: String?, val operable: Boolean = false
    ) : BaseExpandNode()

    class OptionProvider : BaseNodeProvider() {
        override val itemViewType: Int = 3
        override val layoutId: Int = R.layout.item_option

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is OptionNode<*>) {
                helper.setText(R.id.tv_key, item.name)
                helper.setText(R.id.tv_value, item.value)
            }
        }
    }

    /**
     * isExpanded holds the mode, where expanded means static IP or custom DNS. name labels the
     * collapsed state, expandName labels the expanded state, and refreshList passes value as null.
     */
    data class SwitchOptionNode<T>(
        override val childNode: MutableList<BaseNode>?, val key: T?,
        var name: String,
        var expandName: String,
        var value: String?
    ) : BaseExpandNode()

    class FirstProvider : BaseNodeProvider() {
        override val itemViewType: Int = 1
        override val layoutId: Int = R.layout.item_option_switch

        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is SwitchOptionNode<*>) {
                // The label switches with the state. For example, the DHCP row shows the static
                // label while expanded.
                helper.setText(R.id.tv_key, if (item.isExpanded) item.expandName else item.name)
                helper.getView<SwitchMaterial>(R.id.switchView).run {
                    // A checked switch means automatic mode, which is the collapsed state.
                    isChecked = !item.isExpanded
                    helper.setText(R.id.tv_value, item.value)
                    setOnCheckedChangeListener { buttonView, _ ->
                        if (buttonView.isPressed) {
                            getAdapter()?.expandOrCollapse(helper.adapterPosition)
                        }
                    }
                }
            }
        }
    }

    class WifiListAdapter : BaseNodeAdapter() {
        init {
            addNodeProvider(FirstProvider())
            addNodeProvider(SecondProvider())
            addNodeProvider(OptionProvider())
        }

        /**
         * The returned type picks the provider whose itemViewType matches: 1 for switches, 2 for
         * child rows and 3 for options. Any other node gets -1, which has no registered provider.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when (node) {
                is SwitchOptionNode<*> -> {
                    1
                }
                is SecondNode<*> -> {
                    2
                }
                is OptionNode<*> -> {
                    3
                }
                else -> {
                    -1
                }
            }
        }
    }

}
