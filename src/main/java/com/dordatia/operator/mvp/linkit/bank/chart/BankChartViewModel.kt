/*
 * Reads chart history and register totals over the Linkit command channel, and turns the replies
 * into chart JSON and register beans for observers. A chart read is a chain: the caller sends
 * readRegister for the first address of one of four register ranges, and each reply enters
 * dataResult. handleData then pushes the parsed points onto chartDataStack and requests the next
 * page until the range is covered, after which getChartJsonObject drains the stack into
 * resultLiveData. readTotalData sends one request for each listed address that has a register
 * definition, and those replies fall past dataResult's range checks into totalDataResult. Timeouts
 * arrive through timeOut, which ends a chart chain by posting an error string when the address is
 * in a chart range.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.model.Alarm
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.mvp.linkit.BankChartDataHandle
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import java.util.HashMap
import java.util.Random
import java.util.Stack
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * getStrDataContent, getSendCmdAddress and setValue2RegisterBean are not defined in this class
 * body. The LinKitDataHandle interface is implemented by delegating to a LinKitDataHandleDelegate
 * instance created with each view model.
 */
class BankChartViewModel : BaseViewModel(), LinKitDataHandle by LinKitDataHandleDelegate() {
    /**
     * The owner must set this before replies arrive, because it supplies the localized axis and
     * series names. While it is null, the x-axis name falls back to an empty string and the legend
     * and series names become null.
     */
    var context: Context? = null
    /**
     * Every outgoing command goes through this. While it is null, readRegister and readTotalData
     * build their commands but send nothing, so no reply follows.
     */
    var mainActivity: Connecter? = null

    /**
     * handleData writes this on every chart reply as the address of the following page, so the
     * starting value of -1 is overwritten before it is ever read.
     */
    private var nextAddress = -1
    /**
     * Holds the points of the chart chain in progress across replies. It is cleared when the reply
     * for a range's start address arrives, and emptied again by getChartJsonObject when the chart
     * is published. Because it is a stack, points come out in reverse of the order they were
     * pushed.
     */
    private var chartDataStack = Stack<ChartData>()
    private val registerListLiveData = MutableLiveData<Array<LinkitCommand>>()

    private val registerResultLiveData = MutableLiveData<List<Alarm>>()

    /**
     * Signals a timeout that does not belong to a chart range, including one whose sent command
     * has no readable address.
     */
    private val _timeOutLiveData: MutableLiveData<Unit> = MutableLiveData()
    /**
     * Receives one complete chart option object per finished chain, and also the sample chart from
     * testDayChart.
     */
    private val _resultLiveData = MutableLiveData<JSONObject>()
    /**
     * Receives the updated RegisterBean for each reply whose address falls outside the four chart
     * ranges.
     */
    private val _totalDataResult = MutableLiveData<RegisterBean>()

    val totalDataResult: LiveData<RegisterBean>
        get() = _totalDataResult

    val resultLiveData: LiveData<JSONObject>
        get() = _resultLiveData

    val timeOutLiveData: LiveData<Unit>
        get() = _timeOutLiveData

    /**
     * Parses a reply's content string into a list of ChartData points. A null result adds no
     * points but does not stop the page chain.
     */
    private val bankChartDataHandle = BankChartDataHandle()

    /**
     * Builds one chart read of readCount registers starting at address. The reply comes back
     * through dataResult, which uses the address recovered from the sent bytes to decide which
     * chart the page belongs to.
     */
    fun readRegister(address: Int,readCount:Int) {
        val linkitCommand = LinkitCommand()
        val body = ModbusProtocol.getChartCommand(address, readCount)
        linkitCommand.body = body
        linkitCommand.timeOut = 4000
        linkitCommand.retryTimes = 1

        mainActivity?.sendCommand(linkitCommand)
    }

