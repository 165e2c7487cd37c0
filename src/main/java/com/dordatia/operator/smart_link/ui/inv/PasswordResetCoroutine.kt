package com.dordatia.operator.smart_link.ui.inv

import com.dordatia.operator.R

suspend fun Solar4InvActivity.resetPassword() {
    // Sent first as "00" plus this word; 6868 is "1ad4" before switchHL.
    val passwordBase = 6868
    val encryptedPassword1 =
            passwordBase.toString(radix = 16).padStart(4, '0').switchHL()
    val result1 = kotlin.runCatching {
        dgNoModbusInvRepository.writeNoModubsRegisters(
                "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"00${encryptedPassword1}\"}}"
        )
    }.getOrNull()

    // An exception or a false result stops here, so the second write only runs after the first
    // succeeds.
    if (result1 != true) {
        showTipsByDialog(this@resetPassword, getString(R.string.password_reset_failed))
        return
    }

    val password =
            2018.toString(radix = 16).padStart(4, '0').switchHL()
    // 88 gives the prefix "58" instead of "00"; 2018 pads to "07e2".
    val header =
            88.toString(radix = 16)
    val result2 = kotlin.runCatching {
        dgNoModbusInvRepository.writeNoModubsRegisters(
                "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"${header}${password}\"}}"
        )
    }.getOrNull()

    if (result2 == true) {
        unlockPassword = "2018"
        showTipsByDialog(this@resetPassword, getString(R.string.password_reset_successfully))
    } else {
        showTipsByDialog(this@resetPassword, getString(R.string.password_reset_failed))
    }
}
