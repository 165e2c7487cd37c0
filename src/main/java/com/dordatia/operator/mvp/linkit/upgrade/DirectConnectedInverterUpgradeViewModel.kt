/*
 * Runs a firmware upgrade of a directly connected inverter as a chain of Modbus-style commands and
 * replies over a Connecter. startUpgrade sends the first command, and each reply arrives in
 * receiveModbus, which picks the next step from the register address of the command it answers.
 * The steps are bootloader checks, an optional file-info command, then 128-byte frames sent one
 * per reply until the file runs out, followed by an exit command. After that the module's version
 * register is polled, with a 10-second wait after each failed read, until it reads back or 660
 * seconds pass. frameIndex, totalFrames, mode and startGetVersionTime carry state between replies,
 * and frameIndex is never reset, so one instance makes one pass over the file.
 */
package com.dordatia.operator.mvp.linkit.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.Utils
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.data.data_packet.LinKITPacket
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol

import java.io.File

import kotlin.math.ceil
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * firmwareId selects the stored firmware record, and dspVerRegisterAddress decides which register
 * getDspVersion reads.
 */
class DirectConnectedInverterUpgradeViewModel(val firmwareId: String,private val dspVerRegisterAddress: Int = 10497) : BaseViewModel(),
    LinKitDataHandle by LinKitDataHandleDelegate() {

    /**
     * Receives every outgoing command and owns the command queue. While it is null, sendCmd and
     * the queue calls do nothing, so it must be set before startUpgrade.
     */
    var mainActivity: Connecter? = null

    /**
     * Loaded once, on first access. It is null when no record matches firmwareId, and startUpgrade
     * reports that as a failure.
     */
    private val firmwareInfo: FirmwareInfo? by lazy {
        FirmwareRepository.takeFirmwareInfoById(firmwareId)
    }
    /**
     * The whole file is read into memory once. It is null when there is no record or no local
     * path, and File.readBytes throws if the path cannot be read.
     */
    private val firmwareFileBytes: ByteArray? by lazy {
        firmwareInfo?.localPath?.let { File(it).readBytes() }
    }

    /**
     * Set before the first frame is sent. Frames are 128 bytes, so a 300-byte file gives ceil(2.34) = 3
     * frames.
     */
    private var totalFrames = 0
    /**
     * The 1-based index of the frame last taken. getNextFrame increments it before slicing, so 0
     * means nothing has been sent yet.
     */
    private var frameIndex = 0

    /**
     * Start of the version-polling window; both timeout helpers measure elapsed time from here.
     */
    private var startGetVersionTime = 0L

    /**
     * Four characters taken from the reply to the 65290 command. The value "8000" together with
     * flash status "00" lets frames be sent without the file-info step.
     */
    private var mode = ""

    private val basicInfoLiveData = MutableLiveData<FirmwareInfo>()
    /**
     * Each call posts the current record again and returns the same LiveData.
     */
    fun showBasicInfo(): LiveData<FirmwareInfo> {
        basicInfoLiveData.postValue(firmwareInfo)
        return basicInfoLiveData
    }

    private val fileUpdateProgressLiveData = MutableLiveData<Float>()
    val fileUpdateProgress: LiveData<Float> = fileUpdateProgressLiveData

    private val upgradeProgressLiveData = MutableLiveData<UpgradeProgress>()
    val upgradeProgress: LiveData<UpgradeProgress> = upgradeProgressLiveData


    private val upgradeResultLiveData = MutableLiveData<Boolean>()
    val upgradeResult: LiveData<Boolean> = upgradeResultLiveData

    /**
     * Dispatches on the register address of the command being answered, then sends the next
     * command. Addresses not listed here are ignored.
     */
    fun receiveModbus(lastSendCommand: ByteArray?, retData: ByteArray?) {
        when (getSendCmdAddress(lastSendCommand)) {
            65290 -> {
                val data = getStrDataContent(retData)
                // The length check of 21 guards the substring below; on a shorter reply, mode
                // keeps its previous value.
                if (data != null && data.length >= 21) {
                    mode = data.substring(15, 19)
                }
                // Sent with a 10-second timeout, 15 retries and 2 seconds between retries.
                sendCmd(InverterUpgrade.isBootloaderStatus(), 10000, 15, 2000)
            }
            65293 -> {
                val firmwareInfo = this.firmwareInfo ?: return

                // Characters 4 and 5 of the parameter string choose the path. "01" goes straight
                // to frames, and "00" does so only when mode is "8000". Any other value first
                // sends the file-info command.
                val flashStatus = firmwareInfo.firmwareParameter.substring(4, 6)
                // The frame count is set here as well, because the direct paths skip fileInfoCmd,
                // which would otherwise set it.
                totalFrames = ceil((firmwareFileBytes?.size ?: 0) / 128f).toInt()
                if ("01" == flashStatus) {
                    sendUpgradeData()
                } else if ("00" == flashStatus && "8000" == mode) {
                    sendUpgradeData()
                } else {
                    val cmd = fileInfoCmd()
                    if (cmd == null) {
                        upgradeResultLiveData.postValue(false)
                        return
                    }
                    sendCmd(cmd)
                }
            }
            65280 -> {
                sendCmd(InverterUpgrade.changeInverterToBootStatus(), 5000, 15, 2000)
            }
            // Each acknowledged frame triggers the next one, and sendUpgradeData also handles
            // reaching the end of the file.
            64768 -> {
                sendUpgradeData()
            }
            65024 -> {
                sendUpgradeData()
            }
            // Reached after the flash phase; the next step depends on the module type.
            65294 -> {
                if (firmwareInfo?.module == "LCD") {
                    // The LCD module has no version check; success is reported after a fixed
                    // 10-second wait.
                    launch(Dispatchers.Default) {
                        delay(10000)
                        upgradeProgressLiveData.postValue(
                            UpgradeProgress(
                                "2. ${Utils.getApp().getString(R.string.common_execut_success)}",
                                100f,
                                2
                            )
                        )
                        upgradeResultLiveData.postValue(true)
                    }
                } else if (firmwareInfo?.module == "EXHMI") {
                    // Opens the 660-second polling window used by exHmiUpgradeIsTimeOut.
                    startGetVersionTime = System.currentTimeMillis()
                    upgradeProgressLiveData.postValue(
                        UpgradeProgress(
                            "2. ${Utils.getApp().getString(R.string.upgrade_hardware_execution)}",
                            0f,
                            2
                        )
                    )
                    launch(Dispatchers.Default) {
                        // The command is sent on the main dispatcher.
                        withContext(Dispatchers.Main) {
                            sendCmd(getExHMIVersion())
                        }
                    }
                } else {
                    startGetVersionTime = System.currentTimeMillis()
                    upgradeProgressLiveData.postValue(
                        UpgradeProgress(
                            "2. ${Utils.getApp().getString(R.string.upgrade_hardware_execution)}",
                            0f,
                            2
                        )
                    )
                    launch(Dispatchers.Default) {
                        withContext(Dispatchers.Main) {
                            sendCmd(getDspVersion())
                        }
                    }
                }
            }
            // Answer to getDspVersion when it reads the holding register.
            10497 -> {
                val resultData = getResultHexValue(retData)
                // A missing or non-hex value counts as not ready yet. It goes to the polling
                // handler instead of failing at once.
                val version = resultData?.toIntOrNull(16)

                if (version != null) {
                    // Pending polls are dropped once the version reads back.
                    mainActivity?.clearCommndQueue()
                    val major = String.format("%04d", version)
                    val s = major.substring(0..1)
                    val d = major.substring(2..3)
                    upgradeProgressLiveData.postValue(
                        UpgradeProgress(
                            "2. ${Utils.getApp().getString(R.string.common_execut_success)}",
                            100f,
                            2
                        )
                    )
                    upgradeResultLiveData.postValue(true)
                } else {
                    dspUpgradeIsTimeOut()
                }
            }

            // Answer to getDspVersion in input-register mode, used when dspVerRegisterAddress is
            // anything other than 10497.
            2564 -> {
                val resultData = getResultHexValue(retData)
                val version = resultData?.toIntOrNull(16)

                if (version != null) {
                    mainActivity?.clearCommndQueue()
                    val major = String.format("%05d", version)
                    val s = major.substring(0, 1)
                    val d = major.substring(1, 3)
                    val m = major.substring(3, 5)
                    upgradeProgressLiveData.postValue(
                        UpgradeProgress(
                            "2. ${Utils.getApp().getString(R.string.common_execut_success)}",
                            100f,
                            2
                        )
                    )
                    upgradeResultLiveData.postValue(true)
                } else {
                    dspUpgradeIsTimeOut()
                }
            }
            // Answer to getExHMIVersion; a failed read goes to the EXHMI polling handler.
            11047 -> {
                val resultData = getResultHexValue(retData)
                val version = resultData?.toIntOrNull(16)

                if (version != null) {
                    mainActivity?.clearCommndQueue()
                    val major = String.format("%04d", version)
                    val s = major.substring(0..1)
                    val d = major.substring(2..3)
                    upgradeProgressLiveData.postValue(
                        UpgradeProgress(
                            "2. ${Utils.getApp().getString(R.string.common_execut_success)}",
                            100f,
                            2
                        )
                    )
                    upgradeResultLiveData.postValue(true)
                } else {
                    exHmiUpgradeIsTimeOut()
                }
            }
            65295 -> {
                sendCmd(InverterUpgrade.getInverterVersionData())
            }
        }
    }

    /**
     * Timeouts of version reads stay inside the polling window. Any other timeout pops the command
     * and ends the upgrade as failed. A command whose address cannot be read is ignored.
     */
    fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
        val address = getSendCmdAddress(lastSendCommand) ?: return
        when (address) {
            2564, 10497 -> {
                dspUpgradeIsTimeOut()
            }
            11047 -> {
                exHmiUpgradeIsTimeOut()
            }
            else -> {
                mainActivity?.popCommand()
                upgradeResultLiveData.postValue(false)
            }
        }
    }

    /**
     * DSP升级超时
     */
    private fun dspUpgradeIsTimeOut() {
        // Example: 330,000 ms elapsed gives 50% progress. Past 660,000 ms, or a negative value
        // from a clock moved back, the upgrade ends in failure.
        val upgradeTime = System.currentTimeMillis() - startGetVersionTime
        if (upgradeTime < 0 || upgradeTime > 660000L) {
            mainActivity?.clearCommndQueue()
            upgradeResultLiveData.postValue(false)
            return
        }
        val progress = (upgradeTime / 660000f) * 100.0f
        upgradeProgressLiveData.postValue(
            UpgradeProgress(
                "2. ${Utils.getApp().getString(R.string.upgrade_hardware_execution)}",
                progress,
                2
            )
        )
        // Waits 10 seconds, then asks for the version again. Its reply or timeout comes back
        // through receiveModbus or commandTimeOut, which closes the loop.
        launch(Dispatchers.Default) {
            delay(10000)
            withContext(Dispatchers.Main) {
                sendCmd(getDspVersion())
            }
        }
    }

    /**
     * EXHMI升级超时
     */
    private fun exHmiUpgradeIsTimeOut() {
        // Uses the same window and 10-second retry loop as dspUpgradeIsTimeOut, but polls register
        // 11047.
        val upgradeTime = System.currentTimeMillis() - startGetVersionTime
        if (upgradeTime < 0 || upgradeTime > 660000L) {
            mainActivity?.clearCommndQueue()
            upgradeResultLiveData.postValue(false)
            return
        }
        val progress = (upgradeTime / 660000f) * 100.0f
        upgradeProgressLiveData.postValue(
            UpgradeProgress(
                "2. ${Utils.getApp().getString(R.string.upgrade_hardware_execution)}",
                progress, 2
            )
        )

        launch(Dispatchers.Default) {
            delay(10000)
            withContext(Dispatchers.Main) {
                sendCmd(getExHMIVersion())
            }
        }

    }

    /**
     * 获取DSPVersion
     */
    internal fun getDspVersion(): ByteArray? {
        // Any value other than 10497 selects input register 2564. Both variants read one register.
        return if (dspVerRegisterAddress == 10497) {
            ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(10497, 2), 1)
        } else {
            ModbusProtocol.getInputModbusCommand(InverterUpgrade.int2CharacterList(2564, 2), 1)
        }
    }

    /**
     * 获取EXHMIVersion
     */
    internal fun getExHMIVersion(): ByteArray? {
        return ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(11047, 2), 1)
    }

    /**
     * Builds the exit frame from the module address, function, register, a count, the total frame
     * count as data, and then the LRC. The LRC is computed before ':' is put in front, so the
     * prefix is not part of it.
     */
    private fun exitBootloaderCmd(): ByteArray? {
        val cmdMutableList = mutableListOf<Char>()

        cmdMutableList.addAll(InverterUpgrade.mModAddress.asList())
        cmdMutableList.addAll(InverterUpgrade.mExitBootloaderFunc.asList())
        cmdMutableList.addAll(InverterUpgrade.mExitBootloaderAddr.asList())

        val data = mutableListOf<Char>()
        data.addAll(InverterUpgrade.int2CharacterList(totalFrames, 2).asList())

        // The count field is the data length in characters divided by four.
        val dataCount = InverterUpgrade.int2CharacterList(data.size / 4, 1)
        cmdMutableList.addAll(dataCount.asList())
        cmdMutableList.addAll(data)

        val lrc = InverterUpgrade.int2CharacterList(
            InverterUpgrade.getLrcData(InverterUpgrade.charList2String(cmdMutableList)), 1
        )
        cmdMutableList.addAll(lrc.asList())
        cmdMutableList.add(0, ':')
        val cmd = InverterUpgrade.decoByLinkitProtocal(byteArrayOf(), cmdMutableList)

        // A null or empty encoding yields null, which sendUpgradeData reports as a failure.
        return if (cmd == null || cmd.isEmpty()) null else cmd
    }

    private fun sendUpgradeData() {
        // The heartbeat is stopped for each frame and requested again only after the last frame.
        launch { HardwareDataSource.stopHeartbeat() }
        // Posted before the increment. With 3 frames, the calls post 0, 33.3 and 66.7, and the
        // final call, which finds no frame left, posts 100.
        fileUpdateProgressLiveData.postValue(frameIndex.toFloat() / totalFrames * 100)
        val nextData = getNextFrame()
        if (nextData != null) {

            val cmdMutableList = mutableListOf<Char>()
            cmdMutableList.addAll(InverterUpgrade.mModAddress.asList())
            cmdMutableList.addAll(InverterUpgrade.mSendBinFunc.asList())
            cmdMutableList.addAll(InverterUpgrade.mSendBinAddr.asList())

            val data = mutableListOf<Char>()

            data.addAll(InverterUpgrade.int2CharacterList(frameIndex, 2).asList())

            // Flash address of the frame: DSP images start at 0x84000 and all others at 0.
            // Example: frame 2 of a DSP file goes to 0x84000 + 128 = 0x84080.
            val startAddress = if (firmwareInfo?.module == "DSP") {
                0x84000 + (frameIndex - 1) * 128
            } else {
                (frameIndex - 1) * 128
            }
            data.addAll(InverterUpgrade.int2CharacterList(startAddress, 4).asList())

            // The payload is the raw frame, up to 128 bytes; only the last frame may be shorter.
            data.addAll(InverterUpgrade.byteArrayToCharArray(nextData).asList())

            val dataCount = InverterUpgrade.int2CharacterList(data.size / 4, 1)
            cmdMutableList.addAll(dataCount.asList())
            cmdMutableList.addAll(data)
            val lrc = InverterUpgrade.int2CharacterList(
                InverterUpgrade.getLrcData(InverterUpgrade.charList2String(cmdMutableList)), 1
            )
            cmdMutableList.addAll(lrc.asList())
            cmdMutableList.add(0, ':')

            val cmd = InverterUpgrade.decoByLinkitProtocal(byteArrayOf(), cmdMutableList)
            if (cmd.isNotEmpty()) {
                // Each frame gets a 40-second timeout and the default retries.
                sendCmd(cmd, 40000)
            } else {
                errorStringRes.postValue(R.string.common_firmware_upgrade_fail)
            }
        } else {

            //需要发送更新心跳
            launch { HardwareDataSource.needHeartbeat(LinKITPacket.Create(33.toByte(), byteArrayOf()), 12000) }
            // After the last frame, the exit command is sent with a 1-second timeout, 5 retries
            // and 2 seconds between them.
            exitBootloaderCmd()?.let {
                sendCmd(it,1000,5,2000)
            } ?: upgradeResultLiveData.postValue(false)
        }
    }

    /**
     * Example with a 300-byte file: frame 3 starts at 256 and ends at min(384, 300) = 300, so it
     * holds 44 bytes.
     */
    private fun getNextFrame(): ByteArray? {
        frameIndex++

        if (frameIndex > totalFrames)
            // Returning null past the last frame is how sendUpgradeData detects the end of the
            // file.
            return null

        val bytes = firmwareFileBytes ?: return null

        val startIndex = (frameIndex - 1) * 128
        val endIndex = min(startIndex + 128, bytes.size)
        return bytes.copyOfRange(startIndex, endIndex)
    }

    /**
     * 查询当前文件信息
     */
    private fun fileInfoCmd(): ByteArray? {
        // Sets totalFrames itself, so the count in this command matches the file.
        val fileBytes = firmwareFileBytes ?: return null

        totalFrames = ceil(fileBytes.size / 128f).toInt()

        val cmdMutableList = mutableListOf<Char>()
        //Module address
        cmdMutableList.addAll(InverterUpgrade.mModAddress.asList())
        //Function Code
        cmdMutableList.addAll(InverterUpgrade.mReadBinInfoFunc.asList())
        //Module information address
        cmdMutableList.addAll(InverterUpgrade.mReadBinInfoAddr.asList())

        val data = mutableListOf<Char>()
        data.addAll(InverterUpgrade.int2CharacterList(totalFrames, 2).asList())

        // File size in bytes
        data.addAll(InverterUpgrade.int2CharacterList(fileBytes.size, 4).asList())

        // Sixty-four '0' characters follow the frame count and file size in the data.
        data.addAll((CharArray(64) { '0' }).asList())

        val dataCount = InverterUpgrade.int2CharacterList(data.size / 4, 1)
        cmdMutableList.addAll(dataCount.asList())
        cmdMutableList.addAll(data)
        val lrc = InverterUpgrade.int2CharacterList(
            InverterUpgrade.getLrcData(InverterUpgrade.charList2String(cmdMutableList)), 1
        )
        cmdMutableList.addAll(lrc.asList())
        cmdMutableList.add(0, ':')

        val cmd = InverterUpgrade.decoByLinkitProtocal(byteArrayOf(), cmdMutableList)
        return if (cmd.isEmpty()) null else cmd
    }

    /**
     * A null array sends nothing. The defaults are a 4-second timeout and 5 retries, 100 ms apart.
     * The values travel in the LinkitCommand handed to mainActivity.
     */
    private fun sendCmd(writeBytes: ByteArray?,timeOut:Long = 4000,retryTimes:Int = 5, retryDelay:Long = 100) {
        writeBytes?.let {
            val cmd = LinkitCommand().apply {
                body = it
                this.timeOut = timeOut
                this.retryTimes = retryTimes
                this.delayMillSeconds = retryDelay
            }
            mainActivity?.sendCommand(cmd)
        }
    }

    /**
     * This is the entry point, and mainActivity must already be set. It stops with an error when
     * the record is missing or has no upgrade parameters. Otherwise it sends the MCU selection
     * built from module and firmwareParameter, and later steps follow through receiveModbus.
     */
    fun startUpgrade() {
        val info = firmwareInfo
        if (info == null) {
            errorStringRes.postValue(R.string.common_firmware_upgrade_fail)
            return
        }

        if (!info.isSetUp) {
            // Without its upgrade parameters the firmware cannot be sent.
            errorStringRes.postValue(R.string.firmware_not_set_upgrade_paraneters)
            return
        }

        sendCmd(InverterUpgrade.getNewChooseMcuData(info.module, info.firmwareParameter))
    }


}
