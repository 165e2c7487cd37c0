/*
 * Drives a chunked firmware upload to an agent over a LinKit link and turns the agent's text
 * replies into LiveData for the screen. specifyUpgradeTargetAndFileInfo has to run first: it sends
 * the "ug" header and sets fileLength and totalFrames, which the frame methods read. receiveAgent
 * is then fed each reply together with the command that caused it. For each 1024-byte frame it
 * runs a two-step handshake: a "file" info line is acknowledged, then the raw bytes go out, and
 * after the last frame "ugFileTransEnd" is sent. Lines the agent pushes on its own, ugStatus and
 * ugRes, are parsed into per-device progress, per-device results and a final summary.
 */
package com.dordatia.operator.mvp.firmware_broadcast_upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.common.Crc16Until
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.lin_kit.AgentDataHandle
import com.dordatia.operator.util.lin_kit.AgentDataHandleDelegate
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate

import java.io.File
import kotlin.math.ceil
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The id selects the firmware record through selectedFirmwareFor, which is called on first access
 * to selectedFirmware.
 */
class BroadcastUpgradeViewModel(id: String) : BaseViewModel(),
    LinKitDataHandle by LinKitDataHandleDelegate(), AgentDataHandle by AgentDataHandleDelegate() {
    /**
     * Looked up once, on first use; if it is null, the frame methods send nothing and the header
     * method posts no_firmware.
     */
    private val selectedFirmware by lazy {
        selectedFirmwareFor(id)
    }
    /**
     * The whole firmware image is read into memory once, and each frame is a slice of this array:
     * frame n covers bytes (n-1)*1024 up to min(n*1024, size).
     */
    private val firmwareFileBytes by lazy {
        selectedFirmware?.localPath?.let {
            File(it).readBytes()
        }
    }
    private val basicInfoLiveData = MutableLiveData<FirmwareInfo>()
    private val fileUpdateProgressLiveData = MutableLiveData<Float>()
    private val upgradeProgressLiveData = MutableLiveData<UpgradeProgress>()
    private val fileAlreadyExistsLiveData = MutableLiveData<UpgradeProgress>()
    private val allDeviceUpgradeFinishedLiveData = MutableLiveData<String>()

    fun getAllDeviceUpgradeFinishedLiveData(): LiveData<String> = allDeviceUpgradeFinishedLiveData
    /**
     * Set only by specifyUpgradeTargetAndFileInfo and stays -1 and 0 until then, so sendFrameInfo
     * relies on the header having gone out first.
     */
    private var fileLength = -1
    private var totalFrames = 0
    /**
     * Reuses the NOT_SENT/SENDING/SEND_COMPLETE values for the data-frame handshake: SENDING while
     * raw frame bytes await OK, SEND_COMPLETE once they are acknowledged. While it is still
     * NOT_SENT, a pushed ugStatus/ugRes is taken to mean the agent already has the file.
     */
    private var frameTransmissionStatus = 0
    /**
     * 1-based index of the frame last announced or sent; -1 before any frame.
     */
    private var currentFileFrameIndex = -1
    /**
     * Last percentage parsed from a ugStatus line; it is reused for Note messages, which carry
     * none.
     */
    private var progress = 0F

    /**
     * Tracks the whole file transfer: SENDING after the ug header is accepted, SEND_COMPLETE after
     * ugFileTransEnd is acknowledged.
     */
    var fileUpdateStatus = NOT_SENT

    //过滤结果
    val upgradeResult = HashMap<Int, String>()

    companion object {
        const val NOT_SENT = 0
        const val SENDING = 1
        const val SEND_COMPLETE = 2
    }

    var mainActivity: Connecter? = null

    /**
     * Posts the selected record on every call and returns the same LiveData, so repeated calls
     * re-emit it.
     */
    fun showBasicInfo(): LiveData<FirmwareInfo> {
        basicInfoLiveData.postValue(selectedFirmware)
        return basicInfoLiveData
    }

    fun getFileUpdateProgress(): LiveData<Float> {
        return fileUpdateProgressLiveData
    }

    fun getUpgradeProgress(): LiveData<UpgradeProgress> {
        return upgradeProgressLiveData
    }

    fun fileAlreadyExistsLiveData(): LiveData<UpgradeProgress> {
        return fileAlreadyExistsLiveData
    }

    /**
     * Tags the payload with LinKitProtocol.addType and queues it through mainActivity with two
     * retries; nothing is sent while mainActivity is null. Callers raise the timeout to 10000 ms
     * for the ug header and to 6000 ms for raw frames.
     */
    private fun sendToAgent(bytes: ByteArray, timeOut: Long = 4000) {
        val dataAddType = LinKitProtocol.addType(bytes, 49.toByte())
        val linkItCommand = LinkitCommand().apply {
            this.timeOut = timeOut
            retryTimes = 2
            body = dataAddType
        }
        println("发送${String(bytes)}")
        mainActivity?.sendCommand(linkItCommand)
    }

    /**
     * Builds "ug <model> [ids] <fileName> <crc32> <size> <productCode> <param>\r\n", inserting the
     * id list only for InvLCD and InvDSP. Missing fields become empty strings, which leaves
     * consecutive spaces.
     */
    fun specifyUpgradeTargetAndFileInfo(deviceModel: String?, idList: String? = null) {
        val cmd = StringBuilder().apply {
            append("ug").append(" ").append(deviceModel).append(" ")
            if (deviceModel == "InvLCD" || deviceModel == "InvDSP") {
                append(idList).append(" ")
            }
            append(selectedFirmware?.fileName ?: "").append(" ")
            append(selectedFirmware?.crc32 ?: "").append(" ")
        }
        firmwareFileBytes?.run {
            fileLength = size
            // Example: a 2500-byte image gives ceil(2500/1024.0) = 3 frames.
            totalFrames = ceil(size / 1024.0).toInt()
            cmd.append(size.toString()).append(" ")
            cmd.append(selectedFirmware?.productCode ?: "").append(" ")
            cmd.append(selectedFirmware?.firmwareParameter ?: "").append("\r\n")
            sendToAgent(cmd.toString().toByteArray(), 10000)
            // Leaves the function here, so the no_firmware error is reached only when no image
            // could be loaded.
            return
        }
        errorStringRes.postValue(R.string.no_firmware)
    }

    /**
     * Announces frame fileIndex as "file <length> <index> <crc>\r\n" before its bytes go out;
     * receiveAgent calls sendFileFrame once the agent answers this line with OK.
     */
    private fun sendFrameInfo(fileIndex: Int = 1) {
        currentFileFrameIndex = fileIndex
        firmwareFileBytes?.run {
            val s = StringBuilder().apply {
                append("file").append(" ")
                // The length is 1024 except for a short last frame: with 2500 bytes, frame 3
                // reports 2500 % 1024 = 452, while a 2048-byte file reports 1024 for both of its
                // frames.
                append(if (fileLength % 1024 != 0 && fileIndex == totalFrames) fileLength % 1024 else 1024)
                    .append(' ')
                append(fileIndex).append(' ')
                // The checksum comes from Crc16Until.getCrc3 over the same slice that
                // sendFileFrame will send, printed as four lowercase hex digits.
                append(
                    String.format(
                        "%04x", Crc16Until.getCrc3(
                            copyOfRange(
                                (fileIndex - 1) * 1024, min(fileIndex * 1024, size)
                            )
                        )
                    )
                )
                append("\r\n")
            }.toString().toByteArray()
            sendToAgent(s)
        }
    }

    /**
     * Sends the raw bytes of one frame with no text wrapper; a null index, which comes from an
     * unparsable file line, sends nothing.
     */
    private fun sendFileFrame(fileIndex: Int?) {
        fileIndex ?: return
        currentFileFrameIndex = fileIndex
        firmwareFileBytes?.run {
            sendToAgent(
                copyOfRange(
                    (fileIndex - 1) * 1024, min(fileIndex * 1024, size)
                ), 6000
            )
        }
    }

    /**
     * Sorts each agent reply by the command it answers: a non-empty lastSendCommand marks a reply,
     * otherwise the hardware pushed the data on its own.
     */
    fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray?) {

        //收到数据
        //区分对待数据
        //发送过就是回复
        //未发送就是独立上传

        lastSendCommand?.let {
            retData?.let {
                println("发送：${String(lastSendCommand)}---接受：${String(retData)}")
            }
        }
        if (lastSendCommand != null && lastSendCommand.isNotEmpty()) {
            //有发送内容
            //先看供参数，总返回是OK,之后发送
            if (frameTransmissionStatus == SENDING) {
                // Checked before the command text, because the last command here was raw frame
                // bytes, which are not matched by prefix. An OK moves on to the next frame's info
                // line, or to ugFileTransEnd after the last frame.
                getStrDataContent(retData)?.let {
                    val curStr = it.trim()
                    println("--------$curStr")
                    if (curStr.startsWith("OK")) {
                        // Example: an OK for frame 1 of 3 posts 1/3*100, about 33.3.
                        fileUpdateProgressLiveData.postValue(currentFileFrameIndex.toFloat() / totalFrames * 100)
                        frameTransmissionStatus = SEND_COMPLETE
                        if (currentFileFrameIndex == totalFrames) {
                            sendToAgent("ugFileTransEnd\r\n".toByteArray())
                        } else {
                            // The pre-increment only computes the next index; sendFrameInfo stores
                            // it into currentFileFrameIndex anyway.
                            sendFrameInfo(++currentFileFrameIndex)
                        }
                    } else {
                        handleUgStatus(curStr)
                    }
                }
            } else {
                getStrDataContent(lastSendCommand)?.let { oldStr ->
                    getStrDataContent(retData)?.let {
                        val curStr = it.trim()
                        println("--------$curStr")
                        when {
                            oldStr.startsWith("mconf ze") -> {
                                if (curStr.startsWith("OK")) {
                                    // On OK the connection starts sending its queued commands;
                                    // with no mainActivity the function returns without posting an
                                    // error.
                                    mainActivity?.startSendCommand() ?: return
                                } else {
                                    errorStringRes.postValue(R.string.common_firmware_upgrade_fail)
                                }
                                return
                            }

                            oldStr.startsWith("ug ") -> {
                                println("ug指令回复")
                                if (curStr.startsWith("OK")) {
                                    // Header accepted, so frame 1 is announced next.
                                    fileUpdateStatus = SENDING
                                    sendFrameInfo()
                                } else if (curStr.contains("File Already Existed") || curStr.startsWith(
                                        "ugStatus"
                                    )
                                ) {
                                    // A file the agent already holds is reported as done at 100; a
                                    // ugStatus reply is also parsed for device progress.
                                    fileAlreadyExistsLiveData.value =
                                        UpgradeProgress("File Already Existed", 100f)
                                    if (curStr.startsWith("ugStatus")) handleUgStatusAndUgRes(curStr)
                                    println()
                                } else if (curStr.contains("Note")) {
                                    handleUgStatus(curStr)
                                } else {
                                    errorStringRes.postValue(R.string.common_firmware_upgrade_fail)
                                }
                                return
                            }

                            oldStr.startsWith("file") -> {
                                if (curStr.startsWith("OK")) {
                                    // The sent line is "file <len> <index> <crc>", so token 2 is
                                    // the frame index; without it, the last announced index is
                                    // used.
                                    val fileInfo = oldStr.split(" ")
                                    if (2 <= fileInfo.size - 1) {
                                        val fileIndex = fileInfo[2].toIntOrNull()
                                        // Set to SENDING before the bytes go out, so the reply to
                                        // the raw data is routed to the frame branch above.
                                        frameTransmissionStatus = SENDING
                                        sendFileFrame(fileIndex)
                                    } else {
                                        frameTransmissionStatus = SENDING
                                        sendFileFrame(currentFileFrameIndex)
                                    }
                                } else {
                                    handleUgStatus(curStr)
                                }

                                return
                            }

                            oldStr.startsWith("ugFileTransEnd") -> {
                                // Acknowledging ugFileTransEnd finishes the transfer and forces
                                // the progress to 100.
                                if (curStr.startsWith("OK")) {
                                    fileUpdateStatus = SEND_COMPLETE
                                    fileUpdateProgressLiveData.postValue(100F)
                                } else {
                                    handleUgStatus(curStr)
                                }
                                return
                            }

                            else -> {
                                // Replies to any other command are treated as status text.
                                handleUgStatus(curStr)
                            }
                        }
                    }


                }
            }
        } else {
            //ugStatus <id> ...(正常数据) 、ugStatus <id>  Note_... (升级错误信息)、ugRes All device upgrade finished、ugRes <id> (ok or not ok）
            getStrDataContent(retData)?.let {
                val curStr = it.trim()
                println("硬件主动上来的数据--------$curStr")
                // Only ugStatus and ugRes pushes are handled; any other unsolicited text is
                // printed and dropped.
                if (curStr.startsWith("ugStatus") || curStr.startsWith("ugRes")) {
                    val needReturn = handleUgStatusAndUgRes(curStr)
                    if (needReturn) return
                }
            }
        }
    }

    /**
     * Returns true only when the final summary is posted. Example: with upgradeResult {3=OK,
     * 5=FAIL} the summary is "3:OK\n5:FAIL\nAll device upgrade finished", with entries in HashMap
     * iteration order.
     */
    private fun handleUgStatusAndUgRes(retContent: String): Boolean {
        if (retContent == "ugRes All device upgrade finished" && allDeviceUpgradeFinishedLiveData.value == null) {
            val builder = StringBuilder()
            if (!upgradeResult.isEmpty()) {
                for ((key, value) in upgradeResult) {
                    builder.append("$key:" + value + "\n")
                }
            }
            builder.append(retContent.replace("ugRes ", ""))
            allDeviceUpgradeFinishedLiveData.postValue(builder.toString())
            return true
        }
        // A status push before any data frame was sent means the agent is upgrading from a file it
        // already had, so the UI gets the file-exists state once and the flag stops it repeating.
        if (frameTransmissionStatus == NOT_SENT) {
            fileAlreadyExistsLiveData.value =
                UpgradeProgress("File Already Existed", 100f)
            frameTransmissionStatus = SEND_COMPLETE
        }

        handleUgStatus(retContent)
        return false
    }

    //ugStatus <id> ...(正常数据) 、ugStatus <id>  Note_... (升级错误信息)、ugRes All device upgrade finished、ugRes <id> (ok or not ok）
    private fun handleUgStatus(retContent: String) = launch(Dispatchers.Main.immediate) {
        // Note lines carry no device id or percentage, so the whole text is shown with the last
        // parsed progress.
        if (retContent.startsWith("Note", true)) {
            withContext(Dispatchers.Main) {
                upgradeProgressLiveData.value = UpgradeProgress(retContent, progress)
            }
        } else {
            // Expects "<tag> <ids> <fields...>"; a line with fewer than two tokens is ignored.
            val idStatusArgs = retContent.split(" ")
            if (1 > idStatusArgs.size - 1) return@launch
            val ids =
                idStatusArgs[1].split(",").mapNotNull { it.toIntOrNull() }.toMutableList()
            // -1 stands for a line whose second token holds no numeric id, such as "ugRes All
            // device upgrade finished", and such a line gets no id prefix below.
            if (ids.isEmpty()) ids.add(-1)
            ids.forEach { id ->
                if (retContent.contains("ugRes")) {
                    if (id == -1) {
                        // Posted only if no summary has been set yet, with "ugRes" removed, so the
                        // text starts with a space.
                        if (allDeviceUpgradeFinishedLiveData.value == null) allDeviceUpgradeFinishedLiveData.postValue(
                            retContent.replace("ugRes", "")
                        )
                    } else {
                        // The result for each device is token 2, so "ugRes 7 OK" stores 7 -> "OK",
                        // or an empty string if the token is absent; these entries feed the final
                        // summary.
                        upgradeResult[id] =
                            if (2 <= idStatusArgs.size - 1) idStatusArgs[2] else ""
                    }
                } else {
                    // The first token containing % gives the new progress: "ugStatus 3,5 45%_done"
                    // yields 45, and an unparsable number resets it to 0.
                    val curStr = idStatusArgs.firstOrNull { it.contains("%") }
                    curStr?.let {
                        val progressStr = it.substring(0, curStr.indexOf("%"))
                        progress = progressStr.toFloatOrNull() ?: 0f
                    }
                }
                // The display text is the id followed by the tokens from index 2 on, with
                // underscores turned into spaces. The example above emits "3 45% done " and then
                // "5 45% done ", one emission per id.
                val formatStr = StringBuilder().apply {
                    if (id != -1) {
                        append("$id ")
                    }
                    for (index in 2 until idStatusArgs.size) {
                        append(idStatusArgs[index].replace("_", " "))
                        append(" ")
                    }
                }
                // value is set on Main, where this coroutine runs without being dispatched again.
                withContext(Dispatchers.Main.immediate) {
                    upgradeProgressLiveData.value = UpgradeProgress(formatStr.toString(), progress, id)
                }
            }
        }
    }

    /**
     * Only errStr is posted to error; the timed-out command is neither retried nor inspected here.
     */
    fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
        error.postValue(errStr)
    }
}
