package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

/** 云端的站点 */
class Site(
    val id: String? = null,
    val name: String? = null,
    val timezone: String? = null
)

/** 站点列表的一页 */
class SiteInfo(
    val sites: List<Site?>? = null,
    val pageInfo: PageInfo? = null
)

/** 邮箱校验的结果，token 用于后续的站点查询与激活 */
class CheckEmailResult(val token: String? = null)

/**
 * G2 网关激活请求：网关序列号、站点名称、网关名称、时区
 */
class ActivationBody(
    val sn: String?,
    val siteName: String,
    val gatewayName: String,
    val timezone: String
)
