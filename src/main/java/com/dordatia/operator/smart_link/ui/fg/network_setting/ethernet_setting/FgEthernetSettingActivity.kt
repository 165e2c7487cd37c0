/*
 * Ethernet version of the address screen. It uses the base adapter and loadEthernetSettingData for
 * the rows, and turns the switch row into eth0 commands on save. save checks the static fields and
 * builds one or two commands. It then sends them through FgInfo on IO and reports the result with
 * a tip. On success it sets RESULT_OK and finishes once the tip is closed.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.RegexUtils
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.fg.network_setting.NetworkAddressSettingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FlexGateway 以太网 IP 设置：自动获取（DHCP）或静态地址、掩码、网关、DNS1/2。
 * 保存为 mset eth0.ip / eth0.dns，然后 msave 并重启网关。
 */
class FgEthernetSettingActivity : NetworkAddressSettingActivity(R.string.sl_lbl_ethernet_setting) {

    companion object {
        fun getIntent(context: Context) = Intent(context, FgEthernetSettingActivity::class.java)
    }

    override val listAdapter = AddressSettingAdapter()

    override suspend fun loadList(): Flow<List<BaseNode>> = loadEthernetSettingData()

    /**
     * Static: "eth0.ip ip mask gw" and "eth0.dns dns1 dns2". DHCP: eth0.ip all zeros, as the
     * gateway reports it.
     */
    override fun save() {
        // Without a switch row there is nothing to save, and Save does nothing.
        val switchNode = listAdapter.data.filterIsInstance<SwitchOptionNode>().firstOrNull() ?: return
        val commands = arrayListOf<String>()
        if (switchNode.isExpanded) {
            // Values come from the switch's children, which the editor updates in place whether or
            // not they are shown.
            fun v(key: String) = switchNode.children.find { it.key == key }?.content
            val ip = v("sIP"); val mask = v("sMask"); val gw = v("sGw")
            // IP, mask and gateway are all required. For example, a mask of "255.255.255" stops
            // the save with a format tip.
            if (!RegexUtils.isIP(ip) || !RegexUtils.isIP(mask) || !RegexUtils.isIP(gw)) {
                showTipsWillUserClose(getString(R.string.common_formatter_error))
                return
            }
            commands += "eth0.ip $ip $mask $gw"
            val dns = listOf(v("DNS1"), v("DNS2")).filter { RegexUtils.isIP(it) }
            if (dns.isNotEmpty()) commands += "eth0.dns ${dns.joinToString(" ")}"
        } else {
            commands += "eth0.ip 0.0.0.0 0.0.0.0 0.0.0.0"
        }
        showLoading(getString(R.string.saving))
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // Any exception counts as a failed save. commitSave gets true here, unlike the
                // save on the network switch screen.
                runCatching { FgInfo.mSet(*commands.toTypedArray()).commitSave(true) }.getOrDefault(false)
            }
            if (ok) {
                setResult(Activity.RESULT_OK)
                // The tip's close callback finishes the activity, so the user sees the tip first.
                showTipsWillUserClose(getString(R.string.common_save_success), iconRes = R.drawable.ic_success_1) {
                    finish()
                }
            } else {
                showTipsWillUserClose(getString(R.string.common_save_faild))
            }
        }
    }

    /**
     * save finds the rows by this class and SwitchOptionNode through filterIsInstance. A row built
     * as a plain base node would not be found.
     */
    class SecondNode(key: String, title: String, content: String?) : AddressNode(key, title, content)

    class SwitchOptionNode(key: String, title: String, subTitle: String, childNode: List<SecondNode>) :
        SwitchNode(key, title, subTitle, childNode)
}
