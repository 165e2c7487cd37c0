/*
 * Drives the FlexGateway console. Most public methods wrap an FgInfo call in a flow that runs on
 * the IO dispatcher and is exposed as LiveData, with errors either posted through the base class
 * or mapped to null or false. The status builders send an mshow query, read the cached reply back
 * by key and produce colored FgMainCommandLine rows. Each list ends with the cloud row from
 * connectStatusCheck, which also refreshes isOnline and lastConnectStatus. scanModbusId keeps one
 * cancellable job in scanJob, probes each Modbus id and stores the grouped outcome in
 * modbusScanResult.
 */
package com.dordatia.operator.smart_link.ui.fg

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.fg.model.FgMainCommandLine
import com.dordatia.operator.smart_link.ui.fg.model.ModbusDev
import com.dordatia.operator.smart_link.ui.fg.model.ModbusScanResult
import com.dordatia.operator.smart_link.ui.fg.scan_result.ModbusScanResultActivity
import com.dordatia.operator.smart_link.ui.fg.send_log.FgLog
import com.dordatia.operator.smart_link.ui.inv.ModelManager
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * FlexGateway 控制台：读取并填充网关信息、检测云端连接、扫描 Modbus 地址、设置逆变器串口
 */
class FgMainViewModel : BaseViewModel() {

    /**
     * 云端（MQTT）连接状态，[showContext] 为控制台上显示的文字
     */
    class MqttConnectStatus(val status: Boolean, val showContext: SpannableStringBuilder)

    private val _statusLiveData = MutableLiveData<MqttConnectStatus?>()
    val statusLiveData: LiveData<MqttConnectStatus?> = _statusLiveData

    /** 扫描中的当前地址 */
    private val _scanningLiveData = MutableLiveData<Int?>()
    val scanningLiveData: LiveData<Int?> = _scanningLiveData

    /** 扫描到的设备 */
    private val _scanModbusLiveData = MutableLiveData<FgMainCommandLine?>()
    val scanModbusLiveData: LiveData<FgMainCommandLine?> = _scanModbusLiveData

    private val _scanEndLiveData = MutableLiveData<Boolean?>()
    val scanEndLiveData: LiveData<Boolean?> = _scanEndLiveData

    /** 最近一次扫描的结果 */
    var modbusScanResult: ModbusScanResult? = null

    /** 网关是否已连上云端 */
    @Volatile
    var isOnline: Boolean = false

    /** 最近一次查询到的云端连接状态 */
    @Volatile
    private var lastConnectStatus: MqttConnectStatus? = null

    /**
     * Held so that a new scan or stopScanModbusId can cancel the running one.
     */
    private var scanJob: Job? = null

    fun fillValue(showStatusArray: LinkedList<FgMainCommandLine>): LiveData<LinkedList<FgMainCommandLine>?> =
        flow<LinkedList<FgMainCommandLine>?> {
            // The inner flow's collector is passed to fillValue together with this view model, and
            // each list it emits is forwarded. An exception posts the error and then emits null.
            flow<LinkedList<FgMainCommandLine>> { this.fillValue(showStatusArray, this@FgMainViewModel) }
                .collect { emit(it) }
        }.catch {
            postError(it)
            emit(null)
        }.flowOn(Dispatchers.IO).asLiveData()

    fun queryActivationStatus(): LiveData<Boolean?> = flow<Boolean?> {
        // Unlike the other wrappers, a failure here emits null without posting an error.
        flow<Boolean> { this.queryActivationStatus() }.collect { emit(it) }
    }.catch {
        emit(null)
    }.flowOn(Dispatchers.IO).asLiveData()

