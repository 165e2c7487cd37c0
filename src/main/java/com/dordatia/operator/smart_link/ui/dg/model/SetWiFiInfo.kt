package com.dordatia.operator.smart_link.ui.dg.model

/**
 * 网关 Wi-Fi 客户端设置：{"setAp":{...}}
 */
class SetWiFiInfo(val setAp: SetAp)

/**
 * [enDHCP] 1 自动获取 IP，0 静态 IP；[enDNS] 1 自动 DNS，0 自定义 DNS
 */
class SetAp(
    val enDHCP: Int?,
    val enDNS: Int?,
    val pwd: String?,
    val sDns: String?,
    val sGw: String?,
    val sIP: String?,
    val sMask: String?,
    val ssid: String?
)
