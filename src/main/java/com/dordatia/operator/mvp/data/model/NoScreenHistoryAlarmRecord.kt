package com.dordatia.operator.mvp.data.model

/**
 * An alarm record of an inverter without screen: when, its level/type text, its status byte
 * (0x0F occurred, 0xF0 recovered) and the alarm it names (null when the protocol has none).
 */
data class NoScreenHistoryAlarmRecord(
    val time: String,
    val type: String,
    val status: Int?,
    val alarm: Alarm?
)
