/*
 * Specializes NetworkInfoFragment with a single basic-info entry and a fixed title, and is created
 * through a factory that passes a MAC address in the fragment arguments.
 */
package com.dordatia.operator.mvp.dongle_gateway.network

import android.os.Bundle
import com.dordatia.operator.R
import kotlin.Triple
import kotlin.collections.listOf
import kotlin.jvm.JvmStatic

class LANInfoFragment: NetworkInfoFragment() {
    override val basicInfoList: List<Triple<Class<*>, String, Any>> = listOf(
        Triple(Int::class.javaPrimitiveType!!, "rt", R.string.dg_rt),
    )

    companion object {
        @JvmStatic
        fun newInstance(mac: String?) =
            LANInfoFragment().apply {
                arguments = Bundle().apply {
                    // A null mac is put into the Bundle as null under this key.
                    putString("BLE_MAC", mac)
                }
            }
    }


    override val title: String
        get() = "LAN 模组信息"
}
