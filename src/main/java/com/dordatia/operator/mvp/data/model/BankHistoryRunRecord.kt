package com.dordatia.operator.mvp.data.model

import com.dordatia.operator.mvp.linkit.HistoryDataHandle
import com.dordatia.operator.mvp.linkit.bank.history.RegisterResult

/**
 * A run record of a battery bank: when, the run states it names (from register 2613's bits of the
 * bank protocol) and four raw fields as hex text, shown as the operating side (1 RS485, 2 app,
 * 3 TCP/IP), register type (1 holding, 2 remote, 3 important), register address and value.
 */
data class BankHistoryRunRecord(
    var time: String = "",
    var runStatus: String = "",
    var operatingSide: String = "",
    var registerType: String = "",
    var registerAddress: String = "",
    var registerValue: String = ""
) {
    /** The register read this record comes from. */
    var readAddress: Int? = null
        private set

    constructor(registerResult: RegisterResult) : this() {
        readAddress = registerResult.address
    }

    /**
     * Fills the record from a register read reply (":" + address, function, byte count, hex
     * data), which holds one record; the reply's first record when it holds more. A reply
     * without a whole record leaves the fields as they are.
     */
    fun parseHistoryData(data: String) {
        val record = HistoryDataHandle().getBankHistoryRunRecord(data)?.firstOrNull() ?: return
        time = record.time
        runStatus = record.runStatus
        operatingSide = record.operatingSide
        registerType = record.registerType
        registerAddress = record.registerAddress
        registerValue = record.registerValue
    }
}
