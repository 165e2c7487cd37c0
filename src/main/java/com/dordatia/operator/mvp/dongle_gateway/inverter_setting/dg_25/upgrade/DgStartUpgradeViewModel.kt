/*
 * Runs a firmware upgrade of a dongle gateway over BLE, from the first status query to the final
 * version check. start asks the device for its upgrade state. It then does one of three things:
 * resumes watching an upgrade already past file transfer, sends the start command and streams the
 * file in offset-tagged chunks, or, with no firmwareId, checks a finished backup upgrade. Every
 * path ends in queryUpgradeProgress or upgradeEnd; on success, that polls the inverter's LCD or
 * DSP version before reporting completion. iapMtu, read from the first reply, sets the chunk size,
 * and the UI learns results only through the LiveData fields and the posted errors.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.mvp.my_livedata.SingleLiveEvent
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import java.util.zip.CRC32
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A null firmwareId selects the backup flow: queries use opt 1, and no start command or file
 * transfer is sent.
 */
class DgStartUpgradeViewModel(
    /** 当前操作的设备mac */
    private val currentDevMac: String,
    /** 升级的固件ID */
    private val firmwareId: String?
) : BaseViewModel(),
    DongleGwDataHandle by DongleGwDataHandleDelegate() {

    /** 固件文件上传进度，范围0 ~ 100 */
    private val _fileUpdateProgressLiveData = MutableLiveData<Float>()
    /** 固件文件上传进度，范围0 ~ 100 */
    val fileUpdateProgressLiveData = _fileUpdateProgressLiveData as LiveData<Float>

    /**
     * Carries per-module progress while the device applies the firmware, then the hardware
     * execution phase, which is tagged with mbId Int.MAX_VALUE.
     */
    private val _upgradeProgressLiveData = MutableLiveData<UpgradeProgress>()
    val upgradeProgressLiveData = _upgradeProgressLiveData as LiveData<UpgradeProgress>

    /**
     * Posted instead of transfer progress when the device reports step 2 or 3 right after the
     * start command, so the file is not sent again.
     */
    private val _fileAlreadyExistsLiveData = MutableLiveData<UpgradeProgress>()
    val fileAlreadyExistsLiveData = _fileAlreadyExistsLiveData as LiveData<UpgradeProgress>

    /**
     * Single event carrying the string resource id of the success message, posted once the whole
     * flow has finished.
     */
    private val _allDeviceUpgradeFinishedLiveData = SingleLiveEvent<Any>()
    val allDeviceUpgradeFinishedLiveData = _allDeviceUpgradeFinishedLiveData as LiveData<Any>

    private val _basicInfoLiveData = MutableLiveData<FirmwareInfo?>()
    /**
     * Filled only in the backup flow, from the backupInfo JSON that the device returns for an opt
     * 1 query.
     */
    private val _showBackupInfoLiveData = MutableLiveData<UpgradeInfo>()
    val showBackupInfoLiveData = _showBackupInfoLiveData as LiveData<UpgradeInfo>

    /** 当前版本号，作参数传给设备 */
    var currentVer = ""

    /** iap传输mtu */
    private var iapMtu = 512

    /**
     * Resolved on first access, which may happen on the main thread via showBasicInfo or on IO via
     * start.
     */
    private val firmwareInfo by lazy {
        FirmwareRepository.takeFirmwareInfoById(firmwareId)
    }

    /** 准备升级数据 */
    private val firmwareData by lazy {
        // Loads the entire firmware file into memory at once; the CRC and every chunk are taken
        // from this single array.
        firmwareInfo?.let { File(it.localPath).readBytes() }
    }

    /**
     * Posts on every call and returns the same LiveData, so repeated calls simply re-deliver the
     * firmware record.
     */
    fun showBasicInfo() : LiveData<FirmwareInfo?> {
        _basicInfoLiveData.postValue(firmwareInfo)
        return _basicInfoLiveData
    }

    /**
     * Entry point: one status query decides the path. isExec true means an upgrade is already
     * running, and its step decides whether to resume polling or report an interruption.
     */
    fun start() = launch(Dispatchers.IO) {
        val queryResponse =
            DongleGatewayBleRepository.sendWaitingResultsAsync(
                currentDevMac,
                getQueryCmd(if (firmwareId == null) 1 else 0)
            )
        // A reply that is not type 66 or not valid JSON gives null and falls through to
        // upgrade_failed. A missing iapMtu keeps the 512-byte default.
        querySuccess(queryResponse)?.let { result ->
            iapMtu = result.iapMtu ?: 512

            // 备份升级
            if (firmwareId == null) {
                // Parse failures are swallowed here, so a malformed backupInfo only hides the
                // backup panel and does not stop the flow.
                result.backupInfo?.let { val backupInfoStr = it
                    runCatching {
                        Gson().fromJson(backupInfoStr, UpgradeInfo::class.java)
                    }.onSuccess { upgradeInfo ->
                        _showBackupInfoLiveData.postValue(upgradeInfo)
                    }
                }
            }

            // 设备正在执行升级
            if (result.isExec == true) {
                // source 0 代表远程升级
                if (result.source == 0) {
                    postErrorStringRes2(R.string.dg_upgrade_error_web_upgrade)
                } else if (result.step == 0 || result.step == 1) {
                    // Steps 0 and 1 mean the file never fully reached the device, so the transfer
                    // cannot be resumed from here.
                    postErrorStringRes2(R.string.dg_upgrade_error_file_transfer_interrupted)
                } else if (result.step == 2 || result.step == 3) {
                    // Steps 2 and 3 mean the file is already on the device, so transfer progress
                    // jumps to 100 and only installation progress is polled.
                    _fileUpdateProgressLiveData.postValue(100F)
                    queryUpgradeProgress()
                }
            } else {
                // 新升级
                if (firmwareId == null) {
                    // With no firmware to send, the last query result is judged directly as the
                    // outcome of the earlier backup upgrade.
                    upgradeEnd(result)
                } else {
                    sendStartUpgrade()
                }
            }
        } ?: postErrorStringRes2(R.string.upgrade_failed)

    }

    /** 发送开始升级的信息 */
    private suspend fun sendStartUpgrade() {

        // 生成开始升级数据
        val startUpgradeData = getStartUpgradeData() ?: run {
            // getStartUpgradeData has usually posted this error already, so a null here may
            // surface it twice.
            postErrorStringRes2(R.string.firmware_not_set_upgrade_paraneters)
            return
        }

        val statusCode = DongleGatewayBleRepository.sendWaitingResultsAsync(
            currentDevMac,
            startUpgradeData,
            10000,
            2
        )

        // The start command must be acknowledged before polling; otherwise the device has not
        // accepted the upgrade parameters.
        if (!isSuccess(statusCode)) {
            postErrorStringRes2(R.string.firmware_not_set_upgrade_paraneters)
            return
        }

        // Polls every 3 s for up to 30 s until the device leaves step 0. A timeout yields null,
        // isExec false yields 0, and step 1 or higher yields that step.
        val step = withTimeoutOrNull(30000) {
            delay(3000)
            var queryResult: UpgradeQueryResult? = null
            while (true) {
                val response = DongleGatewayBleRepository.sendWaitingResultsAsync(
                    currentDevMac,
                    getQueryCmd(0)
                )
                queryResult = querySuccess(response)
                if (queryResult != null) {
                    // The device dropping out of execution before step 1 means it rejected the
                    // upgrade; its msg is posted after the loop.
                    if (queryResult.isExec == false) break
                    val queriedStep = queryResult.step ?: 0
                    if (queriedStep >= 1) {
                        return@withTimeoutOrNull queriedStep
                    }
                }
                delay(3000)
            }
            postError2(queryResult?.msg)
            // 0 matches no branch below, because the error for this case is posted on the previous
            // line.
            return@withTimeoutOrNull 0
        }

        // Step 1 means the device waits for the file. A step above 3 is ignored and leaves the
        // screen without a result.
        when (step) {
            1 -> {
                sendFirmwareData()
            }
            2, 3 -> {
                _fileAlreadyExistsLiveData.postValue(UpgradeProgress("File Already Existed", 100F))
                queryUpgradeProgress()
            }
            null -> {
                postErrorStringRes2(R.string.firmware_not_set_upgrade_paraneters)
            }
        }

    }

    /** 发送固件数据 */
    private suspend fun sendFirmwareData() {
        // Each frame is 4 offset bytes plus up to iapMtu data bytes, sent as type 65 and
        // acknowledged before the next. With 1100 bytes and MTU 512, offsets 0, 512 and 1024 are
        // sent.
        val bytes = firmwareData ?: run {
            postErrorStringRes2(R.string.no_firmware)
            return
        }

        val byteBuffer = ByteArray(4 + iapMtu)
        for (i in bytes.indices step iapMtu) {
            val offsetByte = int32To4Byte(i)
            // The last chunk copies only the remaining bytes, e.g. 1100 - 1024 = 76, yet the whole
            // buffer is still sent.
            System.arraycopy(bytes, i, byteBuffer, 4, minOf(iapMtu + i, bytes.size) - i)
            for (j in offsetByte.indices) {
                byteBuffer[j] = offsetByte[j]
            }

            val data = BleProtocol.getCommandByContent(byteBuffer, 65.toByte())
            val statusCode = DongleGatewayBleRepository.sendWaitingResultsAsync(currentDevMac, data)

            if (!isSuccess(statusCode)) {
                postErrorStringRes2(R.string.upgrade_failed)
                return
            }

            // Progress counts the start offset of the chunk just sent, so for 1100 bytes it reads
            // 0, 46.5 and 93.1 before the final 100.
            _fileUpdateProgressLiveData.postValue((i.toFloat() / (bytes.size)) * 100F)
        }

        _fileUpdateProgressLiveData.postValue(100F)
        queryUpgradeProgress()
    }

    /** 查询升级进度 */
    private suspend fun queryUpgradeProgress() {
        // Polls every 5 s with no upper bound, until a parsed reply shows isExec not true.
        // Unparsable replies are skipped and polling continues.
        while (true) {
            val response = DongleGatewayBleRepository.sendWaitingResultsAsync(
                currentDevMac,
                getQueryCmd(0)
            )
            querySuccess(response)?.apply {
                // setValue on the main thread delivers every module's entry in turn; postValue
                // would keep only the last one.
                withContext(Dispatchers.Main) {
                    iapStatus?.forEach { status ->
                        _upgradeProgressLiveData.value = UpgradeProgress(
                            "${msg ?: ""}  ${status?.progress?.toFloat()}%",
                            status?.progress?.toFloat() ?: 0F,
                            status?.mbId ?: 0
                        )
                    }
                }

                if (isExec != true) {
                    upgradeEnd(this)
                    return
                }
            }
            delay(5000)
        }
    }

    /** 升级完成 */
    private suspend fun upgradeEnd(queryResult: UpgradeQueryResult) {
        // Complete only if the list is non-empty and every entry reports exactly 100; a null entry
        // counts as 0.
        val isUpgradeEnd = queryResult.iapStatus.let { status ->
            !status.isNullOrEmpty() && status.firstOrNull { (it?.progress ?: 0) != 100 } == null
        }
        // Step 3 with all modules at 100 counts as success. Otherwise the device's msg is shown,
        // or upgrade_failed if there is none.
        if (queryResult.step == 3 && isUpgradeEnd) {
            startCheckInvStatus()
        } else queryResult.msg?.let { postError2(it) } ?: run {
            postErrorStringRes2(R.string.upgrade_failed)
        }
    }

    /** 设备升级完成后，硬件正在执行升级操作，阶段耗时较长 */
    private suspend fun startCheckInvStatus() {

        // The backup flow has no local firmware record, so the module is read again from the
        // device's backupInfo via an opt 1 query.
        val upgradedModule = if (firmwareId != null) {
            firmwareInfo?.module
        } else {
            DongleGatewayBleRepository.sendWaitingResultsAsync(currentDevMac, getQueryCmd(1))
                .let { querySuccess(it)?.backupInfo }
                ?.let { runCatching { Gson().fromJson(it, UpgradeInfo::class.java) }.getOrNull() }
                ?.module
        }?.uppercase(Locale.getDefault())

        // Only LCD and DSP upgrades need the inverter to answer a version read. Any other or
        // unknown module counts as done at once.
        val isRightVer = when(upgradedModule) {
            "LCD" -> getVer(linKITPacket2DGPacket(ModbusProtocol.getLcdVersion(), 1.toByte()))
            "DSP" -> getVer(linKITPacket2DGPacket(ModbusProtocol.getDspVer(), 1.toByte()))
            else -> {
                _allDeviceUpgradeFinishedLiveData.postValue(R.string.common_firmware_upgrade_success)
                return
            }
        }

        if (isRightVer) {
            _allDeviceUpgradeFinishedLiveData.postValue(R.string.common_firmware_upgrade_success)
        } else {
            postErrorStringRes2(R.string.upgrade_failed)
        }

    }

    private suspend fun getVer(getVerCmd: ByteArray?): Boolean {
        // 0..360000 in 5000 ms steps gives 73 attempts, about six minutes plus request time.
        // Progress rises linearly, e.g. 180000 ms shows 50%.
        val maxTime = 6 * 60 * 1000
        val step = 5 * 1000
        for (i in 0..maxTime step step) {
            _upgradeProgressLiveData.postValue(UpgradeProgress("Hardware Execution", i.toFloat() / maxTime * 100, Int.MAX_VALUE))
            val res = DongleGatewayBleRepository.sendWaitingResultsAsync(
                currentDevMac, getVerCmd
            )
            // A transparent reply with byte 4 equal to 0 counts as the inverter answering again
            // after flashing.
            if (isTransparentPacket(res) && res?.getOrNull(4) == 0.toByte()) {
                _upgradeProgressLiveData.postValue(UpgradeProgress("Hardware Execution", 100F, Int.MAX_VALUE))
                return  true
            }
            delay(step.toLong())
        }
        return false
    }

    /** 构造开始升级下发的数据 */
    private fun getStartUpgradeData() : ByteArray? {
        // currentVer is read here, so it must be set before start for the backup record to carry
        // it.
        val timestamp = System.currentTimeMillis()
        val firmwareInfoCopy = firmwareInfo
        val firmwareDataCopy = firmwareData
        return if (firmwareInfoCopy == null || firmwareDataCopy == null) {
            postErrorStringRes2(R.string.firmware_not_set_upgrade_paraneters)
            null
        } else {
            val productCode = firmwareInfoCopy.productCode

            // productCode is parsed as hex, e.g. "1A" gives 26. A non-hex code aborts with the
            // parameter error.
            productCode.toIntOrNull(16)?.let { productCodeIdx ->

                val crc32 = CRC32()
                // The CRC covers the whole file; toInt keeps the low 32 bits, so values above
                // 0x7FFFFFFF are sent as negative numbers.
                crc32.update(firmwareDataCopy)

                // If serialisation throws, backupInfo is sent as an empty string and the start
                // command is still built.
                val backupInfo = runCatching {
                    Gson().toJson(
                        UpgradeInfo(
                            currentVer,
                            firmwareInfoCopy.fileName,
                            firmwareInfoCopy.hardwareModel,
                            firmwareInfoCopy.module,
                            firmwareInfoCopy.firmwareVersion,
                            firmwareInfoCopy.uploadAt
                        )
                    )
                }.getOrDefault("")

                val bleDeviceType = if (ModbusAnalysis.getInstance().modbusBasicInfoBean.deviceType == 10) {
                    1
                } else {
                    200
                }

                BleProtocol.getCommandByContent(
                    Gson().toJson(StartUpgrade(
                        listOf(bleDeviceType),
                        productCodeIdx,
                        timestamp,
                        firmwareDataCopy.size,
                        crc32.value.toInt(),
                        firmwareInfoCopy.firmwareParameter,
                        backupInfo
                    )).toByteArray(),
                    64.toByte()
                )

            } ?: run {
                postErrorStringRes2(R.string.firmware_not_set_upgrade_paraneters)
                null
            }
        }
    }

    /** 通过int构建4个字节的byte序列 */
    private fun int32To4Byte(aInt: Int): ByteArray {
        // Big-endian order, e.g. offset 1024 becomes 00 00 04 00.
        return byteArrayOf(
            (aInt shr 24 and 0xff).toByte(),
            (aInt shr 16 and 0xff).toByte(),
            (aInt shr 8 and 0xff).toByte(),
            (aInt and 0xff).toByte()
        )
    }

    /**
     * Only frames of data type 66 are read as a query result; any other type or invalid JSON gives
     * null.
     */
    internal fun querySuccess(byteArray: ByteArray?) : UpgradeQueryResult? {
        val dataType = getDataType(byteArray)
        return if (dataType == 66.toByte()) {
            runCatching {
                Gson().fromJson(
                    getStrDataContent(byteArray),
                    UpgradeQueryResult::class.java
                )
            }.getOrNull()
        } else {
            null
        }
    }

    /**
     * opt 1 is used where the device's backupInfo is needed, opt 0 for plain status and progress
     * polling.
     */
    internal fun getQueryCmd(opt: Int) : ByteArray {
        return BleProtocol.getCommandByContent(
            "{\"opt\":$opt}".toByteArray(),
            66.toByte()
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Clears the shared BLE response channel when the screen is torn down.
        DongleGatewayBleRepository.clearChannel()
    }

}
