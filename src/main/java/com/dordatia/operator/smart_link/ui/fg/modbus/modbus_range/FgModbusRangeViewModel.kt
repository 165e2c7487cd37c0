/*
 * Turns the gateway's Modbus ID range configuration into display rows, lists the known protocols,
 * and writes an edited set of ranges back to the gateway. loadConfig flattens each protocol entry
 * of FgInfo's config table into ModbusRangeItem rows labelled with the protocol name. save
 * rebuilds a FgConfigTable from such rows, serializes it to JSON and sends it to the gateway in
 * 256-byte frames, then waits for a reboot and reloads the table. All three flows run on
 * Dispatchers.IO, pass exceptions to postError and are exposed as LiveData.
 */
package com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.fg.model.FgConfigTable
import com.dordatia.operator.smart_link.ui.fg.model.IdL
import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.model.ProtocolInfo
import com.google.gson.Gson
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.math.ceil

class FgModbusRangeViewModel : BaseViewModel() {

    /** 根据协议ID 获取协议名 */
    fun getNameByProtocolId(protocolNumber: String): String {
        // Falls back to the literal "UnKnow" when the repository has no protocol for this number.
        return ProtocolRepository.takeProtocol(protocolNumber)?.protocolName ?: "UnKnow"
    }

    /**
     * 构建配置列表
     */
    suspend fun loadConfig() = flow<LinkedList<FgModbusRangeActivity.ModbusRangeItem>> {
        val rangeItems = LinkedList<FgModbusRangeActivity.ModbusRangeItem>()
        // A null table leaves rangeItems empty, so observers still receive one empty list.
        FgInfo.getConfigTable(true)?.let { modbusProtocolConfig ->
            modbusProtocolConfig.forEach { protocolConfig ->
                protocolConfig?.pId?.toString()?.let { pid ->
                    val protocolName = getNameByProtocolId(pid)

                    protocolConfig.idL?.let { modbusIdList ->
                        modbusIdList.forEach {
                            val s = it?.s
                            val e = it?.e
                            // 起点或终点缺失的范围跳过
                            if (s != null && e != null) {
                                // The label collapses single-ID ranges, e.g. s=3, e=3 gives "3"
                                // while s=1, e=10 gives "1 ~ 10".
                                val item = if (s == e) {
                                    "$s"
                                } else {
                                    "$s ~ $e"
                                }
                                rangeItems.add(
                                    FgModbusRangeActivity.ModbusRangeItem(
                                        item,
                                        protocolName,
                                        pid,
                                        s..e
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        // Exactly one list is emitted, holding rows in table order.
        emit(rangeItems)
    }
        .catch { postError(it) }
        .flowOn(Dispatchers.IO)
        .asLiveData()

    /**
     * 获取协议类型列表
     */
    suspend fun getProductTypeList(): LiveData<List<Protocols>> =
        flow<List<Protocols>> { emit(ProtocolRepository.takeProtocols()) }
            .catch { postError(it) }
            .flowOn(Dispatchers.IO)
            .asLiveData()

    /** 保存 */
    suspend fun save(configList: List<FgModbusRangeActivity.ModbusRangeItem>) = flow<String?> {
        // Starts empty on every save, so the saved table holds only the protocols in configList.
        val conf = FgConfigTable()

        configList.forEach { rangeItem ->
            ProtocolRepository.takeProtocolContentByClass(rangeItem.protocolNumber, ProtocolInfo::class.java)?.let { protocolInfo ->
                val protoConf = protocolInfo.config
                // Rows whose protocol content or config can't be loaded are dropped from the saved
                // table.
                protoConf?.let { protoConf ->
                    // 根据当前协议 pID 查找是否已有相同的协议
                    val oldConfInx = conf.indexOfFirst {
                        protoConf.pId == it?.pId
                    }
                    // 已有相同协议，则找到该协议的oldConf
                    val oldConf = conf.getOrNull(oldConfInx)
                    // 判断该 oldConf 中是否有相同的 ID - 如果有相同的，则不再加入范围
                    val outRanges = LinkedList<IdL>()
                    // Carries over ranges already merged for this pId so earlier rows are kept
                    // when protoConf replaces oldConf.
                    oldConf?.idL?.filterNotNull()?.let { outRanges.addAll(it) }
                    // A new range is skipped when an existing range of the same pId has its
                    // start or end inside it, or holds the new range's start.
                    val idRange = outRanges.find { idRange ->
                        // 已有范围的起点是否在要下发的ID范围中
                        val r1 = idRange.s in rangeItem.idRange
                        // 已有范围的终点是否在要下发的ID范围中
                        val r2 = idRange.e in rangeItem.idRange
                        // 要下发的ID范围起点是否在已有范围中
                        val r3 = idRange.s?.let { s -> idRange.e?.let { e -> rangeItem.idRange.first in s..e } } == true
                        // Example: an existing 5..10 against a new 1..4 matches none of the three
                        // tests and is added, while a new 8..20 matches r3 (8 lies in 5..10) and
                        // is skipped.
                        r1 || r2 || r3
                    }
                    if (idRange == null) {
                        // 没有就加入范围
                        outRanges.add(IdL(rangeItem.idRange.first, rangeItem.idRange.last))
                    }

                    // The protocol's own config object is reused, so its idL is replaced by the
                    // merged list.
                    protoConf.idL = outRanges

                    // 该协议conf 如果已经存在则替换
                    if (oldConfInx in 0..conf.size - 1) {
                        // Replacing keeps a single entry per pId in conf.
                        conf[oldConfInx] = protoConf
                    } else {
                        conf.add(protoConf)
                    }
                }
            }
        }
        // Kotlin's toByteArray encodes as UTF-8, so slices are cut on bytes, not characters.
        val bytesString = Gson().toJson(conf).toByteArray()
        val sliceLen = 256

        // Example: 600 bytes gives ceil(600/256) = 3 frames of 256, 256 and 88 bytes.
        val times = ceil(bytesString.size.toDouble() / sliceLen).toInt()

        // If this command throws or does not answer OK, nothing is sent and an empty error string
        // is emitted.
        runCatching { FgInfo.send("mconf ze") }.getOrNull()?.let { openConfRet ->
            if (openConfRet.startsWith("OK", true)) {

                var error: String? = null

                // i / sliceLen numbers the frames 0 to times - 1, which the header sends together
                // with the total.
                for (i in 0 until bytesString.size step sliceLen) {
                    val thisSliceLen = minOf(sliceLen, bytesString.size - i)
                    val cmdBytes = "g3savecfg ${i / sliceLen} $times $thisSliceLen ".toByteArray()
                    // The frame is the text header, then thisSliceLen bytes of config, then CR LF.
                    // The zero gap is filled by the arraycopy below.
                    val bytes = cmdBytes + ByteArray(thisSliceLen + 2).apply {
                        this[this.size - 2] = '\r'.code.toByte()
                        this[this.size - 1] = '\n'.code.toByte()
                    }
                    // Places the slice right after the header's trailing space, ahead of the CR
                    // LF.
                    System.arraycopy(bytesString, i, bytes, cmdBytes.size, thisSliceLen) //紧接着字符串命令 copy 配置数据分片
                    val ret = runCatching { FgInfo.flexGwRepository.sendByteArrayToGateway(bytes) }.getOrNull()
                    // A null reply (the send threw) or any non-OK reply stops sending; the reply
                    // is trimmed of the listed control and prompt characters, and a null reply
                    // becomes "".
                    if (ret?.startsWith("OK", true) != true) {
                        error = ret?.trim('\r', '\n', '\u001a', '>', 36.toChar()) ?: ""
                        break
                    }
                }

                // 保存配置到网关中 出错了 直接返回
                error?.let {
                    // Returning here skips the reboot wait when any frame failed.
                    emit(it)
                    return@flow
                }

                // 等待重启结果
                val state = FgInfo.flexGwRepository.waitRebootResult()
                if (state) {
                    // 更新配置
                    FgInfo.getConfigTable(true)
                    // null signals success to the observer; any string means failure.
                    emit(null)
                } else emit(Utils.getApp().getString(R.string.sl_failed_restart_gateway))
            } else emit("")
        } ?: emit("")

    }
        .catch { postError(it) }
        .flowOn(Dispatchers.IO)
        .asLiveData()


}