    fun showStatus(): LiveData<List<FgMainCommandLine>> = flow<List<FgMainCommandLine>> {
        // emitStatus emits one list; on an exception the error is posted and nothing is emitted.
        emitStatus(this)
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    fun sendLog(mainCommands: List<FgMainCommandLine>?): LiveData<FgLog> = flow<FgLog> {
        this.sendLog(mainCommands)
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * 设置逆变器口的串口参数，如 "ser0.line 9600 N81"，保存后生效
     */
    fun saveInvBaudRate(cmd: String): LiveData<Boolean?> = flow<Boolean?> {
        emit(FgInfo.mSet(cmd).commitSave(false))
    }.catch {
        emit(false)
    }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * 查询云端连接状态（mqtt0.Status），更新控制台中的连接状态行
     */
    suspend fun connectStatusCheck() {
        // A failed send is swallowed, so the row is still built from whatever getOtherInfoByKey
        // returns, which may be null.
        runCatching { FgInfo.sendAndTryCacheResult("mshow mqtt0.Status") }
        // The value comes as a string array joined by spaces, so a reply split into several tokens
        // is tested as one line of text.
        val status = (FgInfo.getOtherInfoByKey(Array<String>::class, "mqtt0.Status"))?.joinToString(" ")
        val online = status != null && isConnectedText(status)
        isOnline = online
        // With no value, isOnline becomes false and the disconnected text is shown in red.
        val text = status ?: Utils.getApp().getString(R.string.common_disconnected)
        val connectStatus = MqttConnectStatus(online, colored(text, if (online) Color.GREEN else Color.RED))
        lastConnectStatus = connectStatus
        _statusLiveData.postValue(connectStatus)
    }

    /**
     * Matches ignore case and surrounding spaces. "1", "CONNECT" and "Connected to server" count
     * as online, while "Disconnected" does not, even though it also contains "connected".
     */
    private fun isConnectedText(status: String): Boolean {
        val lower = status.lowercase()
        // "1", the G3 word "Connected" or the G2 word "CONNECT"
        return status.trim() == "1" || lower.trim() == "connect" || (lower.contains("connected") && !lower.contains("disconnected"))
    }

    // ---------------- 状态显示（供 emitStatus 使用） ----------------

    suspend fun getEthernetStatus(): List<FgMainCommandLine> {
        runCatching { FgInfo.sendAndTryCacheResult("mshow eth0.Status") }
        val lines = LinkedList<FgMainCommandLine>()
        lines.add(
            getLineContent(
                String::class.java, "INTERNET", "${Utils.getApp().getString(R.string.fgmain_internet)}:", Color.GREEN,
                Utils.getApp().getString(R.string.fgmain_ethernet), Color.WHITE
            )
        )
        // Each eth0 key and value pair becomes a row; empty keys are skipped and a null value
        // shows as empty text.
        FgInfo.mShowEth0Status().forEach { (k, v) ->
            if (k.isNotEmpty()) lines.add(getLineContent(String::class.java, "ETHERNET", "$k:", Color.GREEN, v ?: "", Color.WHITE))
        }
        connectStatusLine()?.let { lines.add(it) }
        return lines
    }

    suspend fun show4gStatus(): List<FgMainCommandLine> =
        submoduleStatus("4G")

    suspend fun showWiFiStatus(): List<FgMainCommandLine> =
        submoduleStatus("Wi-Fi")

    suspend fun showUnknownStatus(): List<FgMainCommandLine> =
        submoduleStatus(Utils.getApp().getString(R.string.mainscan_unknow))

    /**
     * Builds the channel row, then a status row only when submodule.state has a value, then the
     * server row.
     */
    private suspend fun submoduleStatus(channel: String): List<FgMainCommandLine> {
        runCatching { FgInfo.sendAndTryCacheResult("mshow submodule.state") }
        val lines = LinkedList<FgMainCommandLine>()
        lines.add(
            getLineContent(
                String::class.java, "INTERNET", "${Utils.getApp().getString(R.string.fgmain_internet)}:", Color.GREEN,
                channel, Color.WHITE
            )
        )
        FgInfo.getOtherInfoByKey(String::class, "submodule.state")?.let {
            lines.add(getLineContent(String::class.java, "INTERNET", "${Utils.getApp().getString(R.string.fgmain_status)}:", Color.GREEN, it, Color.WHITE))
        }
        connectStatusLine()?.let { lines.add(it) }
        return lines
    }

    private suspend fun connectStatusLine(): FgMainCommandLine? {
        connectStatusCheck()
        // Reads the value connectStatusCheck just stored. The server label is green, and the value
        // keeps its green or red coloring.
        val status = lastConnectStatus ?: return null
        return FgMainCommandLine(
            Boolean::class.java, "SHOW_STATUS_CONNECT_STATUS",
            colored("${Utils.getApp().getString(R.string.fgmain_server)}:", Color.GREEN), status.showContext
        )
    }

    // ---------------- Modbus 地址扫描 ----------------

    /**
     * 依次读各地址的 0x0000 寄存器：无应答记为 null 组，能识别的按型号分组，其余记为 UNKNOWN
     */
    fun scanModbusId() {
        // Starting a scan cancels any scan still running.
        scanJob?.cancel()
        scanJob = launch(Dispatchers.IO) {
            val result = LinkedHashMap<String, MutableList<ModbusDev>>()
            // Each idL range expands from s to e, or to s alone when e is missing; a range with no
            // s adds nothing. For example, s=3,e=5 and s=4 give 3, 4, 5 after distinct and sort. A
            // null or failing table, or one with no ids, falls back to ids 1 through 32.
            val ids = runCatching {
                FgInfo.getConfigTable()?.flatMap { item ->
                    item.idL?.flatMap { range ->
                        val s = range?.s ?: return@flatMap emptyList<Int>()
                        (s..(range.e ?: s)).toList()
                    } ?: emptyList()
                }
            }.getOrNull()?.distinct()?.sorted()?.takeIf { it.isNotEmpty() } ?: (1..DEFAULT_SCAN_MAX).toList()
            for (id in ids) {
                // Checked once per id, so a cancel takes effect before the next probe. The code
                // after the loop then still stores the ids probed so far.
                if (!isActive) break
                _scanningLiveData.postValue(id)
                val code = runCatching {
                    // Reads one register from address 0 with a 1,500 ms timeout. Only a reply
                    // starting with mmod counts, and its last space-separated token is parsed as
                    // hex, so a final 1f gives 31. Any other reply, an exception or bad hex gives
                    // null.
                    FgInfo.send("mgetmodi $id 0 1", SCAN_TIMEOUT, 0)
                        .takeIf { it.startsWith("mmod") }
                        ?.split(" ")?.lastOrNull()?.trim()?.toIntOrNull(16)
                }.getOrNull()
                val key: String
                var pid: Int? = null
                if (code == null) {
                    key = ModbusScanResultActivity.NULL
                } else {
                    // The code sets the current model and protocol globally; the protocol number
                    // is kept only when it is above zero.
                    ModelManager.autoModel(code)
                    ProtocolManager.autoProtocol(code)
                    pid = ProtocolManager.currentProtocolNumber.takeIf { it > 0 }?.toInt()
                    key = if (ModelManager.currentlyConnectedModel != ModelManager.UNKNOWN) "Model ${ModelManager.currentlyConnectedModel}"
                        else ModbusScanResultActivity.UNKNOWN
                    // Only answering ids are posted to the console; silent ids are just grouped
                    // under NULL.
                    _scanModbusLiveData.postValue(
                        getLineContent(Int::class.java, "SCAN", "ID$id:", Color.GREEN, key, Color.WHITE)
                    )
                }
                // The LinkedHashMap keeps groups in the order in which each key first appeared.
                result.getOrPut(key) { ArrayList() }.add(ModbusDev(id, pid))
            }
            ProtocolManager.clear()
            modbusScanResult = ModbusScanResult(Date(), LinkedHashMap<String, List<ModbusDev>>(result))
            _scanningLiveData.postValue(null)
            _scanEndLiveData.postValue(true)
        }
    }

    fun stopScanModbusId() {
        scanJob?.cancel()
        scanJob = null
        // This is set with value, so the method must be called on the main thread. The cancelled
        // job may still post its own end and result afterwards.
        _scanEndLiveData.value = true
    }

    companion object {
        private const val DEFAULT_SCAN_MAX = 32
        private const val SCAN_TIMEOUT = 1_500L

        private fun colored(text: String, color: Int) = SpannableStringBuilder(text).apply {
            setSpan(ForegroundColorSpan(color), 0, length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE)
        }

        /**
         * 生成控制台的一行，名称与值分别着色
         */
        @JvmStatic
        fun getLineContent(
            valueType: Class<*>,
            key: String,
            name: String,
            nameColor: Int,
            value: String,
            valueColor: Int
        ): FgMainCommandLine = FgMainCommandLine(valueType, key, colored(name, nameColor), colored(value, valueColor))
    }
}
