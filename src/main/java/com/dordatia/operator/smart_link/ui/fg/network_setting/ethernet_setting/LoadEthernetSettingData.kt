/*
 * Builds the ethernet settings tree for the list adapter. When the returned flow is collected, it
 * refreshes the eth0.ip entry in FgInfo and reads the cached eth0.ip and eth0.dns arrays. It then
 * emits one list holding a single switch node, whose five children show the address, mask, gateway
 * and two DNS servers. Nothing runs until collection, and each collection repeats the refresh.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting

import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting.FgEthernetSettingActivity.SecondNode
import com.dordatia.operator.smart_link.ui.fg.network_setting.ethernet_setting.FgEthernetSettingActivity.SwitchOptionNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend fun loadEthernetSettingData(): Flow<List<BaseExpandNode>> {
    return flow {
        // Refresh the cached eth0.ip value; a failure falls back to whatever is cached
        runCatching {
            FgInfo.sendAndTryCacheResult("mget eth0.ip")
        }
        // Positions 0, 1 and 2 of eth0.ip are read as address, mask and gateway; eth0.dns is not
        // refreshed above, so it comes from the cache only.
        val ipArr = FgInfo.getOtherInfoByKey<Array<String>>("eth0.ip")
        val dnsArr = FgInfo.getOtherInfoByKey<Array<String>>("eth0.dns")
        val secondNodes = arrayListOf<SecondNode>()
        secondNodes.add(
            SecondNode(
                key = "sIP",
                title = Utils.getApp().getString(R.string.common_eth_ipaddr),
                content = ipArr?.getOrNull(0),
            )
        )
        secondNodes.add(
            SecondNode(
                key = "sMask",
                title = Utils.getApp().getString(R.string.common_eth_mask),
                content = ipArr?.getOrNull(1),
            )
        )
        secondNodes.add(
            SecondNode(
                key = "sGw",
                title = Utils.getApp().getString(R.string.common_gateway),
                content = ipArr?.getOrNull(2),
            )
        )
        // DNS entries fall back to an empty string, while the three address entries above pass
        // null when the array or that position is absent.
        secondNodes.add(
            SecondNode(
                key = "DNS1",
                title = Utils.getApp().getString(R.string.dg_dns1),
                content = dnsArr?.getOrNull(0).orEmpty(),
            )
        )
        secondNodes.add(
            SecondNode(
                key = "DNS2",
                title = Utils.getApp().getString(R.string.dg_dns2),
                content = dnsArr?.getOrNull(1).orEmpty(),

                )
        )
        val node = SwitchOptionNode(
            key = "enDHCP",
            title = Utils.getApp().getString(R.string.ip_auto),
            subTitle = Utils.getApp().getString(R.string.common_static),
            childNode = secondNodes,
        )
        node.isExpanded = ipArr?.getOrNull(0).orEmpty() != "0.0.0.0"
        emit(listOf<BaseExpandNode>(node))
    }

}
