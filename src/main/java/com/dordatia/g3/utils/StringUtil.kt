package com.dordatia.g3.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date text helpers of the chart and firmware screens, in the device's time zone.
 */
class StringUtil {
    companion object {

        /** Millis to "yyyy-MM-dd". */
        fun formatStringDataV2(millis: Long): String = formatLongDateWithFormat(millis, "yyyy-MM-dd")

        /** Millis given as text to "yyyy-MM-dd"; text that is not a number gives "". */
        fun formatStringDataV2(millis: String?): String =
            millis?.trim()?.toLongOrNull()?.let { formatStringDataV2(it) } ?: ""

        /** Millis to "yyyy-MM". */
        fun formatStringDataMonth(millis: Long): String = formatLongDateWithFormat(millis, "yyyy-MM")

        /** Millis to "yyyy". */
        fun formatStringDataYear(millis: Long): String = formatLongDateWithFormat(millis, "yyyy")

        fun formatLongDateWithFormat(millis: Long, pattern: String): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

        fun formatLongTime(millis: Long, pattern: String): String = formatLongDateWithFormat(millis, pattern)

        /** Date text in the pattern to millis; 0 when it cannot be read. */
        fun formatData(date: String?, pattern: String): Long {
            if (date.isNullOrEmpty()) return 0L
            return try {
                SimpleDateFormat(pattern, Locale.getDefault()).parse(date)?.time ?: 0L
            } catch (e: ParseException) {
                0L
            }
        }

        /** Cloud time text ("yyyy-MM-dd'T'HH:mm:ss") to millis; 0 when it cannot be read. */
        fun formatData(date: String?): Long = formatData(date, "yyyy-MM-dd'T'HH:mm:ss")

        /** Re-writes date text from one pattern to another; unreadable text is returned as it is. */
        fun onChangeTimeFormat(date: String?, from: String, to: String): String {
            if (date.isNullOrEmpty()) return ""
            return try {
                val parsed = SimpleDateFormat(from, Locale.getDefault()).parse(date) ?: return date
                SimpleDateFormat(to, Locale.getDefault()).format(parsed)
            } catch (e: ParseException) {
                date
            }
        }
    }
}
