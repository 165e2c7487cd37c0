/*
 * Builds the Wi-Fi settings list only from values already cached in FgInfo, with no device request
 * made here. When the flow is collected, it emits one list in a fixed order: the SSID and password
 * as plain option nodes, then a switch node. The switch node's five children hold the static
 * address, mask, gateway and two DNS servers. The SSID and password are hex-decoded back into
 * text, reversing the hex encoding that saveWifiSetting applies.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting

import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting.FgWiFiSettingActivity.OptionNode
import com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting.FgWiFiSettingActivity.SecondNode
import com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting.FgWiFiSettingActivity.SwitchOptionNode
import com.dordatia.operator.smart_link.utils.ConvertUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend fun loadWifiSettingList(): Flow<ArrayList<BaseNode>> {
    return flow {
        val list = arrayListOf<BaseNode>()
        FgInfo.getOtherInfoByKey<String>("wifi.ssid").let {
            // The SSID is stored hex-encoded; "-" means not set
            val value = if (!it.isNullOrBlank() && it != "-") {
                // A value that fails to decode becomes an empty byte array, so the field shows
                // empty instead of throwing; for example the hex 616263 yields abc.
                String(runCatching {
                    ConvertUtils.hex2ByteArray(it)
                }.getOrNull() ?: byteArrayOf())
            } else {
                ""
            }
            list.add(
                OptionNode(
                    key = "ssid",
                    title = Utils.getApp().getString(R.string.dgset_wifi_ssid),
                    content = value,
                )
            )
        }
        FgInfo.getOtherInfoByKey<String>("wifi.pwd").let {
            // Same decoding as the SSID: null, blank or "-" gives an empty field.
            val value = if (!it.isNullOrBlank() && it != "-") {
                String(runCatching {
                    ConvertUtils.hex2ByteArray(it)
                }.getOrNull() ?: byteArrayOf())
            } else {
                ""
            }
            list.add(
                OptionNode(
                    key = "pwd",
                    title = Utils.getApp().getString(R.string.common_password),
                    content = value,
                )
            )
        }
        FgInfo.getOtherInfoByKey<String>("wifi.dhcp").let {
            // Only the exact string "1" means DHCP; null, "0" or any other value is treated as
            // static.
            val isDHCP = it == "1"
            // The static values are read whatever the mode, so the children keep the last stored
            // addresses even while DHCP is on; any of them may be null.
            val ip = FgInfo.getOtherInfoByKey<String>("wifi.ip")
            val mask = FgInfo.getOtherInfoByKey<String>("wifi.mask")
            val gw = FgInfo.getOtherInfoByKey<String>("wifi.gw")
            val dns0 = FgInfo.getOtherInfoByKey<String>("wifi.dns0")
            val dns1 = FgInfo.getOtherInfoByKey<String>("wifi.dns1")
            val secondNodes = arrayListOf<SecondNode>()
            secondNodes.add(
                SecondNode(
                    key = "sIP",
                    title = Utils.getApp().getString(R.string.common_eth_ipaddr),
                    content = ip,
                )
            )
            secondNodes.add(
                SecondNode(
                    key = "sMask",
                    title = Utils.getApp().getString(R.string.common_eth_mask),
                    content = mask,
                )
            )
            secondNodes.add(
                SecondNode(
                    key = "sGw",
                    title = Utils.getApp().getString(R.string.common_gateway),
                    content = gw
                )
            )
            secondNodes.add(
                SecondNode(
                    key = "sDns1",
                    title = Utils.getApp().getString(R.string.dns_first),
                    content = dns0,
                )
            )
            secondNodes.add(
                SecondNode(
                    key = "sDns2",
                    title = Utils.getApp().getString(R.string.dns_second),
                    content = dns1
                )
            )

            val node = SwitchOptionNode(
                key = "enDHCP",
                title = Utils.getApp().getString(R.string.ip_auto),
                subTitle = Utils.getApp().getString(R.string.common_static),
                childNode = secondNodes,
            )
            // Static mode opens the switch node to show its children, while DHCP mode leaves it
            // collapsed.
            node.isExpanded = isDHCP.not()
            list.add(node)
        }
        emit(list)
    }
}