    /**
     * Routes each reply by the register address taken from the command that produced it, not from
     * the reply itself. For that reason the four chart ranges must not overlap with each other or
     * with any register read through readTotalData.
     */
    fun dataResult(lastSendData: ByteArray, resultData: ByteArray) {
        // If either value is null the method returns early. Nothing is published, and inside a
        // chart range no next page is requested, so the chain stops.
        val strDataContent = getStrDataContent(resultData) ?: return
        val address = getSendCmdAddress(lastSendData) ?: return


        // With a page size of 5, the first range of 72 registers takes 15 requests, and the second
        // range of 31 takes 7, ending with a 1-register read. The month range of 12 takes 3
        // requests and the year range of 30 takes 6 full ones.
        if (address in 10776 .. 10847) {
            handleData(address, 10776, 10847,5,strDataContent, context?.getString(R.string.common_hour) ?: "") { chartData ->
                DateTimeUtil.getHourTime(chartData.chargingTime)
            }
        } else if (address in 10858 .. 10888) {
            handleData(address, 10858, 10888,5,strDataContent, context?.getString(R.string.common_today) ?: "") { chartData ->
                DateTimeUtil.getTodayTime(chartData.chargingTime)
            }
        } else if (address in 10898 .. 10909) {
            handleData(address, 10898, 10909,5,strDataContent, context?.getString(R.string.common_month) ?: "") { chartData ->
                DateTimeUtil.getMonthTime(chartData.chargingTime)
            }
        }else if (address in 10914 ..10943) {
            handleData(address, 10914, 10943,5,strDataContent, context?.getString(R.string.common_year) ?: "") { chartData ->
                DateTimeUtil.getYearTime(chartData.chargingTime)
            }
        } else {
            // Addresses missing from the protocol map are ignored. For a known address, the reply
            // bytes are written into the bean looked up from the map, and that same bean is
            // posted.
            val registerBean = getRegisterMap()[address] ?: return
            setValue2RegisterBean(resultData, registerBean)
            _totalDataResult.value = registerBean
        }
    }

    /**
     * 处理数据
     */
    private fun handleData(sendAddress: Int, startAddress: Int, endAddress: Int,pageSize:Int, resultContent: String, xAxisName: String, getChartDataTime: (chartData: ChartData) -> String) {
        // A chain must begin at startAddress, because only the reply to a range's first page
        // resets the stack. Otherwise, points left by an earlier chain that stopped early stay in
        // the stack and are published with the new ones.
        if (sendAddress == startAddress) {
            chartDataStack.clear()
        }
        // Points are pushed in parse order and are read back in reverse when the stack is drained.
        val chartData = bankChartDataHandle.getChartData(resultContent)
        chartData?.let {
            for (item in chartData){
                chartDataStack.push(item)
            }
        }

        // Each reply requests the next page, so one chart is a chain of requests driven by
        // dataResult. For 10776..10847 with pageSize 5, the reply for 10841 sets nextAddress to
        // 10846. That is not above 10847, so one more request reads min(10847 - 10846 + 1, 5) = 2
        // registers. Its reply sets 10851 and the chart is published.
        nextAddress = sendAddress + pageSize
        // Publishing drains chartDataStack, so the next chain starts from an empty stack even
        // before its first reply clears it.
        if (nextAddress > endAddress) {
            _resultLiveData.value = getChartJsonObject(chartDataStack, xAxisName, getChartDataTime)
            return
        }

        // The final page is clipped to the registers left in the range. For 10898..10909 the pages
        // start at 10898, 10903 and 10908, and the last one reads min(10909 - 10908 + 1, 5) = 2.
        val readCount = min(endAddress - nextAddress + 1, pageSize)
        // This request's reply re-enters dataResult and then handleData, so the chain continues on
        // incoming replies alone.
        readRegister(nextAddress,readCount)
    }

