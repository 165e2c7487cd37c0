/*
 * Reuses NetworkInfoActivity with a cellular title and a list that pairs DgGwInfo property names
 * with the string resources used as their labels.
 */
package com.dordatia.operator.smart_link.ui.dg.network

import android.os.Bundle
import com.dordatia.operator.R

/**
 * 网关蜂窝网络详情
 */
class CellularInfoActivity : NetworkInfoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, so this title is applied after the base class finishes its
        // setup.
        title = getString(R.string.dginfo_cellular_info)
    }

    // 字段名（反射读取 DgGwInfo）与显示名
    override fun getBasicInfoList(): List<Pair<String, Any>> = listOf(
        "cus" to R.string.dginfo_cellular_model_status,
        "rssi" to R.string.dginfo_cellular_rssi,
        "ber" to R.string.dginfo_cellular_ber,
        "css" to R.string.dginfo_cellular_css,
        "cusd" to R.string.dg_cusd,
        "pses" to R.string.dginfo_cellular_pses,
        "psgs" to R.string.dginfo_cellular_psgs,
        "rt" to R.string.dg_rt,
        "simt" to R.string.dginfo_cellular_sim_type
    )
}
