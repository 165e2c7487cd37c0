/*
 * Builds the Modbus ID range config table for the gateway and writes it to the device as JSON. The
 * editable table is a deep copy of the one held by `Analysis`, so edits stay local until a save
 * completes. `saveConfig` serialises the table, splits it into 256-byte chunks and sends the first
 * one. `receiveAgent` then sends each following chunk only after an "OK" reply to a "g3savecfg"
 * command. When no chunk is left, it copies the table back into `Analysis` and signals success.
 * The parsing interfaces are implemented by forwarding to two delegate objects.
 */
package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

import com.dordatia.operator.R
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.lin_kit.AgentDataHandle
import com.dordatia.operator.util.lin_kit.AgentDataHandleDelegate
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.google.gson.Gson
import kotlin.math.ceil

class ModbusIdRangeViewModel : AbstractModbusIdRangeViewModel(), LinKitDataHandle, AgentDataHandle {

    /**
     * Whole JSON payload of the current save; chunks are cut from it by index.
     */
    private var configTableData: ByteArray? = null

    var mainActivity: Connecter? = null
    /**
     * Zero-based index of the chunk being sent; `receiveAgent` moves it on after each acknowledged
     * reply.
     */
    private var packageIndex = 0
    private val linKitDataHandleDelegate = LinKitDataHandleDelegate()
    private val agentDataHandleDelegate = AgentDataHandleDelegate()
    /**
     * Chunk count for the current save; stays 1 when the payload fits in one chunk.
     */
    private var totalPackage = 1

    /**
     * Loaded on first access for the device model found in `Analysis` infoList.
     */
    override val productTypeList: List<Protocols> by lazy {
        ProtocolRepository.getProtocolListByModelAndDefaultVersion(Analysis.getInstance().infoList["Model"])
    }

    /**
     * A copy, so changes made on this screen reach `Analysis` only through the success branch of
     * `receiveAgent`.
     */
    override var configTable: MutableList<ConfigTableBean?>? = CommonUtil.deepCopy(Analysis.getInstance().configTable)?.toMutableList()

    /**
     * Falls back to "UnKnow" when the repository has no protocol for the number.
     */
    override fun getNameByProtocolId(protocolNumber: String): String = ProtocolRepository.takeProtocol(protocolNumber)?.displayName
        ?: "UnKnow"

    /**
     * Both counters are reset first so that a new save starts at chunk 0, even after an earlier
     * save stopped partway.
     */
    override fun saveConfig() {
        runCatching {
            totalPackage = 1
            packageIndex = 0
            val configTableJsonStr = Gson().toJson(configTable)
            configTableData = configTableJsonStr.toByteArray()
            val size = configTableData!!.size
            // Larger config tables are sent in PACKAGE_SIZE chunks, one per acknowledged reply
            if (size > PACKAGE_SIZE) {
                // Example: a 600-byte payload gives ceil(600 / 256) = 3 chunks, covering bytes
                // 0..256, 256..512 and 512..600.
                totalPackage = ceil(size / 256F).toInt()
                getNextPackage()?.let { data ->
                    sendPackage(data)
                }
            } else {
                sendPackage(configTableData!!)
            }
        }
    }

    /**
     * Returns the slice for `packageIndex`, with its end clipped to the payload length, or null
     * once every chunk has been used.
     */
    private fun getNextPackage(): ByteArray? {
        if (packageIndex >= totalPackage) return null
        return configTableData?.copyOfRange(PACKAGE_SIZE * packageIndex, ((packageIndex + 1) * PACKAGE_SIZE).let {
            if (it > configTableData!!.size) configTableData!!.size
            else it
        })
    }

    private fun sendPackage(data: ByteArray) {
        val command = LinkitCommand()
        // Passes the chunk index and total so the device can place each piece; the length given is
        // the chunk's own length, not the whole payload's.
        command.body = LinKitProtocol.setConfigTable(data, packageIndex, totalPackage, data.size)
        command.retryTimes = 2
        command.timeOut = 5 * 1000L
        mainActivity?.sendCommand(command)
    }