    /**
     * Publishes a sample chart without any device traffic. Thirty-one fixed reply templates, each
     * filled with four random fields, go through the same parser, and the result is posted with
     * the today label and formatter. The stack is not cleared first, so points left by an
     * unfinished read chain are included.
     */
    fun testDayChart() {
        // Random().nextInt(9999) yields 0..9998, and %04d pads the number to four digits so each
        // field keeps a fixed width; for example, 42 becomes 0042.
        bankChartDataHandle.getChartData(":C842102020033115430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030915430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032915430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032815430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032715430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032615430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032515430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032415430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032315430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032215430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032115430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020032015430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031915430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031815430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031715430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031615430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031515430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031415430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031315430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031215430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031115430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020031015430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030915430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030815430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030715430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030615430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030515430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030415430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030315430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030215430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        bankChartDataHandle.getChartData(":C842102020030115430700${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}${String.format("%04d",Random().nextInt(9999))}xx")?.let {
            for (item in it){
                chartDataStack.push(item)
            }
        }
        // The x-axis uses the same today label and getTodayTime formatting as the second range in
        // dataResult.
        _resultLiveData.value = getChartJsonObject(chartDataStack, context?.getString(R.string.common_today) ?: "") { chartData ->
            DateTimeUtil.getTodayTime(chartData.chargingTime)
        }
    }


    /**
     * Builds the parts of the chart option that do not depend on the data: one value y-axis, an
     * axis-triggered tooltip with a cross pointer, the unit list, the legend and two zoom
     * controls. Each call creates new objects, so every published chart gets its own instance.
     */
    private fun getBaseJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        val yAxisJsonArray = JSONArray()
        val y1AxisJsonObject = JSONObject()
        y1AxisJsonObject.put("type", "value")
        yAxisJsonArray.put(y1AxisJsonObject)
        jsonObject.put("yAxis", yAxisJsonArray)
        val tooltipJsonObject = JSONObject()
        tooltipJsonObject.put("trigger", "axis")
        val axisPointerObject = JSONObject()
        axisPointerObject.put("type", "cross")
        tooltipJsonObject.put("axisPointer", axisPointerObject)
        jsonObject.put("tooltip", tooltipJsonObject)
        // The four units follow the legend and series order: charge Ah, charge kWh, discharge Ah,
        // discharge kWh.
        jsonObject.put(
            "unitList",
            JSONArray().put("Ah").put("KWh").put("Ah").put("KWh")
        )


        val legendJsonObject = JSONObject()
        // JSONArray.put accepts null, so with no context the legend keeps four null entries rather
        // than shrinking.
        val legendDataJsonArray = JSONArray()
            .put(context?.getString(R.string.storage_charge_ah))
            .put(context?.getString(R.string.storage_charge_kwh))
            .put(context?.getString(R.string.storage_discharge_ah))
            .put(context?.getString(R.string.storage_discharge_kwh))
        legendJsonObject.put("data", legendDataJsonArray)
        legendJsonObject.put("top", "3%")
        jsonObject.put("legend", legendJsonObject)

