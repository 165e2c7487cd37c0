/*
 * Gives NetworkInfoFragment the cellular module's page: a title and a fixed list of info entries.
 * Each entry is a Triple of a Class, a key and a string resource id. The base fragment receives
 * the gateway MAC through arguments.
 */
package com.dordatia.operator.mvp.dongle_gateway.network.cellular

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.mvp.dongle_gateway.network.NetworkInfoFragment

class CellularInfoFragment: NetworkInfoFragment() {

    companion object{
        @JvmStatic
        fun newInstance(mac:String?) = CellularInfoFragment().apply {
            arguments = Bundle().apply {
                putString("BLE_MAC", mac)
            }
        }
    }

    /**
     * The title is resolved on each read, so it needs the fragment to be attached to a context.
     */
    override val title: String
        get() = getString(R.string.dginfo_cellular_info)

    /**
     * There are seventeen entries, nine typed Int and eight String. The last one, "rt" with
     * R.string.dg_rt, is the only entry the Wi-Fi page has.
     */
    override val basicInfoList: List<Triple<Class<*>, String, Any>> = listOf(
        Triple(Int::class.java,"cus",R.string.dginfo_cellular_model_status),
        Triple(Int::class.java,"cusd",R.string.dg_cusd),
        Triple(String::class.java,"cgmr",R.string.dginfo_cellular_model_version),
        Triple(Int::class.java,"simt",R.string.dginfo_cellular_sim_type),
        Triple(String::class.java,"imei",R.string.dginfo_cellular_model_IMEI),
        Triple(String::class.java,"iccid",R.string.dginfo_cellular_sim_iccid),
        Triple(String::class.java,"imsi",R.string.dginfo_cellular_sim_imsi),
        Triple(String::class.java,"act",R.string.dginfo_cellular_network_type),
        Triple(String::class.java,"band",R.string.dginfo_cellular_band),
        Triple(String::class.java,"oper",R.string.dginfo_cellular_oper),
        Triple(String::class.java,"ip",R.string.dginfo_cellular_ip),
        Triple(Int::class.java,"rssi",R.string.dginfo_cellular_rssi),
        Triple(Int::class.java,"ber",R.string.dginfo_cellular_ber),
        Triple(Int::class.java,"css",R.string.dginfo_cellular_css),
        Triple(Int::class.java,"psgs",R.string.dginfo_cellular_psgs),
        Triple(Int::class.java,"pses",R.string.dginfo_cellular_pses),
        Triple(Int::class.java,"rt",R.string.dg_rt)
    )


}
