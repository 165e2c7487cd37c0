package com.dordatia.operator.smart_link.ui.inv

import com.dordatia.operator.R

suspend fun Solar4InvActivity.unlockWithPassword(enStr: String) {
    // Runs outside runCatching, so non-numeric input throws; "1234" becomes "04d2" before
    // switchHL.
    val enPassword = enStr.toInt().toString(radix = 16).padStart(4, '0').switchHL()
    val runCatchingResult = kotlin.runCatching {
        dgNoModbusInvRepository.writeNoModubsRegisters(
                "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"00${enPassword}\"}}"
        )
    }
        .getOrNull()
    // Only a true result unlocks; an exception or false reports a wrong password.
    if (runCatchingResult == true) {
        passwordDialog?.closeDialog()
        passWdPass = true
        enableWrite = true
        unlockPassword = enStr
        showTipsByDialog(this, getString(R.string.solar_unlocked), R.drawable.ic_success_1)
    } else {
        passwordDialog?.closeDialog()
        showTipsByDialog(this, getString(R.string.lcd_password_incorrent))
    }
}
