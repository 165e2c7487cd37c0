/*
 * Supplies the Wi-Fi page of the gateway network details. NetworkInfoActivity does the work; this
 * subclass only sets the title and names four DgGwInfo fields, each with a label string resource.
 */
package com.dordatia.operator.smart_link.ui.dg.network

import android.os.Bundle
import com.dordatia.operator.R

/**
 * 网关 Wi-Fi 网络详情
 */
class WiFiInfoActivity : NetworkInfoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.dg_wifi_module_info)
    }

    // 字段名（反射读取 DgGwInfo）与显示名
    override fun getBasicInfoList(): List<Pair<String, Any>> = listOf(
        "ssid" to R.string.dgset_wifi_ssid,
        "rssi" to R.string.dginfo_cellular_rssi,
        "sIp" to R.string.common_eth_ipaddr,
        "sMask" to R.string.common_eth_mask
    )
}