    /**
     * A null or unreadable command or reply is ignored, and so is any pair other than "g3savecfg"
     * answered by "OK". For a single-chunk save, the first "OK" raises `packageIndex` to 1, which
     * equals `totalPackage`, so the save finishes here.
     */
    fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray) {
        val lastSendCmd = getStrDataContent(lastSendCommand) ?: return
        val retStrData = getStrDataContent(retData)?.trim { it <= ' ' } ?: return
        if (lastSendCmd.startsWith("g3savecfg") && retStrData.startsWith("OK")) {
            packageIndex++
            val data = getNextPackage() ?: run {
                // The local table is now saved, so the unsaved-change flag is cleared before
                // success is posted.
                isChange = false
                saveSuccessLiveData.value = true
                Analysis.getInstance().configTable = configTable
                return
            }
            sendPackage(data)
        }
    }

    fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
        // A blank error falls back to the generic timeout message. Otherwise the raw text is
        // shown.
        // The screen shows the second error set (error_2 / errorStringRes_2).
        if (errStr.isNullOrBlank()) showErrorRes(R.string.command_timeout_warn)
        else {
            showError(errStr, "commandTimeOut")
        }
    }

    /**
     * The `LinKitDataHandle` members from here on only forward to `linKitDataHandleDelegate`.
     */
    override fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?) {
        linKitDataHandleDelegate.cacheRegisterData(protocolNumber, address, data)
    }

    override fun getDataContent(retData: ByteArray?): ByteArray? = linKitDataHandleDelegate.getDataContent(retData)

    override fun getDataLength(resultData: ByteArray?): Int = linKitDataHandleDelegate.getDataLength(resultData)

    override fun getDataType(byteArray: ByteArray?): Byte = linKitDataHandleDelegate.getDataType(byteArray)

    override fun getResultHexValue(resultData: ByteArray?): String? = linKitDataHandleDelegate.getResultHexValue(resultData)

    override fun getResultHexValueByDataContent(dataContent: ByteArray?): String?
            = linKitDataHandleDelegate.getResultHexValueByDataContent(dataContent)

    override fun getResultHexValueByStrDataContent(strDataContent: String?): String?
            = linKitDataHandleDelegate.getResultHexValueByStrDataContent(strDataContent)

    override fun getSendCmdAddress(byteArray: ByteArray?): Int? = linKitDataHandleDelegate.getSendCmdAddress(byteArray)

    override fun getStrDataContent(retData: ByteArray?): String? = linKitDataHandleDelegate.getStrDataContent(retData)

    override fun getUnitStr(unit: String?) = linKitDataHandleDelegate.getUnitStr(unit)

    override fun hexTo16BInt(hexValue: String?): Int = linKitDataHandleDelegate.hexTo16BInt(hexValue)

    override fun hexTo32BInt(hexValue: String?): Int = linKitDataHandleDelegate.hexTo32BInt(hexValue)

    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean = linKitDataHandleDelegate.isCorrectValue(value, registerBean)

    override fun setValue2RegisterBean(retData: ByteArray?, registerBean: RegisterBean)
            = linKitDataHandleDelegate.setValue2RegisterBean(retData, registerBean)

    override fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean)
            = linKitDataHandleDelegate.setValue2RegisterBeanByHexValue(hexValue, registerBean)

    /**
     * Agent data splicing is the one member routed to `agentDataHandleDelegate`.
     */
    override fun splicingAgentData(data: ByteArray?, callback: (ByteArray) -> Unit)
            = agentDataHandleDelegate.splicingAgentData(data, callback)

    override fun splicingData(data: ByteArray?, callback: (ByteArray) -> Unit, isSplicing: Boolean)
            = linKitDataHandleDelegate.splicingData(data, callback, isSplicing)
}

/**
 * File-private chunk size in bytes, used by `saveConfig` and `getNextPackage`.
 */
private const val PACKAGE_SIZE = 256
