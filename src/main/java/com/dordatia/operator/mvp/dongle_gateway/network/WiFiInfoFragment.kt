/*
 * Gives NetworkInfoFragment the Wi-Fi module's title and a one-entry info list, a Triple of Int's
 * Class, the key "rt" and R.string.dg_rt.
 */
package com.dordatia.operator.mvp.dongle_gateway.network

import android.os.Bundle
import com.dordatia.operator.R

class WiFiInfoFragment: NetworkInfoFragment() {

    companion object{
        @JvmStatic
        fun newInstance(mac:String?) = WiFiInfoFragment().apply {
            arguments = Bundle().apply {
                // The MAC uses the same "BLE_MAC" argument key as the other network pages.
                putString("BLE_MAC", mac)
            }
        }
    }

    override val title: String
        get() = getString(R.string.dg_wifi_module_info)

    override val basicInfoList: List<Triple<Class<*>, String, Any>> = listOf(
        Triple(Int::class.java,"rt",R.string.dg_rt)
    )


}
