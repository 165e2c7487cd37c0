package com.dordatia.operator.mvp.data.model

/**
 * One alarm: its code and its description.
 */
data class Alarm(var alarmValue: String? = null, var alarmDesValue: String? = null)
