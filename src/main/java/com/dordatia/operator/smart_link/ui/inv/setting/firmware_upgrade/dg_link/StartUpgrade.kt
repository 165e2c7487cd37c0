package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import com.google.gson.annotations.SerializedName

/**
 * 开始升级命令（0x40）的内容，键名见 StartUpgradeViewModel 中的说明
 */
class StartUpgrade(
    @SerializedName("load_mode") val loadMode: List<Int>,
    @SerializedName("pm") val productCode: Int,
    @SerializedName("ts") val timestamp: Long,
    @SerializedName("length") val length: Int,
    @SerializedName("crc") val crc: Int,
    @SerializedName("fp") val firmwareParameter: String,
    @SerializedName("backup_info") val backupInfo: String
)
