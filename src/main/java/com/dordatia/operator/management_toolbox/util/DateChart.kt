package com.dordatia.operator.management_toolbox.util

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Time values of the cloud charts.
 */
object DateChart {
    private val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM")

    /**
     * Epoch milliseconds of an x value: a number is taken as is, a date in one of the usual
     * patterns is parsed; anything else gives null.
     */
    fun parseTime(value: String?): Long? {
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        v.toLongOrNull()?.let { return it }
        for (p in patterns) {
            runCatching { SimpleDateFormat(p, Locale.US).apply { isLenient = false }.parse(v) }
                .getOrNull()?.let { return it.time }
        }
        return null
    }
}
