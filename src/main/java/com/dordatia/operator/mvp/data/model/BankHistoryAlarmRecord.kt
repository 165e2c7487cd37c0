package com.dordatia.operator.mvp.data.model

import com.dordatia.operator.mvp.linkit.HistoryDataHandle
import com.dordatia.operator.mvp.linkit.bank.history.RegisterResult

/**
 * An alarm record of a battery bank: when ("yyyy-MM-dd HH:mm:ss"), the module number, its state
 * (from the bank protocol's statusLanguageSet) and the alarm it names (from the protocol's PCS
 * groups). Null or "" where the record did not say.
 */
data class BankHistoryAlarmRecord(
    var time: String = "",
    var moduleNumber: String = "",
    var status: AlarmStatus? = null,
    var alarm: Alarm? = null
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
        val record = HistoryDataHandle().getBankHistoryAlarmRecord(data)?.firstOrNull() ?: return
        time = record.time
        moduleNumber = record.moduleNumber
        status = record.status
        alarm = record.alarm
    }
}
