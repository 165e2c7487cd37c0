/*
 * Reads charge and discharge history through InvRepository page by page and turns each page into a
 * JSON chart description, which it posts on refreshChartLiveData. getChartData first picks a
 * function code once with getFCode, then walks the address range in page-sized steps. It decodes
 * each reply with getChartDataList into ChartRecord items, stacks them, and hands the stack to
 * getChartJsonObject, which drains it into the layout from getBaseJsonObject. The type argument
 * chooses which ChartRecord time getter stamps each point. testDayChart sends generated replies
 * through the same decode-and-build path, but uses the class-level stack instead of a per-read
 * one.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import java.util.Stack

import kotlin.ranges.IntRange

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Observers get one complete chart object per page that was read, not a running total, because
 * each page's stack is built and drained on its own.
 */
class EsChartViewModel : BaseViewModel() {

    /**
     * Selectors for the time resolution of the x axis. getChartData and testDayChart map them to
     * the hour, day, month or year getters of ChartRecord. Any other value maps every record to
     * null, so the chart is posted with empty series.
     */
    companion object {
        const val HOUR_TYPE = 0
        const val DAY_TYPE = 1
        const val MONTH_TYPE = 2
        const val YEAR_TYPE = 3
    }

    /**
     * Only testDayChart uses this stack. getChartJsonObject pops it empty on each build, so
     * repeated test calls do not pile up records.
     */
    private var chartDataStack = Stack<ChartRecord>()

    // 图表数据
    private val _refreshChartLiveData = MutableLiveData<JSONObject>()
    /**
     * Read-only view of the posted chart JSON. Values are set with postValue from a background
     * coroutine, so observers receive them on the main thread.
     */
    val refreshChartLiveData: LiveData<JSONObject> = _refreshChartLiveData

    /**
     * Function code cached for every later read. It is filled on the first getChartData call, and
     * because getFCode returns a non-null Int it never becomes null again, so register 2562 is
     * read at most once per instance unless two first calls overlap.
     */
    private var fCode: Int? = null


    // 根据寄存器2562的数值选择功能码
    private suspend fun getFCode(): Int {
        // Each step below can fail quietly: no register map, no entry for 2562, a read that throws
        // or returns null, or a value that is not numeric. Any of these falls through to the
        // default at the bottom.
        ProtocolManager.getCurrentProtocolRegisterMap()?.let { map ->
            map[2562]?.let { register ->
                kotlin.runCatching {
                    // runCatching turns an exception from the register read into null, so a failed
                    // read chooses the default code instead of ending the coroutine.
                    InvRepository.repository?.readRegister(register)
                }.getOrNull()?.let { registerBean ->
                    registerBean.value?.toDoubleOrNull()?.let { dsp ->
                        return if (dsp < 2.28f) {
                            // The reading is compared as a double against the float 2.28 widened
                            // to double. For example, "2.1" gives 0x42, while "2.3", and also
                            // "2.28" itself, give 0x49.
                            0x42
                        } else {
                            0x49
                        }
                    }
                }
            }
        }
        // Default when the register cannot be read or parsed, so a failed probe behaves like a
        // reading of 2.28 or more.
        return 0x49
    }

