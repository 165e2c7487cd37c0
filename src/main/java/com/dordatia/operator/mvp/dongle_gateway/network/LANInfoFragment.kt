package com.dordatia.operator.mvp.dongle_gateway.network

import android.os.Bundle
import com.dordatia.operator.R
import kotlin.Triple
import kotlin.collections.listOf
import kotlin.jvm.JvmStatic

class LANInfoFragment: NetworkInfoFragment() {
    /**
     * Entries hold value type, key and label resource; Int always has a primitive type, so !!
     * cannot throw.
     */
    private val basicInfoList = listOf(
        Triple(Int::class.javaPrimitiveType!!, "rt", R.string.dg_rt),
    )

    companion object {
        @JvmStatic
        fun newInstance(mac: String?) =
            LANInfoFragment().apply {
                arguments = Bundle().apply {
                    // A null mac is stored as null.
                    putString("BLE_MAC", mac)
                }
            }
    }

    override fun getBasicInfoList(): List<Triple<Class<*>, String, Any>> {
        return basicInfoList
    }

    override fun getTitle(): String {
        return "LAN 模组信息"
    }
}
