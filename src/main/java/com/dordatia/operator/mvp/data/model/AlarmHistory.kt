package com.dordatia.operator.mvp.data.model

/**
 * One alarm group of a protocol: the register it is read from, its type number and its alarms,
 * one for each bit (alarm[0] for bit 0).
 */
data class AlarmHistory(
    var address: Int? = null,
    var alarmType: Int? = null,
    var alarm: List<Alarm?>? = null
)