    /**
     * intRange is the register address span to walk, pageSize is both the step and the count per
     * request, and type picks the time resolution. The call returns at once, and results arrive
     * through refreshChartLiveData.
     */
    fun getChartData(intRange: IntRange, pageSize: Int, type: Int) {
        // Register reads block, so the whole read runs on the IO dispatcher, and results go back
        // through postValue instead of setValue.
        launch(Dispatchers.IO) {
            // Each read keeps its own stack, so two reads running at once do not mix records.
            val chartDataStack = Stack<ChartRecord>()
            // Only the first call probes register 2562. Later calls reuse the cached code even if
            // the device changes.
            if (fCode == null) {
                fCode = getFCode()
            }
            fCode?.let { code ->
                for (startAddress in intRange step pageSize) {
                    // Each page starts from an empty stack, so the chart posted for a page holds
                    // only that page's records.
                    chartDataStack.clear()

                    // A thrown read becomes null here, and that page is skipped like a rejected
                    // reply.
                    val result = kotlin.runCatching {
                        InvRepository.repository?.readRegister(
                            code,
                            startAddress,
                            pageSize
                        )
                    }.getOrNull()

                    // A null reply, or one whose first character is '0', posts nothing for that
                    // page, and the loop moves on to the next start address.
                    if (result != null && !result.startsWith("0")) {

                        var repeated = false
                        // If the reply length is not a multiple of 32, getChartDataList returns
                        // null and nothing is pushed. A chart with empty series is still posted
                        // for this page.
                        getChartDataList(result)?.let { list ->
                            for (nodeData in list) {
                                // The comparison is only against the record pushed just before,
                                // within this page. A repeated hour that falls across two pages is
                                // not caught, because the stack was cleared when the new page
                                // began.
                                val lastData = if (chartDataStack.isNotEmpty()) chartDataStack.peek() else null
                                // 遇到重复时间则结束读取
                                if (lastData?.hour == nodeData.hour) {
                                    // This ends the whole read, not just the page. Later pages are
                                    // never requested, but the records already pushed for this
                                    // page are still posted.
                                    repeated = true
                                    break
                                }
                                // Records are pushed in reply order. getChartJsonObject pops them,
                                // so the chart lists them in reverse reply order.
                                chartDataStack.push(nodeData)
                            }
                        }

                        // The lambda maps each record to the epoch-millisecond stamp for the
                        // chosen resolution. getChartJsonObject drains this stack as it builds.
                        val jsonObj = getChartJsonObject(chartDataStack, type) { record ->
                            when (type) {
                                HOUR_TYPE -> record.hour
                                DAY_TYPE -> record.day
                                MONTH_TYPE -> record.month
                                YEAR_TYPE -> record.year
                                else -> null
                            }
                        }
                        // postValue keeps only the latest value until the main thread runs. When
                        // pages arrive quickly, an observer can miss intermediate pages.
                        _refreshChartLiveData.postValue(jsonObj)
                        // The page that held the repeated hour has already been posted above, so
                        // stopping here only prevents further requests.
                        if (repeated) break
                    }

                }

            }
        }
    }