        // Adds two zoom entries: a visible slider and an inside one with no show flag.
        val dataZoomJsonArray = JSONArray()
            .put(JSONObject().apply { put("show", true);put("type", "slider") })
            .put(JSONObject().apply { put("type", "inside")})
        jsonObject.put("dataZoom", dataZoomJsonArray)
        return jsonObject
    }

    /**
     * Empties the given stack while building the option, so the caller's chartDataStack is left
     * empty afterwards. Each popped point adds one x-axis category and one value to each of the
     * four series at the same index, so all five arrays have equal length. With an empty stack the
     * option is still built, with empty arrays.
     */
    private fun getChartJsonObject(chartDataStack: Stack<ChartData>, xAxisName: String, getChartDataTime: (chartData: ChartData) -> String): JSONObject {
        val baseJsonObject = getBaseJsonObject()
        val timeJsonArray = JSONArray()
        val chargingPowerJsonArray = JSONArray()
        val chargingElectricityJsonArray = JSONArray()
        val dischargeCapacityJsonArray = JSONArray()
        val dischargeElectricEnergyJsonArray = JSONArray()
        // Popping returns the most recently pushed point first, so the x-axis order is the reverse
        // of the order in which pages and their points were parsed.
        while (!chartDataStack.empty()){
            val chartData = chartDataStack.pop()
            timeJsonArray.put(getChartDataTime(chartData))
            chargingPowerJsonArray.put(chartData.chargingPower)
            chargingElectricityJsonArray.put(chartData.chargingElectricity)
            dischargeCapacityJsonArray.put(chartData.dischargeCapacity)
            dischargeElectricEnergyJsonArray.put(chartData.dischargeElectricEnergy)
        }
        // The timeAccuracy value is day for every range; only the axis name and the formatted
        // categories differ between charts.
        baseJsonObject.put("xAxis", JSONObject().apply {
            put("type", "category")
            put("data", timeJsonArray)
            put("name", xAxisName)
            put("dataType", "time")
            put("timeAccuracy", "day")
        })

        val seriesJSONArray = JSONArray()
        // JSONObject.put with a null value removes the key, so without a context the series
        // objects carry no name.
        seriesJSONArray.put(JSONObject().apply {
            put("name", context?.getString(R.string.storage_charge_ah))
            put("type", "bar")
            put("barGap", 0)
            put("data", chargingPowerJsonArray)
        })
        seriesJSONArray.put(JSONObject().apply {
            put("name",  context?.getString(R.string.storage_charge_kwh))
            put("type", "bar")
            put("barGap", 0)
            put("data", chargingElectricityJsonArray)
        })
        seriesJSONArray.put(JSONObject().apply {
            put("name",  context?.getString(R.string.storage_discharge_ah))
            put("type", "bar")
            put("barGap", 0)
            put("data", dischargeCapacityJsonArray)
        })
        seriesJSONArray.put(JSONObject().apply {
            put("name",  context?.getString(R.string.storage_discharge_kwh))
            put("type", "bar")
            put("barGap", 0)
            put("data", dischargeElectricEnergyJsonArray)
        })
        baseJsonObject.put("series", seriesJSONArray)

        return baseJsonObject
    }

    /**
     * Decides what a failed command means from the address in its sent bytes. A chart page timeout
     * posts the no_data string through getErrorStringRes and sends no further page, so that chain
     * stops with its points still on the stack. Any other timeout, or one whose address cannot be
     * read, fires timeOutLiveData.
     */
    fun timeOut(lastSendData: ByteArray){
        val address = getSendCmdAddress(lastSendData)
        if (address == null) {
            _timeOutLiveData.value = null
            return
        }

        // These ranges must match the ones tested in dataResult, or a chart page timeout would be
        // reported as a general one.
        when (address.toInt()) {
            in 10776..10847,in 10858..10888,in 10898..10909,in 10914..10943 -> {
                getErrorStringRes().value = R.string.no_data
            }
            else -> _timeOutLiveData.value = null
        }

    }

    /**
     * Loads the register definitions, keyed by register address, for one fixed protocol
     * identifier. The map is fetched again on every call: once per address in readTotalData and
     * once per non-chart reply.
     */
    private fun getRegisterMap(): HashMap<Int, RegisterBean> {
        return ProtocolRepository.getRegisterMap("19043360")
    }

    /**
     * Sends one read for each address in the list that has a definition in the register map;
     * addresses without one are skipped silently. The replies fall outside every chart range, so
     * dataResult writes each into its RegisterBean and posts it to totalDataResult.
     */
    fun readTotalData() {
        val addressList = intArrayOf(2565, 2567,2571,2573)
        for (address in addressList) {
            val registerBean = getRegisterMap()[address] ?: continue
            val linkitCommand = LinkitCommand()
            // The count passed is size / 2 with integer division, so a size of 4 requests 2 and a
            // size of 3 requests 1.
            val body = ModbusProtocol.getInputModbusCommand(
                registerBean.readMultiple,
                InverterUpgrade.int2CharacterList(registerBean.startAddr.toInt(), 2),
                registerBean.size.toInt() / 2
            )
            linkitCommand.body = body
            linkitCommand.timeOut = 4000
            linkitCommand.retryTimes = 1

            mainActivity?.sendCommand(linkitCommand)
        }
    }
}
