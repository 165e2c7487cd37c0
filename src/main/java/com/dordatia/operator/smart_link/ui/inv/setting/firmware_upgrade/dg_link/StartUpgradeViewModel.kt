/*
 * Runs a firmware upgrade over the link repository using three commands: 0x42 queries status or
 * backup info, 0x40 starts an upgrade with a JSON header, and 0x41 streams the firmware in
 * offset-prefixed chunks. start() queries first, then either resumes polling, begins a new
 * upgrade, or checks the end state of a direct upload (firmwareId null). After the transfer,
 * queryUpgradeProgress polls every 5 s. Completion is confirmed in one of two ways: for the
 * gateway, by waiting for its disconnect after a 10 s countdown; for other devices, by reading a
 * version register until it answers. iapMtu is set by the first query and then governs chunk size,
 * and every outcome reaches the UI through LiveData or the inherited error channels.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.mvp.my_livedata.SingleLiveEvent
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import java.util.zip.CRC32
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * firmwareId null selects the direct-upload path, where no local firmware is loaded. modbusIdArray
 * is sent as the address list in the start header.
 */
internal class StartUpgradeViewModel(private val firmwareId: String? /*为空表示直接上传*/, private val modbusIdArray: IntArray) :
    BaseViewModel(),
    DongleGwDataHandle by DongleGwDataHandleDelegate() {

    /**
     * File transfer progress in percent, from 0 to 100; it is posted at 100 directly when a
     * transfer is resumed or skipped.
     */
    private val _fileUpdateProgressLiveData: MutableLiveData<Float> = MutableLiveData()
    /**
     * Also written with .value on the main dispatcher during the gateway reboot countdown and in
     * the disconnect callback.
     */
    internal val _upgradeProgressLiveData: MutableLiveData<UpgradeProgress> = MutableLiveData()
    /**
     * Posted only when the start step reports 2 or 3, meaning the gateway already holds the file.
     */
    private val _fileAlreadyExistsLiveData: MutableLiveData<UpgradeProgress> = MutableLiveData()
    /**
     * Single event carrying the success string resource id once the device version read succeeds.
     */
    private val _allDeviceUpgradeFinishedLiveData = SingleLiveEvent<Any>()
    private val _basicInfoLiveData: MutableLiveData<FirmwareInfo> = MutableLiveData()
    /**
     * Filled only in direct-upload mode, from the backup JSON returned by the opt=1 query.
     */
    private val _showBackupInfoLiveData: MutableLiveData<UpgradeInfo> = MutableLiveData()

    /**
     * Posted true when the gateway disconnects after reporting a finished upgrade.
     */
    private val _gwDisconnectedLiveData: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * Kept as a field so the callback can unregister itself and so onCleared can unregister it if
     * the disconnect never comes.
     */
    private var connectStatusCallback: ((isConnected : Boolean)->Unit)? = null

    /**
     * Read-only view that the UI observes for the gateway disconnect.
     */
    val gwDisconnectedLiveData :LiveData<Boolean> =_gwDisconnectedLiveData
    val fileUpdateProgressLiveData: LiveData<Float> = _fileUpdateProgressLiveData
    val upgradeProgressLiveData: LiveData<UpgradeProgress> = _upgradeProgressLiveData
    val fileAlreadyExistsLiveData: LiveData<UpgradeProgress> = _fileAlreadyExistsLiveData
    val allDeviceUpgradeFinishedLiveData: LiveData<Any> = _allDeviceUpgradeFinishedLiveData

    //备份信息，起始升级时的信息
    val showBackupInfoLiveData: LiveData<UpgradeInfo> = _showBackupInfoLiveData

    //当前网关版本
    var currentVer: String = ""

    //发送固定的MTU
    private var iapMtu: Int = 512


    //当前既定的固件信息
    private val firmwareInfo: FirmwareInfo? by lazy {
        // Resolved once, on first access; every later read reuses the same result.
        FirmwareRepository.takeFirmwareInfoById(firmwareId)
    }

    //当前既定的固件
    private val firmwareData: ByteArray? by lazy {
        firmwareInfo?.let {
            // Reads the whole firmware file into memory on first access. That first access happens
            // inside the IO coroutine, through getStartUpgradeData.
            File(it.localPath).readBytes()
        }
    }


    //显示当前既定的固件信息
    fun showBasicInfo(): LiveData<FirmwareInfo> {
        // Uses postValue so it can be called off the main thread; it may post null when no
        // firmware is resolved.
        _basicInfoLiveData.postValue(firmwareInfo)
        return _basicInfoLiveData
    }

    /**
     * Runs the whole flow on Dispatchers.IO. A null repository, an exception or an unparsable
     * reply all end in upgrade_failed.
     */
    fun start() = launch(Dispatchers.IO) {
        //查询升级信息
        val queryResp = kotlin
            .runCatching {
                // opt=1 asks for the backup info when uploading directly; opt=0 asks for the
                // current upgrade state.
                LinkRepository.repository?.send(
                    0x42,
                    getQueryCmd(if (firmwareId == null) 1 else 0/*若是直接上传，则查询的是当前固件信息(opt=1),否者是查询当前升级状态(opt=0)*/)
                )
            }
            .getOrNull()
        //查询成功
        querySuccess(queryResp)?.apply {
            // The gateway-provided MTU replaces the 512 default and must be set before
            // sendFirmwareData slices the file.
            this@StartUpgradeViewModel.iapMtu = iapMtu ?: 512
            if (firmwareId == null) {
                // backupInfo is a JSON string nested inside the reply; if it fails to parse,
                // nothing is shown and no error is raised.
                backupInfo
                    ?.let {
                        runCatching {
                            Gson().fromJson(it, UpgradeInfo::class.java)
                        }
                            .onSuccess {
                                _showBackupInfoLiveData.postValue(it)
                            }
                    }

            }
            //正在执行
            if (isExec == true) {
                // source 0 means another upgrade source is running, so this one is refused. For
                // steps other than 0–3 nothing is posted.
                when (source) {
                    //来源于web
                    0 -> {
                        //来源升级固件不同，阻止升级
                        errorStringRes.postValue(R.string.dg_upgrade_error_web_upgrade)
                    }

                    else -> when (step) {
                        //升级出现问题，目前状态找不到上传的固件，需要重新进行升级
                        0, 1 -> errorStringRes.postValue(R.string.dg_upgrade_error_file_transfer_interrupted)
                        //正在进行设备固件更新
                        2, 3 -> {
                            //文件传输进度100%
                            _fileUpdateProgressLiveData.postValue(100f)
                            // Resumes polling without resending the file, because steps 2 and 3
                            // mean the transfer already finished.
                            queryUpgradeProgress()
                        }
                    }
                }
            }
            //未执行
            else {
                //既定固件为空,或者正在更新离线设备
                if (firmwareId == null) {
                    // With nothing executing in direct mode, this reports whether the last run
                    // reached step 3 with every device at 100.
                    upgradeEnd(this)
                }
                //既定固件不为空
                else {
                    // A new upgrade starts only when a firmware is chosen and the gateway reports
                    // nothing running.
                    sendStartUpgrade()
                }
            }
        } ?: kotlin.run {
            //升级存在问题
            errorStringRes.postValue(R.string.upgrade_failed)
        }
    }


    //发送开始升级指令
    private suspend fun sendStartUpgrade() {
        //获取更新时的固件信息
        val startUpgradeData = getStartUpgradeData() ?: run {
            // Returns before any send when the header cannot be built, for example when no
            // firmware info is available.
            errorStringRes.postValue(R.string.firmware_not_set_upgrade_paraneters)
            return
        }
        //发送开始升级
        val startResp = kotlin
            .runCatching {
                // Waits up to 10 s per try, with 2 retries; a null repository also lands in the
                // failure branch below.
                LinkRepository.repository?.send(
                    0x40,
                    startUpgradeData,
                    timeout = 10_000,
                    retryTimes = 2,
                )
            }
            .getOrNull()
        //发送开始升级失败，不能进行下一步
        startResp ?: run {
            errorStringRes.postValue(R.string.firmware_not_set_upgrade_paraneters)
            return
        }
        //开始升级结果
        val startUpgradeStep = withTimeoutOrNull(30_000) {
            // The step is awaited for at most 30 s; on timeout the result is null and the upgrade
            // stops with an error. Values other than 1, 2 or 3 fall through silently.
            SendStartUpgradeStep(this@StartUpgradeViewModel)()
        }
        when (startUpgradeStep) {
            //成功发送至文件更新成功
            1 -> {
                // Step 1 means the gateway accepted the header and is waiting for the file.
                sendFirmwareData()
            }
            //文件已上传，直接进行差错校验，进度设置 100%
            2, 3 -> {
                // Skips the transfer entirely; progress moves straight to polling.
                _fileAlreadyExistsLiveData.postValue(UpgradeProgress("File Already Existed", 100f))
                queryUpgradeProgress()
            }
            //开始升级未收到预期结果
            null -> {
                errorStringRes.postValue(R.string.firmware_not_set_upgrade_paraneters)
                return
            }
        }
    }

    //发送固件文件
    private suspend fun sendFirmwareData() {
        firmwareData
            ?: kotlin.run {
                errorStringRes.postValue(R.string.no_firmware)
                return
            }

        // Each packet is a 4-byte big-endian offset followed by up to iapMtu data bytes. With
        // iapMtu 512 and a 1300-byte file, the offsets are 0, 512 and 1024, and the last packet
        // holds 276 bytes, 280 in total.
        val realSize = iapMtu + 4
        val byteArray = ByteArray(realSize)
        // For an empty file lastIndex is -1, so the loop does not run and 100% is posted at once.
        val lastIndex = firmwareData!!.size - 1
        for (index in 0..lastIndex step iapMtu) {
            val indexByte = int32To4Byte(index)
            firmwareData!!
                .copyInto(byteArray, 4, index, min(iapMtu + index, firmwareData!!.size))
            // Writes the offset into bytes 0–3; this range does not overlap the payload copied
            // from index 4.
            indexByte.copyInto(byteArray)
            //发送文件
            val fileResp = kotlin
                .runCatching {
                    // Sent chunks go out one at a time in offset order; the first failure aborts
                    // the transfer with no retry at this level.
                    LinkRepository.repository?.send(
                        0x41,
                        byteArray.copyOf(4 + min(iapMtu, firmwareData!!.size - index)),
                    )
                }
                .getOrNull()

            fileResp ?: kotlin.run {
                //升级存在问题
                errorStringRes.postValue(R.string.upgrade_failed)
                return
            }
            // Progress uses the offset where the chunk starts. In the 1300-byte example the last
            // chunk reports 1024/1300 ≈ 78.8%, and 100 is posted after the loop.
            _fileUpdateProgressLiveData.postValue(index / firmwareData!!.size.toFloat() * 100f)
        }
        //传输完成
        _fileUpdateProgressLiveData.postValue(100f)
        //检查网关信息
        queryUpgradeProgress()
    }


    //查询更新进度
    private suspend fun queryUpgradeProgress() {
        // Loops until one of the return paths is taken. Failed or unparsable queries just wait 5 s
        // and try again, with no limit on tries.
        while (true) {
            val queryResp = kotlin
                .runCatching {
                    LinkRepository.repository?.send(
                        0x42,
                        getQueryCmd(0)
                    )
                }
                .getOrNull()
            //查询成功
            querySuccess(queryResp)
                ?.let {
                    //更新进度
                    withContext(Dispatchers.Main) {
                        // Progress rendering runs on the main dispatcher and finishes before the
                        // completion checks below.
                        QueryUpgradeProgress(it, this@StartUpgradeViewModel)(this)
                    }
                    //网关更新
                    if (firmwareInfo?.productCode?.toIntOrNull() == 0) {
                        //执行完成
                        if (it.isExec != true || (it.step == 3 && it.iapStatus?.getOrNull(0)?.progress == 100)) {
                            // This branch is for the gateway, whose productCode is "0" (zero
                            // whether read as decimal here or as hex in the header). It ends when
                            // the run stops executing, or when step 3 shows the first status at
                            // 100.
                            upgradeGwEnd(it)
                            return
                        }
                    }
                    //离线设备更新，执行完成
                    else if (it.isExec != true) {
                        // Used for other devices and for direct upload, where firmwareInfo is null
                        // and the condition above is false.
                        upgradeEnd(it)
                        return
                    }
                    //未执行完成，连接断开则升级失败
                    if (HardwareDataSource.connector?.connectStatus != true) {
                        // Only reached while still executing; a dropped connection at that point
                        // ends the poll as a failure.
                        errorStringRes.postValue(R.string.upgrade_failed)
                        return
                    }
                }
            //等待5秒后重新检查
            delay(5_000)
        }
    }


    //升级完成--升级网关
    private suspend fun upgradeGwEnd(json: UpgradeQueryResult) {
        //如果执行完成
        if (json.step == 3 && json.iapStatus?.getOrNull(0)?.progress == 100) {
            //设备升级完成
            //10秒倒计时的进度更新
            val delayJob = launch(Dispatchers.Main) {
                // Ten ticks of 1 s that show 10, 20 … 100 percent. The job is cancelled early if
                // the disconnect arrives first.
                for (time in 1..10) {
                    if (!isActive) {
                        break
                    }
                    //更新结果
                    _upgradeProgressLiveData.value = UpgradeProgress("Success, reboot after 10s", 10f * time, 0)
                    // delay also throws on cancellation, so delayJob.cancel() stops the loop even
                    // in the middle of a wait.
                    delay(1000)
                }
            }

            //设置断连监听器
            connectStatusCallback = {
                //移除断连监听
                connectStatusCallback?.let { callback ->
                    HardwareDataSource.unregisterDisconnectedListener(callback)
                }
                //取消进度
                delayJob.cancel()
                //设置进度为100%
                _upgradeProgressLiveData.value = UpgradeProgress(json.msg ?: "", 100f, 0)
                //断连回调
                _gwDisconnectedLiveData.postValue(true)
            }
            // After the countdown starts, the flow waits here for the gateway reboot. The callback
            // unregisters itself, stops the countdown, shows 100% with the gateway message, and
            // signals the disconnect.
            HardwareDataSource.registerDisconnectedListener(connectStatusCallback!!)
        }
        //执行失败
        else {
            // The gateway's own message is preferred; the generic failure string is used only when
            // msg is null.
            json.msg?.apply {
                error.postValue(this)
            } ?: kotlin.run {
                //更新失败
                errorStringRes.postValue(R.string.upgrade_failed)
            }
        }
    }

    //升级完成--离线设备
    private suspend fun upgradeEnd(json: UpgradeQueryResult) {
        // Local copy lets the null and empty checks below smart-cast.
        val iapStatus = json.iapStatus
        //所有设备进度均为100%
        if (json.step == 3 && !iapStatus.isNullOrEmpty() && iapStatus.find { (it?.progress ?: 0) != 100 } == null) {
            //设备升级完成
            startCheckInvStatus()
        }
        //未执行完成
        else {
            json.msg?.apply {
                error.postValue(this)
            } ?: kotlin.run {
                //更新失败
                errorStringRes.postValue(R.string.upgrade_failed)
            }
        }
    }

    /**
     * 更新完成后，会重启网关，需要检查设备是否在线
     */
    private suspend fun startCheckInvStatus() {
        //获取当前升级的模块类型
        val module: String? = if (firmwareId != null) {
            //从固件图里面取到升级的模块
            firmwareInfo?.module
        } else {
            //离线设备升级
            //获取备份信息
            val queryResp1 = kotlin
                .runCatching {
                    // In direct mode no firmware info exists, so the module is recovered from the
                    // backup info stored at start.
                    LinkRepository.repository?.send(
                        0x42,
                        getQueryCmd(1)//查询备份信息
                    )
                }
                .getOrNull()


            // Any failure along this chain leaves module null, which getVer treats as an immediate
            // success.
            querySuccess(queryResp1)?.let {
                it.backupInfo?.let {
                    kotlin.runCatching {
                        Gson().fromJson(it, UpgradeInfo::class.java)
                    }.getOrNull()
                }?.let {
                    it.module
                }
            }
        }?.uppercase(Locale.getDefault())

        //尝试获取相应模块的版本信息

        if (getVer(module)) {
            //获取成功，设备升级完成
            _allDeviceUpgradeFinishedLiveData.postValue(R.string.common_firmware_upgrade_success)
        } else {
            // Reached after about 6 minutes of failed version reads.
            errorStringRes.postValue(R.string.upgrade_failed)
        }
    }

    //获取相应模块版本信息
    private suspend fun getVer(module: String?): Boolean {
        //进行6分钟的超时判断
        val timeOut = 6 * 60 * 1000
        // The loop covers 0..360000 in steps of 5000, which is 73 attempts. Progress is
        // time/timeOut, so 180000 ms shows 50%.
        val waitMillis = 5000
        for (time in 0..timeOut step waitMillis) {
            //更新结果
            _upgradeProgressLiveData.postValue(UpgradeProgress("Hardware Execution", time / timeOut.toFloat() * 100f, Int.MAX_VALUE))
            val success = when (module) {
                //LCD
                "LCD" -> {
                    //获取物理量信息
                    val lcdPhysicalVersion = kotlin
                        .runCatching {
                            //获取物理量版本
                            val lcdPhysicalVersionRegister = ProtocolManager.currentProtocolRegisterMap?.get(0x2B0D) ?: return@runCatching null
                            //读取物理量版本
                            InvRepository.repository?.readRegister(lcdPhysicalVersionRegister)
                        }
                        .getOrNull()
                    //物理量信息获取成功
                    lcdPhysicalVersion != null
                }
                //DSP
                "DSP" -> {
                    //信息获取成功
                    val dspVersion = kotlin
                        .runCatching {
                            // The register is looked up in the active protocol map; a missing
                            // entry or a failed read gives null, and the read is retried after the
                            // wait.
                            val dspVer = ProtocolManager.currentProtocolRegisterMap?.get(0x2901) ?: return@runCatching null
                            //读取软件版本
                            InvRepository.repository?.readRegister(dspVer)
                        }
                        .getOrNull()
                    //软件信息获取成功
                    dspVersion != null
                }
                //暂实现LCD、DSP升级，其他模块不做处理
                else -> true
            }
            //获取成功
            if (success) {
                //结果
                _upgradeProgressLiveData.postValue(UpgradeProgress("Hardware Execution", 100f, Int.MAX_VALUE))
                // Success always posts 100% before returning, so the UI does not stop at an
                // intermediate value.
                return true
            }
            // The wait follows each failed read, so real elapsed time is 6 minutes plus the time
            // spent reading.
            delay(waitMillis.toLong())
        }
        // Every attempt failed within the time window.
        return false
    }

    /**
     * {
     *   "load_mode": [
     *     address1,
     *     address2,
     *     ...
     *   ],
     *   "pm": productCode,
     *   "ts": System.currentTimeMillis(),
     *   "length": fileSize,
     *   "crc": "CRC result",
     *   "fp": "firmware_parameter（32B）",
     *   "backup_info": backupInfoString,
     * }
     */
    private fun getStartUpgradeData(): ByteArray? {
        //获取当前时间
        val currentTimeMillis = System.currentTimeMillis()
        // Local copies of the lazy values let the null check below smart-cast them.
        val firmwareInfo = firmwareInfo
        val firmwareData = firmwareData

        // Covers direct mode and a firmware file that could not be resolved.
        if (firmwareInfo == null || firmwareData == null) {
            errorStringRes.postValue(R.string.firmware_not_set_upgrade_paraneters)
            return null
        }


        //推送的产品ID(将十六进制字符串转换成相应的十进制整型数字)
        val productCode: Int? = firmwareInfo.productCode.toIntOrNull(16)

        // productCode is parsed as hex, for example "1A" becomes 26; a non-hex string stops the
        // upgrade.
        if (productCode == null) {
            errorStringRes.postValue(R.string.firmware_not_set_upgrade_paraneters)
            return null
        }

        //获取传输的CRC
        //CRC32
        val crc32 = CRC32()
        //更新crc信息
        crc32.update(firmwareData)

        //更新前的信息
        val backupInfo = kotlin
            .runCatching {
                // The current version plus firmware metadata, stored so a later opt=1 query can
                // restore it. It falls back to an empty string if serialization throws.
                Gson().toJson(
                    UpgradeInfo(currentVer, firmwareInfo.fileName, firmwareInfo.hardwareModel, firmwareInfo.module, firmwareInfo.firmwareVersion, firmwareInfo.uploadAt)
                )
            }
            .getOrDefault("")
        // crc32.value is a Long; toInt keeps its low 32 bits, so the number sent can be negative.
        // padEnd only lengthens the parameter to 32 characters and never shortens it.
        return Gson().let { gson ->
            gson.toJson(
                StartUpgrade(
                    modbusIdArray.toList(),
                    productCode,
                    currentTimeMillis,
                    firmwareData.size,
                    crc32.value.toInt(),
                    firmwareInfo.firmwareParameter.padEnd(32, '0'),
                    backupInfo,
                )
            )
        }
            .toByteArray()
    }

    //查询结果正常
    internal fun querySuccess(byteArray: ByteArray?): UpgradeQueryResult? {
        // A null reply, from a failed send or a null repository, maps directly to a failed query.
        byteArray ?: run {
            return null
        }
        //解析查询结果，失败返回null
        return kotlin
            .runCatching {
                // Decodes with the platform default charset; malformed JSON becomes null instead
                // of throwing.
                Gson().fromJson(String(byteArray), UpgradeQueryResult::class.java)
            }
            .getOrNull()
    }

    /**
     * 获取查询升级指令信息
     *
     * @param opt Int
     * <ul>
     * <li>
     * 0 查询当前升级进度
     * </li>
     * <li>
     * 1 查询当前备份信息
     * </li>
     * </ul>
     */
    internal fun getQueryCmd(opt: Int): ByteArray {
        //封装更新封包信息
        val queryPackage = StringBuilder("{")
        // Produces {"opt":0} or {"opt":1}, with no whitespace.
        queryPackage.append("\"opt\":$opt")
        queryPackage.append("}")
        return queryPackage
            .toString()
            .toByteArray()
    }

    /**
     * Releases the channel and drops the disconnect listener, so it is not left registered if the
     * gateway never drops.
     */
    override fun onCleared() {
        super.onCleared()
        DongleGatewayBleRepository.clearChannel()
        connectStatusCallback?.let { callback ->
            HardwareDataSource.unregisterDisconnectedListener(callback)
        }
    }
    /**
     * Big-endian: 1024 becomes 00 00 04 00, the form used for the chunk offset header.
     */
    private fun int32To4Byte(aInt: Int): ByteArray {
        return byteArrayOf(
            (aInt shr 24 and 0xFF).toByte(),
            (aInt shr 16 and 0xFF).toByte(),
            (aInt shr 8 and 0xFF).toByte(),
            (aInt and 0xFF).toByte(),
        )
    }
}
