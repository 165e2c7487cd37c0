package com.dordatia.operator.management_toolbox.util

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Time values of the cloud charts.
 */
object DateChart {
    private val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM")

    /**
     * Epoch milliseconds of an x value: a number is taken as is, a date in one of the usual
     * patterns is parsed (a longer value by the pattern that reads most of it); anything else
     * gives null.
     */
    fun parseTime(value: String?): Long? {
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        v.toLongOrNull()?.let { return it }
        // A pattern that reads the whole value wins; otherwise the first one that reads a prefix.
        var prefix: Long? = null
        for (p in patterns) {
            val pos = ParsePosition(0)
            val date = runCatching { SimpleDateFormat(p, Locale.US).apply { isLenient = false }.parse(v, pos) }
                .getOrNull() ?: continue
            if (pos.index == v.length) return date.time
            if (prefix == null) prefix = date.time
        }
        return prefix
    }
}
