/*
 * Turns a hex reply string into chart records. The two hex chars at index 5..6 give the payload
 * byte count, which must be a non-zero multiple of 16. Each 16-byte record is 32 chars starting at
 * index 7 and yields a 14-char time plus four hex values divided by ten.
 */
package com.dordatia.operator.mvp.linkit

import com.dordatia.operator.mvp.linkit.bank.chart.ChartData

class BankChartDataHandle {
    // Each record is 16 bytes (32 hex chars), records start at offset 7
    fun getChartData(retStr: String?): MutableList<ChartData>? {
        retStr ?: return null
        val dataLen = getDataLength(retStr)
        if (dataLen == 0 || dataLen % 16 != 0) {
            return null
        }
        // The string must hold the 7-char header, the payload at two chars per byte, and 2 more
        // chars; for a count of 32 (hex "20") that is 2 records and at least 73 chars.
        if (retStr.length < dataLen * 2 + 9) return null
        val count = dataLen / 16
        val list = mutableListOf<ChartData>()
        for (i in 0 until count) {
            val chartData = retStr.substring(i * 32 + 7, (i + 1) * 32 + 7)
            val time = chartData.substring(0..13).toIntOrNull()
            // A record is skipped only when its 14-char time parses to exactly 0; an unparsable
            // time gives null and is kept.
            if (time != 0) {
                list.add(
                    ChartData(
                        time = chartData.substring(0..13),
                        max1 = (chartData.substring(16..19).toIntOrNull(16) ?: 0) / 10f,
                        min1 = (chartData.substring(20..23).toIntOrNull(16) ?: 0) / 10f,
                        max2 = (chartData.substring(24..27).toIntOrNull(16) ?: 0) / 10f,
                        min2 = (chartData.substring(28..31).toIntOrNull(16) ?: 0) / 10f
                    )
                )
            }
        }
        return list
    }

    private fun getDataLength(retStr: String?): Int {
        // Strings of 6 chars or fewer, or a non-hex count, give 0, which getChartData rejects.
        return if ((retStr?.length ?: 0) > 6) (retStr?.substring(5..6)?.toIntOrNull(16) ?: 0) else 0
    }
}
