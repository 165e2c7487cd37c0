package com.dordatia.operator.mvp.data.model

/**
 * A state a bank alarm record can report: its code as the record writes it (two hex digits, e.g.
 * "01") and its description.
 */
data class AlarmStatus(var value: String? = null, var statusDescValue: String? = null)
