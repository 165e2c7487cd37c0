package com.dordatia.operator.mvp.download_upgrade_firmware

import androidx.annotation.StringRes

/**
 * One row of a firmware list: id is the firmware's crc32. state: -1 failed, 0 not downloaded,
 * 1 downloaded (deletable), 2 downloading, 3 and 4 downloaded (not deletable here).
 */
data class Firmware(
    val id: String,
    var state: Int = 0,
    var process: Int = 0,
    @StringRes var failMsg: Int? = null,
    val version: String? = null,
    val time: String? = null
)
