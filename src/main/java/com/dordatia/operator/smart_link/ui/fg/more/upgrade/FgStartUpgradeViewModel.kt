/*
 * Upgrades gateway firmware from a locally stored file and reports each stage through LiveData.
 * startUpgrade builds an "ug" command from the selected firmware record and sends it to the
 * gateway. The reply decides the next step: report the upgrade as already running, report that the
 * file already exists, or stream the file in 992-byte packets and finish with "ugFileTransEnd". It
 * then suspends while a data listener turns the gateway's text lines into per-device progress and
 * fills upgradeResult. It resumes when an all-finished line arrives or the link drops. onCleared
 * removes the disconnect listener that startUpgrade stored.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.R
import com.dordatia.operator.common.Crc16Until
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import java.io.File
import java.util.HashMap
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The id selects the firmware record. Both lazy properties resolve on first use and keep that
 * result for the life of the view model.
 */
class FgStartUpgradeViewModel(id: String) :
    BaseViewModel() {

    // 根据ID获取, 选中升级的固件信息
    private val selectedFirmware: FirmwareInfo? by lazy {
        // Yields null when the repository has no record for the id, and every field read from it
        // then falls back to an empty token.
        FgInfo.flexGwRepository.getLocalFirmwareById(id)
    }

    // 固件二进制流
    private val firmwareFileBytes: ByteArray? by lazy {
        selectedFirmware?.run {
            localPath?.let {
                // Reads the whole file into memory once. Later calls reuse these bytes, even if
                // the file changes on disk.
                File(it).readBytes()
            }
        }
    }

    // 升级结果集：key为主机id，value为升级结果
    internal val upgradeResult: MutableMap<Int, String> = HashMap()

    // 升级进度
    private val _fileUpdateProgressLiveData = MutableLiveData<Float>()
    /**
     * The listener sets this on the main thread with the device id, or -1 when the line names no
     * numeric id.
     */
    internal val _upgradeProgressLiveData = MutableLiveData<UpgradeProgress>()

    // 文件已存在
    private val _fileAlreadyExistsLiveData = MutableLiveData<UpgradeProgress>()

    // 全部升级完成
    internal val _allDeviceUpgradeFinishedLiveData = MutableLiveData<String>()

    val fileUpdateProgressLiveData: LiveData<Float> = _fileUpdateProgressLiveData
    val upgradeProgressLiveData: LiveData<UpgradeProgress> = _upgradeProgressLiveData
    val fileAlreadyExistsLiveData: LiveData<UpgradeProgress> = _fileAlreadyExistsLiveData
    /**
     * Its value staying null is the guard that lets only the first finish line post a summary.
     */
    val allDeviceUpgradeFinishedLiveData: LiveData<String> = _allDeviceUpgradeFinishedLiveData

    /**
     * 查询选中的升级固件信息
     */
    suspend fun getBasicInfo() = flow {
        // Emits null when no record matches the id, so observers must handle a missing firmware.
        emit(selectedFirmware)
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * 开始升级
     * @param deviceModel 升级主机类型
     * @param idArray    升级主机列表
     */
    suspend fun startUpgrade(deviceModel: String, idArray: Array<String>? = null) {
        // These are assigned exactly once inside the buildString block and then read by the packet
        // loop further down.
        val buffer: ByteArray
        val length: Int
        val packetCount: Int
        val ugCmd = buildString {
            // For example, model "InvLCD" with ids ["3","5"] gives "ug InvLCD 3,5 <name> <crc>
            // 2500 <code> <param>".
            append("ug").append(" ").append(deviceModel).append(" ")
            // 升级设备为 InvLCD 或 InvDSP 时的特殊处理
            if (deviceModel == "InvLCD" || deviceModel == "InvDSP") {
                val idListBuffer = StringBuilder()
                // 拼接需要升级的id，每个id以逗号进行分割
                idArray?.forEach {
                    idListBuffer.append(it).append(",")
                }
                // 去除最后多拼接的逗号
                append(idListBuffer.trimEnd(',').toString()).append(" ")
            }

            append(selectedFirmware?.fileName ?: "").append(" ")
            append(selectedFirmware?.crc32 ?: "").append(" ")
            val fileBytes = firmwareFileBytes
            if (fileBytes == null) {
                errorStringRes.postValue(R.string.no_firmware)
                // This return leaves startUpgrade itself, because buildString is inline, so no
                // command is sent when the file bytes are missing.
                return
            }
            buffer = fileBytes
            length = buffer.size
            // 每包 992 字节
            val packetLength = 992.0
            // A 2500-byte file gives ceil(2500 / 992.0) = 3 packets.
            packetCount = ceil(length / packetLength).toInt()

            append(length.toString()).append(" ")
            append(selectedFirmware?.productCode ?: "").append(" ")
            append(selectedFirmware?.firmwareParameter ?: "")
        }

        runCatching {
            // Any exception becomes null, and a null reply falls through to the else branch below.
            FgInfo.send(ugCmd, 8000)
        }.getOrNull()?.trimEnd('\r', '\n', '\u001A', '>', '$').run {
            when {
                // The branches are tested in order, so a reply containing "Upgrading running" is
                // handled here even if it also starts with "OK".
                this?.contains("Upgrading running") == true -> {
                    _fileUpdateProgressLiveData.postValue(100f)
                }
                this?.contains("File Already Existed") == true || this?.startsWith("ugStatus") == true -> {
                    _fileAlreadyExistsLiveData.postValue(
                        UpgradeProgress(
                            this.replace("ugRes ", "").replace("Note ", ""),
                            100f
                        )
                    )
                }
                // OK 开头代表校验成功，开始发送固件
                this?.startsWith("OK", true) == true -> {
                    if (packetCount > 0) {
                        for (index in 0 until packetCount) {
                            // For 2500 bytes the packets start at 0, 992 and 1984, and the last
                            // one ends at min(2500, 2976) = 2500, which makes it 516 bytes long.
                            val address = index * 992
                            val endAddr =
                                min(buffer.size, address + 992)
                            val array = buffer.copyOfRange(address, endAddr)
                            val crc3 = Crc16Until.getCrc3(array)
                            // The CRC is written as four uppercase hex digits, so 0xab becomes
                            // "00AB".
                            val crcHex = String.format("%04x", crc3).uppercase()
                            // The third packet of the example is announced as "file 516 3 <crc>",
                            // with a 1-based sequence number.
                            val ugfCmd = "file " + min(
                                length - address,
                                992
                            ) + " " + (index + 1) + " " + crcHex

                            val ugfResult = runCatching {
                                FgInfo.send(ugfCmd)
                            }.getOrNull()

                            // 校验结果
                            if (ugfResult?.startsWith("OK", true) != true) {
                                // One rejected announcement aborts the whole transfer; there is no
                                // retry.
                                errorStringRes.postValue(R.string.common_firmware_upgrade_fail)
                                return
                            }

                            val sendResult = runCatching {
                                FgInfo.flexGwRepository.sendByteArrayToGateway(
                                    array,
                                    8000,
                                    4
                                )
                            }.getOrNull()

                            // 发送结果
                            if (sendResult?.startsWith("OK", true) != true) {
                                error.postValue(sendResult)
                                return
                            }
                            // The progress values for the example are 39.68, 79.36 and 100.
                            _fileUpdateProgressLiveData.postValue(
                                endAddr.toFloat() / length * 100f
                            )
                        }
                    }
                    val transEndResult = runCatching {
                        // Unlike the earlier checks, this accepts "OK" anywhere in the reply, in
                        // any case.
                        FgInfo.send("ugFileTransEnd")
                    }.getOrNull()
                    if (transEndResult?.contains("OK", true) != true) {
                        error.postValue(transEndResult)
                        return
                    }
                }
                else -> {
                    // 响应异常
                    error.postValue(this)
                    return
                }
            }
        }

        // Suspends until the data listener resumes with true or a disconnect resumes with false.
        // Cancelling the coroutine clears the data listener.
        suspendCancellableCoroutine<Boolean> { continuation: CancellableContinuation<Boolean> ->
            FgInfo.flexGwRepository.setDataListener { retContent ->
                // 全部设备升级完成
                if (retContent.contains("All device upgrade finished") &&
                    _allDeviceUpgradeFinishedLiveData.value == null
                ) {
                    // Builds one "id:result" line per entry and then appends the cleaned finish
                    // message. HashMap iteration order decides the order of the lines.
                    val stringBuilder = StringBuilder()
                    // 输出结果集给用户
                    if (upgradeResult.isNotEmpty()) {
                        for ((key, value) in upgradeResult) {
                            stringBuilder.append("$key:$value\n")
                        }
                    }
                    _allDeviceUpgradeFinishedLiveData.postValue(
                        stringBuilder
                            .append(
                                retContent.replace("ugRes ", "").replace("Note ", "")
                            )
                            .toString()
                    )
                    // The isActive check keeps a second resume from the other listener paths from
                    // throwing.
                    if (continuation.isActive) continuation.resume(true)
                    return@setDataListener
                }
                // The line is split on spaces: token 1 is a comma-separated id list and token 2
                // onward is the message or result.
                val split = retContent.split(" ")
                // Lines with fewer than two tokens are ignored.
                if (split.size - 1 >= 1) {
                    // 符合条件的id列表
                    var idList: MutableList<Int> =
                        split[1]
                            .split(",")
                            .mapNotNull { it.toIntOrNull() }
                            .toMutableList()
                    var percent = 0f
                    if (idList.isEmpty()) {
                        idList =
                            mutableListOf<Int>().apply { add(-1) }
                        // 设置升级百分比为100
                        if (retContent.contains("ugRes") &&
                            _allDeviceUpgradeFinishedLiveData.value == null
                        ) {
                            // Only "ugRes" is removed here, while the summary above also removes
                            // "Note ".
                            _allDeviceUpgradeFinishedLiveData
                                .postValue(retContent.replace("ugRes", ""))
                            percent = 100f
                            if (continuation.isActive) continuation.resume(true)
                        }
                    }
                    for (id in idList) {
                        if (retContent.contains("ugRes")) {
                            // For "ugRes 3,5 Success" both 3 and 5 map to "Success". Without a
                            // third token the result is an empty string.
                            upgradeResult[id] = if (split.size.minus(1) >= 2) split[2] else ""
                        } else {
                            split.firstOrNull {
                                it.contains("%")
                            }?.let {
                                // A token such as "45%" gives 45f. Text that does not parse gives
                                // 0.
                                percent = it.substring(0, it.indexOf("%")).toFloatOrNull() ?: 0f
                            }
                        }

                        // For "x 3,5 Upgrading_now" device 3 gets the message "3 Upgrading now ".
                        val endMsg = StringBuilder()
                        if (id != -1) {
                            endMsg.append("$id ")
                        }
                        for (index in 2 until split.size) {
                            endMsg.append(split[index].replace("_", " "))
                            endMsg.append(" ")
                        }
                        // 在主线程投递升级进度
                        launch(Dispatchers.Main) {
                            // Setting the value directly on the main thread hands each update to
                            // active observers, whereas postValue can merge rapid updates into
                            // one.
                            _upgradeProgressLiveData.value =
                                UpgradeProgress(endMsg.toString(), percent, id)
                            delay(300)
                        }
                    }
                }
            }
            // Kept in a field so onCleared can unregister it.
            // A drop after the upgrade has finished (the restarting gateway) resumes nothing.
            val onDisconnect: (Boolean) -> Unit = { disconnect ->
                if (disconnect && continuation.isActive) {
                    // Resuming with false makes the caller post the upgrade-failure message.
                    continuation.resume(false)
                    FgInfo.flexGwRepository.setDataListener(null)
                }
            }
            disconnectListener = onDisconnect
            HardwareDataSource.registerDisconnectedListener(onDisconnect)
            continuation.invokeOnCancellation {
                // Runs only on cancellation; normal completion clears the listener after resuming.
                FgInfo.flexGwRepository.setDataListener(null)
            }
        }.let {
            // Clears the data listener on both outcomes so later gateway lines do not reach this
            // view model.
            FgInfo.flexGwRepository.setDataListener(null)
            if (!it) {
                errorStringRes.postValue(R.string.common_firmware_upgrade_fail)
            }
        }
    }

    private var disconnectListener: ((disconnect: Boolean) -> Unit)? = null

    /**
     * Only the listener from the most recent startUpgrade call is held in the field, so only that
     * one is unregistered here.
     */
    override fun onCleared() {
        super.onCleared()
        disconnectListener?.run {
            HardwareDataSource.unregisterDisconnectedListener(this)
        }
    }
}
