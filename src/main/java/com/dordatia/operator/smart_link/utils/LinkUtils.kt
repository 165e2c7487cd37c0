/*
 * Reports whether the current Wi-Fi SSID starts with the CPLK- or ZELK- prefix; a null SSID counts
 * as no match.
 */
package com.dordatia.operator.smart_link.utils

import com.blankj.utilcode.util.NetworkUtils

class LinkUtils {
    companion object {
        fun isLinKITWiFi(): Boolean {

            var ssid = NetworkUtils.getSSID()
            return (ssid != null && (ssid.startsWith("CPLK-") || ssid.startsWith("ZELK-")))

        }
    }


}
