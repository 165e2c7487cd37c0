package com.dordatia.operator.mvp.assets_management.powerdetal.detail

/**
 * One event: when, where, what, and whether it was confirmed.
 */
data class DateInfo(
    val id: String? = null,
    var checked: Boolean? = null,
    val actionDateFormat: String? = null,
    val siteName: String? = null,
    val model: String? = null,
    val deviceSn: String? = null,
    val errorType: String? = null,
    val actionType: Int? = null,
    val content: String? = null,
    val contentZh: String? = null,
    val modbusId: String? = null,
    val invAssetAlins: String? = null,
    val errorDescEn: String? = null,
    val errorDescZh: String? = null,
    val description: String? = null,
    val descriptionZh: String? = null
)
