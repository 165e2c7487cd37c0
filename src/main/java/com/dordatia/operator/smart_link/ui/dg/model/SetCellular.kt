package com.dordatia.operator.smart_link.ui.dg.model

/**
 * 网关蜂窝 APN 设置：{"setApn":{...}}
 */
class SetCellular(val setApn: SetApn)

/**
 * [autoApn] 1 自动 APN，0 自定义；[sApna] 认证方式（0 无，1 PAP，2 CHAP，3 PAP/CHAP）
 */
class SetApn(
    val autoApn: Int?,
    val sApna: Int?,
    val sApnn: String?,
    val sApnp: String?,
    val sApnu: String?
)
