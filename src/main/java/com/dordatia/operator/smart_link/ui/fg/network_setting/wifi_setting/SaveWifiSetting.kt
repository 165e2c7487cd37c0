/*
 * Writes Wi-Fi settings one key at a time through FgInfo.mSet and then emits the result of
 * FgInfo.commitSave(true). Nothing runs until the flow is collected. The SSID and password are
 * always written as hex of their UTF-8 bytes.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting.wifi_setting

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.utils.ConvertUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend fun saveWifiSetting(
    ssid: String, pwd: String, enDhcp: String?,
    sIp: String?,
    sMask: String?,
    sGw: String?,
    sDns1: String?,
    sDns2: String?,
): Flow<Boolean> {
    return flow {
        FgInfo.mSet(
            *arrayOf("wifi.ssid ${ConvertUtils.bytes2HexString(ssid.toByteArray())}")
        )
        FgInfo.mSet(
            *arrayOf("wifi.pwd ${ConvertUtils.bytes2HexString(pwd.toByteArray())}")
        )
        // "1" writes only the flag. "0" writes the flag plus all five static fields, replacing
        // null with 0.0.0.0. Null or any other value writes neither, leaving only the SSID and
        // password changed.
        when (enDhcp) {
            "1" -> // DHCP
                FgInfo.mSet("wifi.dhcp $enDhcp")
            "0" -> { // static
                FgInfo.mSet("wifi.dhcp $enDhcp")
                FgInfo.mSet(
                    *arrayOf("wifi.ip ${sIp ?: "0.0.0.0"}")
                )
                FgInfo.mSet(
                    *arrayOf("wifi.mask ${sMask ?: "0.0.0.0"}")
                )
                FgInfo.mSet(
                    *arrayOf("wifi.gw ${sGw ?: "0.0.0.0"}")
                )
                FgInfo.mSet(
                    *arrayOf("wifi.dns0 ${sDns1 ?: "0.0.0.0"}")
                )
                FgInfo.mSet(
                    *arrayOf("wifi.dns1 ${sDns2 ?: "0.0.0.0"}")
                )
            }
            else -> {}
        }
        // The commit runs after every set above, so it covers all values written in this call.
        emit(FgInfo.commitSave(true))
    }
}