    /**
     * Builds a new skeleton on every call, so charts posted for different pages never share JSON
     * objects.
     */
    @Throws(JSONException::class)
    private fun getBaseJsonObject(): JSONObject {
        return JSONObject().apply {
            // A single numeric y axis, shared by all four bar series.
            put("yAxis", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "value")
                })
            })
            put("tooltip", JSONObject().apply {
                put("trigger", "axis")
                put("axisPointer", JSONObject().apply {
                    put("type", "cross")
                })
            })
            // The legend holds one empty-string entry and is placed 3% from the top.
            put(
                "legend",
                JSONObject().apply {
                    put("data", JSONArray().apply {
                        put("")
                    })
                    put("top", "3%")
                })
            // Two zoom controls: a visible slider, and an "inside" zoom driven by gestures on the
            // plot area.
            put("dataZoom", JSONArray().apply {
                put(JSONObject().apply {
                    put("show", true)
                    put("type", "slider")
                })
                put(JSONObject().apply {
                    put("type", "inside")
                })
            })
        }
    }

    /**
     * Drains chartDataStack by popping, so the caller's stack is empty afterwards. A null stack
     * gives a chart with empty axis data and empty series. getChartDataTime chooses the x value
     * for each record.
     */
    private fun getChartJsonObject(
        chartDataStack: Stack<ChartRecord>?,
        type: Int,
        getChartDataTime: (ChartRecord) -> Long?
    ): JSONObject {
        // The layout from getBaseJsonObject is extended in place with xAxis and series.
        return getBaseJsonObject().apply {

            val xAxisDataArray = JSONArray()
            val chargingPowerDataArray = JSONArray()
            val chargingElectricityDataArray = JSONArray()
            val dischargeCapacityDataArray = JSONArray()
            val dischargeElectricEnergyDataArray = JSONArray()

            // Popping yields records newest-pushed first. For pushes A, B, C the arrays list C, B,
            // A.
            while (chartDataStack != null && !chartDataStack.empty()) {
                val nodeData = chartDataStack.pop()
                // A record whose time selector returns null is left out of all five arrays, which
                // keeps the x axis and every series the same length and order.
                getChartDataTime(nodeData)?.let { dateTime ->

                    xAxisDataArray.put(dateTime)

                    // Each series point is a [time, value] pair, so the time axis places a bar by
                    // its own timestamp and does not depend on its index in xAxis data.
                    chargingPowerDataArray.put(JSONArray().apply {
                        put(dateTime)
                        put(nodeData.chargingPower)
                    })

                    chargingElectricityDataArray.put(JSONArray().apply {
                        put(dateTime)
                        put(nodeData.chargingElectricity)
                    })

                    dischargeCapacityDataArray.put(JSONArray().apply {
                        put(dateTime)
                        put(nodeData.dischargeCapacity)
                    })

                    dischargeElectricEnergyDataArray.put(JSONArray().apply {
                        put(dateTime)
                        put(nodeData.dischargeElectricEnergy)
                    })
                }

            }

            // The x axis is typed "time", so the epoch-millisecond values from the ChartRecord
            // getters are read as instants.
            put("xAxis", JSONObject().apply {
                put("type", "time")
                put("data", xAxisDataArray)
                put("name", "")
            })
            // Four bar series with barGap 0, so bars at the same time sit side by side with no
            // gap. Series order matches the pair arrays filled above: chargingPower,
            // chargingElectricity, dischargeCapacity, dischargeElectricEnergy.
            put("series", JSONArray().apply {
                put(JSONObject().apply {
                    put("name", "Charge")
                    put("type", "bar")
                    put("barGap", 0)
                    put(
                        "data",
                        chargingPowerDataArray
                    )
                })
                put(JSONObject().apply {
                    put("name", "Charge energy")
                    put("type", "bar")
                    put("barGap", 0)
                    put(
                        "data",
                        chargingElectricityDataArray
                    )
                })
                put(JSONObject().apply {
                    put("name", "Discharge")
                    put("type", "bar")
                    put("barGap", 0)
                    put(
                        "data",
                        dischargeCapacityDataArray
                    )
                })
                put(JSONObject().apply {
                    put("name", "Discharge energy")
                    put("type", "bar")
                    put("barGap", 0)
                    put(
                        "data",
                        dischargeElectricEnergyDataArray
                    )
                })
            })
        }

    }


    // 每条记录32个字符：前14位为时间，16位起为四组4位十六进制数值（除以10）
    private fun getChartDataList(str: String?): List<ChartRecord>? {

        // A null reply gives null, and the caller treats that the same as a malformed length.
        val messageState = str ?: return null

        // Any trailing partial record rejects the whole reply. For example, 64 characters give two
        // records, while 65 give null.
        if (messageState.length % 32 == 0) {

            val count = messageState.length / 32

            val list = ArrayList<ChartRecord>()

            // Record i covers characters i*32 up to, but not including, (i+1)*32. Characters 14
            // and 15 of each record are never read.
            for (i in 0 until count) {
                val startIndex = i * 32
                val endIndex = (i + 1) * 32
                val substring = messageState.substring(startIndex, endIndex)

                val timeStr = substring.substring(0..13)
                // Fourteen digits overflow Int, so a real timestamp such as "20200331154307" gives
                // null here. Only time text that reads as integer zero, such as fourteen '0'
                // characters, parses to a number.
                val oneDataStr = timeStr.toIntOrNull()

                // Records whose time text reads as integer zero are dropped. Everything else is
                // kept, including time text that is not numeric at all.
                if (oneDataStr == null || oneDataStr != 0) {
                    // Each value field is four hex digits divided by 10, and text that is not
                    // valid hex counts as 0. For example, "01F4" is 500, giving 50.0, and "FFFF"
                    // is 65535, giving 6553.5.
                    list.add(
                        ChartRecord(
                            timeStr,
                            (substring.substring(16..19).toIntOrNull(16) ?: 0) / 10.0f,
                            (substring.substring(20..23).toIntOrNull(16) ?: 0) / 10.0f,
                            (substring.substring(24..27).toIntOrNull(16) ?: 0) / 10.0f,
                            (substring.substring(28..31).toIntOrNull(16) ?: 0) / 10.0f
                        )
                    )
                }
            }

            // Records stay in reply order. A valid reply in which every record has a zero time
            // gives an empty list, not null.
            return list
        } else {
            // Only reached when the length is not a multiple of 32.
            return null
        }
    }

    /**
     * Builds 31 replies of 32 characters each. Each one has a fixed 2020-03 date at 15:43:07, two
     * '0' characters, and four random four-digit groups from String.format("%04d", n) with n from
     * 0 to 9998. These decimal digits are then read as hex by getChartDataList, so "1234" becomes
     * 4660, giving 466.0. Runs on the calling thread and posts one chart.
     */
    fun testDayChart(type: Int) {
        ("2020033115430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    // Pushes go into the class-level chartDataStack. The dates are pushed as 31,
                    // 09, then 29 down to 01, so popping yields 01 up to 29, then 09 again, then
                    // 31.
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030915430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032915430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032815430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032715430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032615430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032515430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032415430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032315430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032215430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032115430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020032015430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031915430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031815430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031715430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031615430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031515430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031415430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031315430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031215430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031115430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020031015430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030915430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030815430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030715430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030615430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030515430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030415430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030315430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030215430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }

        ("2020030115430700${String.format("%04d", Random().nextInt(9999))}${
            String.format(
                "%04d",
                Random().nextInt(9999)
            )
        }" +
                "${String.format("%04d", Random().nextInt(9999))}${String.format("%04d", Random().nextInt(9999))}").run {
                    getChartDataList(this)?.let { list ->
                        for (nodeData in list) {
                            chartDataStack.push(nodeData)
                        }
                    }
                }
        // Same time selection as getChartData. Building the chart empties chartDataStack, so the
        // next test call starts fresh.
        val jsonObj = getChartJsonObject(chartDataStack, type) { record ->
            when (type) {
                HOUR_TYPE -> record.hour
                DAY_TYPE -> record.day
                MONTH_TYPE -> record.month
                YEAR_TYPE -> record.year
                else -> null
            }
        }
        // postValue is used even though this method runs on the caller's thread, so it can be
        // called from any thread.
        _refreshChartLiveData.postValue(jsonObj)
    }

    /**
     * timeStr is the 14-character time text cut from a reply. Each time getter reads a prefix of
     * it and returns epoch milliseconds in the device's default time zone. A new SimpleDateFormat
     * is made on every access, so no formatter instance is shared between threads.
     */
    data class ChartRecord(
        val timeStr: String, //时间
        val chargingPower: Float, //充电功率
        val chargingElectricity: Float, //充电电量
        val dischargeCapacity: Float, //放电功率
        val dischargeElectricEnergy: Float //放电电量
    ) {
        /**
         * Midnight on 1 January of the year in the first four characters. Non-digit text makes
         * SimpleDateFormat.parse throw ParseException rather than return null.
         */
        val year: Long?
            get() = timeStr.substring(0..3).let {
                SimpleDateFormat(
                    "yyyy",
                    Locale.getDefault()
                ).parse(it)?.time
            }

        /**
         * Midnight on the first day of the month. The default formatter is lenient, so month text
         * "13" rolls over into January of the next year.
         */
        val month: Long?
            get() = timeStr.substring(0..3).let { yearText ->
                timeStr.substring(4..5).let { monthText ->
                    SimpleDateFormat("yyyyMM", Locale.getDefault()).parse(
                        yearText + monthText
                    )?.time
                }
            }

        /**
         * Midnight of the day in characters 0 to 7. For example, "20200331154307" gives 31 March
         * 2020 at 00:00 local time.
         */
        val day: Long?
            get() = timeStr.substring(0..3).let { yearText ->
                timeStr.substring(4..5).let { monthText ->
                    timeStr.substring(6..7).let { dayText ->
                        SimpleDateFormat(
                            "yyyyMMdd",
                            Locale.getDefault()
                        ).parse(
                            yearText + monthText + dayText
                        )?.time
                    }
                }
            }

        /**
         * The minutes are forced to "00", so characters 10 to 13 are ignored. "20200331154307" and
         * "20200331155959" both give 15:00 on 31 March 2020, which is why getChartData treats them
         * as the same hour and stops there.
         */
        val hour: Long?
            get() = timeStr.substring(0..3).let { yearText ->
                timeStr.substring(4..5).let { monthText ->
                    timeStr.substring(6..7).let { dayText ->
                        timeStr.substring(8..9).let { hourText ->
                            SimpleDateFormat(
                                "yyyyMMddHHmm",
                                Locale.getDefault()
                            ).parse(
                                yearText + monthText + dayText + hourText + "00"
                            )?.time
                        }
                    }
                }
            }
    }

}
