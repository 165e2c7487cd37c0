package com.dordatia.operator.ui.fragment.ble

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.bean.ble.BleCommand
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.bleanalysis.BleAnalysis
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.dordatia.operator.util.bleutils.BleReceiveInterface
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Router configuration of the dongle gateway over BLE: the SSID and password of the Wi-Fi the
 * gateway joins. Save sends {"setAp":{"enDHCP":1,"enDNS":1,"ssid":..,"pwd":..}} (type 0x0C)
 * through the host activity's BLE queue; the gateway answers {"r":0} and reconnects to the router.
 */
class ConfigRouteFragment : BaseSupportFragment() {

    companion object {
        /** Packet type of the Wi-Fi client (router) settings. */
        private const val TYPE_SET_AP: Byte = 0x0C
        /** Limits of an SSID (bytes) and a WPA password (characters). */
        private const val SSID_MAX_BYTES = 32
        private const val PWD_MIN = 8
        private const val PWD_MAX = 64

        @JvmStatic
        fun newInstance(): ConfigRouteFragment {
            return ConfigRouteFragment()
        }
    }

    private var ssidEt: EditText? = null
    private var pwdEt: EditText? = null
    private var phoneWifiTv: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_config_route, container, false)
        val toolBar = view.findViewById<MyToolBar>(R.id.toolbar)
        toolBar.setTvCenter(getString(R.string.config_route_title))
        toolBar.setLeftText(getString(R.string.common_back))
        toolBar.tvLeftIcon.setOnClickListener { pop() }
        toolBar.setRightText(getString(R.string.common_save))
        toolBar.tvRightIcon.setOnClickListener { onSave() }

        ssidEt = view.findViewById(R.id.ssidEt)
        pwdEt = view.findViewById(R.id.pwdEt)
        phoneWifiTv = view.findViewById(R.id.phoneWifiTv)
        view.findViewById<CheckBox>(R.id.showPwdCb).setOnCheckedChangeListener { _, isChecked ->
            pwdEt?.apply {
                inputType = InputType.TYPE_CLASS_TEXT or if (isChecked) {
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                setSelection(text.length)
            }
        }
        // The gateway's current router, when its status reply carries it.
        currentSetting()?.let { json ->
            ssidEt?.setText(json.stringOf("ssid"))
            pwdEt?.setText(json.stringOf("pwd"))
        }
        showPhoneWifi()
        return view
    }

    /** The gateway status last read over BLE as JSON; null when none was read. */
    private fun currentSetting(): JsonObject? = runCatching {
        JsonParser().parse(BleAnalysis.getInstance().gatewayStatusInfoStr).asJsonObject
    }.getOrNull()

    private fun JsonObject.stringOf(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** The Wi-Fi the phone is on; a tap copies its name into the SSID field. */
    private fun showPhoneWifi() {
        val wifiManager =
            context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val ssid = runCatching {
            @Suppress("DEPRECATION")
            wifiManager?.connectionInfo?.ssid?.replace("\"", "")
        }.getOrNull()
        // Without the location permission Android reports "<unknown ssid>".
        if (ssid.isNullOrEmpty() || ssid == WifiManager.UNKNOWN_SSID.replace("\"", "")
            || ssid.startsWith("<")
        ) {
            phoneWifiTv?.visibility = View.GONE
            return
        }
        phoneWifiTv?.apply {
            visibility = View.VISIBLE
            text = "${getString(R.string.current_connected_wifi)}: $ssid"
            setOnClickListener {
                ssidEt?.setText(ssid)
                ssidEt?.setSelection(ssid.length)
            }
        }
    }

    private fun onSave() {
        val context = context ?: return
        val ssid = ssidEt?.text?.toString()?.trim { it < ' ' } ?: ""
        val pwd = pwdEt?.text?.toString() ?: ""
        if (ssid.isEmpty() || ssid.toByteArray(Charsets.UTF_8).size > SSID_MAX_BYTES) {
            context.showTipsWillUserClose(getString(R.string.invalid_ssid))
            return
        }
        // An open network has no password; WPA needs 8 to 64 characters.
        if (pwd.isNotEmpty() && pwd.length !in PWD_MIN..PWD_MAX) {
            context.showTipsWillUserClose(getString(R.string.config_route_pwd_length))
            return
        }
        val connecter = getConnecter()
        if (connecter == null) {
            context.showTipsWillUserClose(getString(R.string.ble_function_not_available))
            return
        }
        CupertinoDialog(context).apply {
            setIconResource(R.drawable.ic_login_error_hint)
            setMessage(getString(R.string.config_route_save_prompt))
            setLeftButton(getString(R.string.common_cancel))
            setRightButton(getString(R.string.common_save)) {
                // The gateway gets its address and DNS by DHCP on the router it joins.
                val setAp = JsonObject().apply {
                    addProperty("enDHCP", 1)
                    addProperty("enDNS", 1)
                    addProperty("ssid", ssid)
                    addProperty("pwd", pwd)
                }
                val root = JsonObject().apply { add("setAp", setAp) }
                val command = BleProtocol.getCommandByContent(
                    root.toString().toByteArray(Charsets.UTF_8), TYPE_SET_AP
                )
                showLoading(getString(R.string.saving))
                connecter.sendCommand(BleCommand(command, uuid))
            }
            show()
        }
    }

    /** The host activity's BLE link; null when the host is no BleConnecter. */
    private fun getConnecter(): BleConnecter? = activity as? BleConnecter

    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()?.addReceiveListener(bleReceiveInterface)
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getConnecter()?.removeReceiveListener(bleReceiveInterface)
    }

    /** Replies come on the BLE thread; only the answer to the setAp command is read here. */
    private val bleReceiveInterface: BleReceiveInterface = object : BleReceiveInterface {
        override fun receiveFromBle(command: ByteArray, response: ByteArray) {
            if (BleProtocol.getDataType(command) != TYPE_SET_AP) return
            val content = BleProtocol.getDataContent(response)
            val success = BleProtocol.getDataType(response) == TYPE_SET_AP && content != null &&
                    BleProtocol.isSuccessResponse(String(content, Charsets.UTF_8))
            activity?.runOnUiThread { onSaved(success) }
        }

        override fun commandTimeOut(command: ByteArray, errStr: String) {
            if (BleProtocol.getDataType(command) != TYPE_SET_AP) return
            activity?.runOnUiThread {
                cancelTips()
                context?.showTipsWillUserClose(getString(R.string.command_timeout_warn))
            }
        }
    }

    private fun onSaved(success: Boolean) {
        cancelTips()
        val context = context ?: return
        if (!success) {
            context.showTipsWillUserClose(getString(R.string.common_save_faild))
            return
        }
        // Saved: the gateway now reconnects to the router; back to the network page.
        LinkitDialog(context)
            .setTitleIcon(getString(R.string.fa_save))
            .setContent(getString(R.string.config_route_hint_save))
            .setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                override fun onClick() {
                    pop()
                }

                override fun onCancel() {
                }
            })
            .showMyDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ssidEt = null
        pwdEt = null
        phoneWifiTv = null
    }
}
