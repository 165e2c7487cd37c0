package com.dordatia.operator.mvp.data.model

/**
 * A run record of an inverter without screen: when ("yyyy-MM-dd HH:mm:ss") and its status byte
 * (0x80 fault, 0x40 check, 0x20 standby, 0x10 running, 0x08 derate).
 */
data class NoScreenHistoryRunRecord(val time: String, val runStatus: Int?)
