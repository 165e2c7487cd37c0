/*
 * Reads a range of registers through InvRepository on the IO dispatcher and turns each valid reply
 * into a timestamped value. It keeps the records that fall inside a window measured from the first
 * valid record and posts a bar-chart option object through refreshChartLiveData. Each getChartData
 * call builds its own stack, so calls share no records, but calls that overlap post their results
 * in whatever order they finish.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class InvChartViewModel : BaseViewModel() {
    private val _refreshChartLiveData = MutableLiveData<JSONObject>()
    private var chartDataStack = Stack<ChartRecord>()
    private var fCode = 0x42
    val refreshChartLiveData: LiveData<JSONObject> = _refreshChartLiveData

    /**
     * type = 1: 日表
     * type = 2: 月表
     * type = 3: 年表
     */
    fun getChartData(intRange: IntRange, type: Int) {
        // A read that throws counts as no reply, and that address is skipped like any invalid
        // record.
        launch(Dispatchers.IO) {
            val chartDataStack = Stack<ChartRecord>()
            var lastTimeRecord: ChartRecord? = null
            for (i in intRange) {
                val address = try {
                    InvRepository.repository?.readRegister(fCode, i, 1)
                } catch (e: Throwable) {
                    null
                }
                println(address)
                val record = ChartRecord.Create(address)
                record ?: continue
                if (lastTimeRecord == null) {
                    lastTimeRecord = record
                    chartDataStack.push(record)
                    continue
                }

                // lastTimeRecord is set only once, so every record is measured against the first
                // valid one, in ms of hour timestamps. If either hour is null, diff is 0 and the
                // record passes. For example, a first record at hour 10 and this one at hour 8
                // give 7,200,000.
                val diff = lastTimeRecord!!.getHour()?.let { it - (record.getHour() ?: it) } ?: 0L
                when (type) {
                    DAY_TYPE -> {
                        // Day allows 86,400,000 ms. Month allows 31 days (2,678,400,000) and year
                        // allows 360 days (31,104,000,000), both past the Int range and so
                        // computed as Long. Records later than the first give a negative diff and
                        // always pass.
                        if (diff <= 24.times(60).times(60).times(1000)) {
                            chartDataStack.push(record)
                        }
                    }
                    MONTH_TYPE -> {
                        if (diff <= 31L.times(60).times(60).times(24).times(1000)) {
                            chartDataStack.push(record)
                        }
                    }
                    YEAR_TYPE -> {
                        if (diff <= 30L.times(12).times(60).times(60).times(24).times(1000)) {
                            chartDataStack.push(record)
                        }
                    }
                    else -> {
                        chartDataStack.push(record)
                    }
                }
            }

            // The lambda picks the x value: hour for day, day for month, month for year. An
            // unknown type yields null for every record, so the series ends up empty.
            _refreshChartLiveData.postValue(
                getChartJsonObject(
                    chartDataStack, type, {
                        when (type) {
                            DAY_TYPE -> getHour()
                            MONTH_TYPE -> getDay()
                            YEAR_TYPE -> getMonth()
                            else -> null
                        }
                    }
                )
            )
        }
    }

    /**
     * Holds the settings every chart type shares: one value y axis, an axis tooltip with a cross
     * pointer, a legend with one empty entry, and slider plus inside zoom.
     */
    private fun getBaseJsonObject(): JSONObject {
        val json = JSONObject()
        var jsonArray = JSONArray()
        val yAxis = JSONObject()
        yAxis.put("type", "value")
        jsonArray.put(yAxis)
        json.put("yAxis", jsonArray)

        val tooltipJson = JSONObject()
        tooltipJson.put("trigger", "axis")
        val axisPointer = JSONObject()
        axisPointer.put("type", "cross")
        tooltipJson.put("axisPointer", axisPointer)
        json.put("tooltip", tooltipJson)

        val legend = JSONObject()
        legend.put("data", JSONArray().put(""))
        legend.put("top", "3%")
        json.put("legend", legend)


        jsonArray = JSONArray()
        jsonArray.put(JSONObject().apply {
            put("show", true)
            put("type", "slider")
        })
        jsonArray.put(JSONObject().apply {
            put("type", "inside")
        })
        json.put("dataZoom", jsonArray)
        return json
    }

    private fun getChartJsonObject(
        chartDataStack: Stack<ChartRecord>?,
        type: Int,
        getChartDataTime: ChartRecord.() -> Long?
    ): JSONObject {
        val json = getBaseJsonObject()

        val dayTimeArray = JSONArray()
        val dataArray = JSONArray()

        // Popping empties the stack and emits records in reverse read order, so the last register
        // read comes first.
        while (chartDataStack?.empty() == false) {
            val record = chartDataStack.pop()
            getChartDataTime.invoke(record)?.let {
                dataArray.put(JSONArray().put(it).put(record.value))
            }
        }

        val xAxis = JSONObject().apply {
            put("type", "time")
            put("data", dayTimeArray)
            put("name", "")
        }
        json.put("xAxis", xAxis)

        val seriesJsonArray = JSONArray()
        val series = JSONObject()
        series.put("name", "")
        series.put("type", "bar")
        series.put("barGap", 0)
        series.put("data", dataArray)
        seriesJsonArray.put(series)
        json.put("series", seriesJsonArray)
        return json
    }

    companion object {
        const val DAY_TYPE = 1
        const val MONTH_TYPE = 2
        const val YEAR_TYPE = 3
    }

    /**
     * timeStr is 16 characters whose first ten are read as yyyyMMddHH. Each getter parses a prefix
     * in the default locale and time zone and returns epoch ms.
     */
    data class ChartRecord(val timeStr: String, var value: Double) {
        fun getMonth(): Long? {
            val time = "${timeStr.substring(0..3)}${timeStr.substring(4..5)}"
            return SimpleDateFormat(
                "yyyyMM",
                Locale.getDefault()
            ).parse(time)?.time
        }

        fun getDay(): Long? {
            val time =
                "${timeStr.substring(0..3)}${timeStr.substring(4..5)}${timeStr.substring(6..7)}"
            return SimpleDateFormat(
                "yyyyMMdd",
                Locale.getDefault()
            ).parse(time)?.time
        }

        /**
         * Minutes are fixed at 00, so every record within the same hour maps to the same instant.
         */
        fun getHour(): Long? {
            val time = "${timeStr.substring(0..3)}" +
                    "${timeStr.substring(4..5)}" +
                    "${timeStr.substring(6..7)}" +
                    "${timeStr.substring(8..9)}" + "00"
            return SimpleDateFormat(
                "yyyyMMddHHmm",
                Locale.getDefault()
            ).parse(time)?.time
        }

        companion object {
            fun Create(str: String?): ChartRecord? {
                // Accepts only 24-character replies that do not start with '0'. The first 16
                // characters become timeStr, and the last 8 are read as hex and scaled by 0.1:
                // "000003E8" gives 1000 × 0.1 = 100.0. Text that is not hex, or anything above
                // Int.MAX_VALUE such as "80000000", gives 0.0.
                if (str.isNullOrBlank() || str.length != 24 || str.startsWith("0")) {
                    return null
                }

                return ChartRecord(
                    str.substring(0..15), (str.substring(16..23).toIntOrNull(16) ?: 0) * 0.1
                )
            }
        }
    }
}
