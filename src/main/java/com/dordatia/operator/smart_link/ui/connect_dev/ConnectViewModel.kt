/*
 * Connects the app to a field device over Bluetooth LE or Wi-Fi, works out which device family it
 * is from its advertised name or SSID, and logs in through a matching link repository. Each
 * connect path publishes its connector and repository into the shared
 * HardwareDataSource.connector, LinkRepository.repository and InvRepository.repository slots
 * before later steps read them back. The BLE path then probes the largest working MTU. Every path
 * then runs a fixed chain: a LinKIT firmware check, then discoverDevice, which probes for a
 * gateway, an inverter or a dongle, then the dongle upgrade-task query. Each outcome is posted as
 * a LiveData event, and each step usually ends the chain as soon as it posts one.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.content.Context
import android.net.wifi.WifiConfiguration
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.blankj.utilcode.util.NetworkUtils
import com.dordatia.g3.utils.CommApi
import com.dordatia.operator.BuildConfig
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.UpgradeQueryResult
import com.dordatia.operator.smart_link.data.connector.BleConnector
import com.dordatia.operator.smart_link.data.connector.BleScanner
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.DgRepository
import com.dordatia.operator.smart_link.data.repository.LinKITRepository
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.DcInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.smart_link.ui.inv.ModelManager
import com.google.gson.Gson
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class ConnectViewModel : BaseViewModel() {

    /**
     * Internal rather than private, so same-module code, such as the task helpers this class
     * passes itself to, can read and write them.
     */
    internal var bleScanner: BleScanner? = null
    internal var isFound = false

    internal val _scannerBleByNameLiveData = MutableLiveData<Int?>()
    val scannerBleByNameLiveData: LiveData<Int?> = _scannerBleByNameLiveData

    /**
     * Status codes posted here by this class: 1 after a successful login, -1 for a failure while
     * the link is still up, -2 for an unrecognised name or SSID, -3 when the link has already
     * dropped and must be rebuilt.
     */
    internal val _connectStatusLiveData = MutableLiveData<Int?>()
    val connectStatusLiveData: LiveData<Int?> = _connectStatusLiveData

    // 测试连接事件
    private val _testConnectionLiveData = MutableLiveData<Int?>()
    /**
     * Carries the MTU chosen after login, then Int.MAX_VALUE when the MTU probe succeeds, or
     * Int.MIN_VALUE when the smallest MTU also fails.
     */
    val testConnectionLiveData: LiveData<Int?> = _testConnectionLiveData

    private val _discoverDeviceLiveData = MutableLiveData<Int?>()
    val discoverDeviceLiveData: LiveData<Int?> = _discoverDeviceLiveData

    // LinKit 有新版本可用的事件
    private val _newLinKITFirmwareLiveData = MutableLiveData<Triple<String?, String?, Boolean?>?>()
    val newLinKITFirmwareLiveData: LiveData<Triple<String?, String?, Boolean?>?> =
        _newLinKITFirmwareLiveData

    // 检查是否有升级任务的事件
    private val _checkUpgradeTaskLiveData = MutableLiveData<Boolean?>()
    val checkUpgradeTaskLiveData: LiveData<Boolean?> = _checkUpgradeTaskLiveData

    // Dongle 需要升级 LinKIT 的事件
    private val _linKITFirmwareUpgradeLiveData = MutableLiveData<String?>()
    val linKITFirmwareUpgradeLiveData: LiveData<String?> = _linKITFirmwareUpgradeLiveData

    // 需要升级 DG 设备的事件
    private val _dgFirmwareUpgradeLiveData = MutableLiveData<String?>()
    val dgFirmwareUpgradeLiveData: LiveData<String?> = _dgFirmwareUpgradeLiveData

    // 需要升级逆变器设备的事件
    private val _invFirmwareUpgradeLiveData = MutableLiveData<String?>()
    val invFirmwareUpgradeLiveData: LiveData<String?> = _invFirmwareUpgradeLiveData

    // 需要升级Fg设备的事件
    private val _fgFirmwareUpgradeLiveData = MutableLiveData<String?>()
    val fgFirmwareUpgradeLiveData: LiveData<String?> = _fgFirmwareUpgradeLiveData

    // 需要广播升级Fg箱子的事件
    private val _fgBroadcastUpgradeLiveData = MutableLiveData<Int?>()
    val fgBroadcastUpgradeLiveData: LiveData<Int?> = _fgBroadcastUpgradeLiveData


    // 固件不匹配设备时触发此事件，内部参数：0->Fg 1->Inv 2->Dg
    private val _firmwareDoesNotMatchTheDeviceLiveData = MutableLiveData<Int?>()
    /**
     * Besides the 0, 1 and 2 codes above, null is also posted, by the LinKIT model check and when
     * a dongle-type firmware meets an inverter.
     */
    val firmwareDoesNotMatchTheDeviceLiveData: LiveData<Int?> =
        _firmwareDoesNotMatchTheDeviceLiveData

    private val _gatewayNotSupportBroadcastUpgrade = MutableLiveData<Unit?>()
    val gatewayNotSupportBroadcastUpgrade: LiveData<Unit?> =
        _gatewayNotSupportBroadcastUpgrade

    // 逆变器 DSP 状态
    private val _dspPowerOnLiveData = MutableLiveData<Boolean?>()
    val dspPowerOnLiveData: LiveData<Boolean?> = _dspPowerOnLiveData

    private val _hasUpgradeTaskLiveData = MutableLiveData<Boolean?>()
    val hasUpgradeTaskLiveData: LiveData<Boolean?> = _hasUpgradeTaskLiveData

    internal val _nameAndMacLiveData = MutableLiveData<Pair<String, String>?>()
    val nameAndMacLiveData: LiveData<Pair<String, String>?> = _nameAndMacLiveData

    // 当接入的网关不在支持列表中
    private val _dissuppoetGatewayLiveData = MutableLiveData<Boolean?>()
    val dissuppoetGatewayLiveData: LiveData<Boolean?> = _dissuppoetGatewayLiveData

    /**
     * 通过名称进行低功耗蓝牙连接
     */
    fun connectByName(
        name: String?, context: Context,
        firmwareId: String?
    ) = launch(Dispatchers.IO) {
        // The name-based scan and connect runs in connectByNameTask, which receives this view
        // model so it can post to its LiveData and call back into it.
        connectByNameTask(name, this@ConnectViewModel, context, firmwareId)
    }

    fun connectByMac(
        mac: String, name: String?, firmwareId: String?
    ) = launch(Dispatchers.IO) {
        // connectBle starts its own IO coroutine, so this outer launch returns as soon as the
        // connector has been published.
        connectBle(name, BleConnector(mac), firmwareId)
    }

    private fun connectBle(name: String?, connector: BleConnector, firmwareId: String?) {
        // Published before the task starts so that repositories created later talk through this
        // connector.
        HardwareDataSource.connector = connector
        launch(Dispatchers.IO) {
            connectBleTask(connector, this@ConnectViewModel, name, firmwareId)
        }
    }

    /**
     * Tried in this descending order: testMtu uses a value's index here to pick the next smaller
     * size after a failure.
     */
    private val mtuArray = intArrayOf(512, 185, 23) // 需要测试的 MTU 长度

    internal suspend fun testMtu(
        name: String?, connector: BleConnector, firmwareId: String?,
        mtu: Int = mtuArray[0]
    ) {
        var realMtu = mtu
        // 先根据连接过来的名称区分是 Dg 还是 LinKIT
        val invOrGwHead: String
        // 测试 MTU 时发送的命令字
        val testCommand: Byte
        val repository: LinkRepository
        when {
            name?.startsWith("") == true || name?.startsWith("") == true -> {
                repository = DgRepository()
                invOrGwHead = ""
                testCommand = 0x01
            }

            name?.startsWith("") == true || name?.startsWith("ZELK") == true -> {
                repository = LinKITRepository()
                invOrGwHead = ""
                testCommand = 0x21
            }

            else -> {
                // 不识别连接过来的设备，连接失败
                _connectStatusLiveData.postValue(-2)
                return
            }
        }
        // Set globally before login so the heartbeat calls below, made through
        // LinkRepository.repository, reach this same instance.
        LinkRepository.repository = repository
        // 调用登录方法，返回硬件 Hello 消息
        val loginResult = repository.runCatching {
            val helloMsg = login()
            _connectStatusLiveData.postValue(1)
            // Hello 以 FOMLINK 开头时 MTU 最大为 185
            if (helloMsg.startsWith("FOMLINK") && realMtu > 185) {
                realMtu = 185
            }
            _testConnectionLiveData.postValue(realMtu)
            return@runCatching helloMsg
        }
        if (loginResult.isFailure) {
            // 登录失败，根据实际的连接状态进行不同的状态码返回，
            // 返回 -3 则意味着实际上连接已经断开
            // 需要重新进行连接
            if (!connector.connectStatus) {
                _connectStatusLiveData.postValue(-3)
            } else {
                _connectStatusLiveData.postValue(-1)
            }
            return
        }
        val helloMsg = loginResult.getOrThrow()
        // 停止发送心跳包
        LinkRepository.repository?.stopHeartbeat()

        // 请求 MTU
        val realMtuSize = connector.requestMtu(realMtu)
        // Zero-filled payload exactly one negotiated MTU long; coerceAtLeast(0) keeps a negative
        // return from making ByteArray throw.
        val bytes = ByteArray(0.coerceAtLeast(realMtuSize)) { 0 }
        // 以该 MTU 长度发送测试数据
        val testAttempt = repository.runCatching {
            send(testCommand, bytes, 3_000, 0)
        }
        // A thrown send and a null reply both count as failure here.
        if (testAttempt.getOrNull() == null) {
            if (realMtu == 23) {
                // 表示最后一次也失败了
                _testConnectionLiveData.postValue(Int.MIN_VALUE)
                return
            }
            // 当当前的 MTU 为 512，或 185 时，会走到此处的逻辑
            val mtuIndex = mtuArray.indexOf(realMtu)
            // Only indices 0 and 1 have a smaller size to try. A value absent from the table gives
            // -1 and the call ends without posting anything.
            if (mtuIndex in 0 until mtuArray.size - 1) {
                // Trace: 512 fails, reconnect, recurse with 185; 185 fails, reconnect, recurse
                // with 23; 23 fails, post Int.MIN_VALUE. Each recursion logs in again, so status 1
                // and the MTU value are posted again.
                val reconnection = connector.reconnection(23)
                if (reconnection) {
                    testMtu(name, connector, firmwareId, mtuArray[mtuIndex + 1])
                    return
                }
                // A reconnect that fails ends the probe with status -1; the heartbeat is not
                // restarted on this path.
                _connectStatusLiveData.postValue(-1)
            }
            return
        }
        // 重新启动心跳包
        LinkRepository.repository?.needHeartbeat()
        // MTU 测试成功
        _testConnectionLiveData.postValue(Int.MAX_VALUE)
        checkLinKITIsNeedsUpgraded(helloMsg, invOrGwHead, firmwareId)
    }

    /**
     * 装置是否被发现，包含逆变器和 Dongle
     */
    fun startDiscoverDevice(firmwareId: String?) = launch(Dispatchers.IO) {
        // Starts the device probe without a login or LinKIT check, using a fixed head value.
        discoverDevice("", firmwareId)
    }

    /**
     * 解析 Hello 消息：以空格分割，第一段为型号，第三段为版本号
     */
    private suspend fun checkLinKITIsNeedsUpgraded(
        helloMsg: String, invOrGwHead: String, firmwareId: String?
    ) {
        // Only a LinKIT repository gets firmware checks; any other repository posts null and goes
        // straight to device discovery.
        if (LinkRepository.repository is LinKITRepository) {
            // 是 LinKIT
            val split = helloMsg.split(" ")
            if (split.isEmpty()) {
                // Hello 消息无法转换成列表
                _newLinKITFirmwareLiveData.postValue(null)
                discoverDevice(invOrGwHead, firmwareId)
                return
            }
            // An explicit firmware id wins; otherwise the latest local firmware for the model
            // named in the first hello token is looked up, with ZELINKIT mapped to a fixed model
            // key.
            val firmwareInfo = if (firmwareId != null) {
                FirmwareRepository.takeFirmwareInfoById(firmwareId)
            } else if (split[0] == "ZELINKIT") {
                // 是 ZELINKIT
                FirmwareRepository.takeLastFirmwareInfoByHardwareModel("")
            } else {
                FirmwareRepository.takeLastFirmwareInfoByHardwareModel(split[0])
            }
            // The third space-separated token of the hello is taken as the running version; it is
            // null when the hello has fewer than three tokens.
            val ver = split.getOrNull(2)
            if (firmwareId != null) {
                // With a chosen firmware of device type 7, the hello model is compared with the
                // firmware's model, case-insensitively for non-ZELINKIT names. A match posts the
                // running version to start an upgrade; a mismatch posts the null mismatch event.
                // Either way discovery stops here.
                if (firmwareInfo?.deviceType == 7) {

                    if (split[0] == "ZELINKIT") {
                        if ("" == firmwareInfo.hardwareModel) {
                            _linKITFirmwareUpgradeLiveData.postValue(ver)
                        } else {
                            _firmwareDoesNotMatchTheDeviceLiveData.postValue(null)
                        }
                    } else {
                        if (split[0].equals(firmwareInfo.hardwareModel, true)) {
                            _linKITFirmwareUpgradeLiveData.postValue(ver)
                        } else {
                            _firmwareDoesNotMatchTheDeviceLiveData.postValue(null)
                        }
                    }
                } else {
                    // A chosen firmware meant for another device type skips the LinKIT upgrade and
                    // passes the id on to discovery.
                    _newLinKITFirmwareLiveData.postValue(null)
                    discoverDevice(invOrGwHead, firmwareId)
                }
                return
            } else if (ver != null && firmwareInfo != null) {
                val version = firmwareInfo.firmwareVersion
                var hasNewVer = false
                if (null != version) {
                    // The comparison ignores letter case. Example: a local "V1.2" against a
                    // running "v1.2" counts as equal, so no prompt is shown.
                    hasNewVer = version.trimStart(*charArrayOf())
                        .equals(ver.trimStart(*charArrayOf()), ignoreCase = true)
                }

                // Differing versions post a Triple of local firmware id, running version and a
                // flag for the ZELINKIT-style names, then stop and leave discovery to the
                // observer.
                if (hasNewVer.not()) {
                    _newLinKITFirmwareLiveData.postValue(
                        Triple(firmwareInfo._id, ver, split[0] == "ZELINKIT"
                                || "".equals(
                            split[0],
                            true
                        ))
                    )
                    return
                }
            }
            // LinKIT 不需要升级
            _newLinKITFirmwareLiveData.postValue(null)
            discoverDevice(invOrGwHead, firmwareId)
        } else {
            // 不是 LinKIT 进行连接
            _newLinKITFirmwareLiveData.postValue(null)
            discoverDevice(invOrGwHead, firmwareId)
        }
    }

    /**
     * 探测固件是否需要升级
     */
    private suspend fun discoverDevice(invOrGwHead: String, firmwareId: String?) {
        // Only an explicit firmware id selects firmware here; without one every branch below
        // reports the device found instead of an upgrade.
        val firmwareInfo: FirmwareInfo? = if (firmwareId != null) {
            FirmwareRepository.takeFirmwareInfoById(firmwareId)
        } else {
            null
        }
        if (invOrGwHead == "") {
            // 查询设备版本信息
            val version = FgInfo.runCatching {
                send("", 2_000, 0)
            }.getOrNull()
            if (version != null) {
                // Caches the version reply in FgInfo; isG2, firmwareVer and the key lookups below
                // read from this cache.
                FgInfo.putVerInfo(version)
                FgInfo.runCatching {
                    // A failure of this query is ignored; it then leaves the subserver key unset
                    // for the check below.
                    sendAndTryCacheResult("mget mqtt0.subserver")
                }
                if (!FgInfo.isG2) {
                    val mqttServerStr = FgInfo.getOtherInfoByKey(
                        String::class,
                        "mqtt0.subserver"
                    )
                    if (mqttServerStr != null) {
                        // A non-G2 gateway already pointed at a server outside
                        // BuildConfig.MQTT_ADDRESS is reported unsupported and the flow stops
                        // before any upgrade or detail event.
                        if (BuildConfig.MQTT_ADDRESS.find { it == mqttServerStr } == null) {
                            _dissuppoetGatewayLiveData.postValue(true)
                            return
                        }
                    } else {
                        // 以 G2 的方式进行设置 mqtt 服务器
                        BuildConfig.MQTT_ADDRESS.getOrNull(0)?.let { url ->
                            FgInfo.mSet("mqtt0.subserver_f $url").commitSave(false)
                        }
                    }

                }
                // 至此，mqtt 应当已经配置完成
                if (firmwareInfo != null) {
                    // 从 ELLKIT 连接过来的设备也有可能是网关
                    when (firmwareInfo.deviceType) {
                        // Firmware of type 3 starts a broadcast upgrade; type 1 is checked against
                        // the gateway model; any other type is a gateway mismatch, code 0.
                        3 -> {
                            _fgBroadcastUpgradeLiveData.postValue(null)
                        }

                        1 -> {
                            // The model is the first space-separated word of the first
                            // CRLF-separated line of the trimmed version reply. Example: "ABC
                            // 1.0\r\nXYZ" gives "ABC".
                            val hardwareModel = version.trim().split("\r\n").getOrNull(0)
                                ?.split(" ")?.getOrNull(0)
                            if (hardwareModel == firmwareInfo.hardwareModel) {
                                // 可以根据版本号判断出来，返回版本号
                                _fgFirmwareUpgradeLiveData.postValue(FgInfo.firmwareVer)
                            } else {
                                _firmwareDoesNotMatchTheDeviceLiveData.postValue(0)
                            }
                        }

                        else -> {
                            _firmwareDoesNotMatchTheDeviceLiveData.postValue(0)
                        }
                    }
                } else {
                    // 任意模式，直接跳转详情
                    _discoverDeviceLiveData.postValue(FOM_LINK_AND_FG)
                }
                // Every gateway outcome ends here, so the inverter probe and the upgrade-task
                // query below never run for a gateway.
                return
            }
            // 是逆变器
            if (firmwareInfo?.deviceType == 1) {
                // Firmware of type 1 cannot belong to an inverter, so the mismatch is reported
                // before any Modbus read.
                _firmwareDoesNotMatchTheDeviceLiveData.postValue(null)
                return
            }

            // 读取设备信息
            val repository = DcInvRepository(modbusId = 200)
            val address = repository.runCatching {
                repository.readRegister(
                    fCode = 0x04,
                    rAddress = 0x0000,
                    registerCount = 1
                )?.toIntOrNull(16)
            }.getOrNull()
            if (address == null) {
                // An unreadable register is reported as an unknown device only while the link is
                // still up; otherwise it becomes connect status -1.
                if (HardwareDataSource.connector?.connectStatus == true) {
                    // 连接没有断开
                    _discoverDeviceLiveData.postValue(UNKNOWN)
                } else {
                    _connectStatusLiveData.postValue(-1)
                }
                return
            }
            ModelManager.autoModel(address)
            // Published globally so the later version reads, which go through
            // InvRepository.repository, use this unit-200 repository.
            InvRepository.repository = repository
            if (firmwareInfo == null) {
                _discoverDeviceLiveData.postValue(FOM_LINK_AND_INV)
                return
            }
            if (firmwareInfo.deviceType != 3) {
                // 固件和逆变器不匹配
                _firmwareDoesNotMatchTheDeviceLiveData.postValue(1)
                return
            }
            // 是逆变器
            val readHardwareModel = runCatching {
                val hardwareModel = repository.run {
                    CommApi.hexStrtoBytes(
                        readRegister(
                            fCode = 0x04,
                            rAddress = 0x00 + 10,
                            registerCount = 0x0A
                        )
                    ).toString(Charsets.UTF_8).trim()
                }
                hardwareModel
            }.getOrNull()
            if (readHardwareModel != firmwareInfo.hardwareModel) {
                // 请求回来的硬件型号和固件表内的硬件型号不一致
                _firmwareDoesNotMatchTheDeviceLiveData.postValue(1)
                return
            }
            // The firmware's module field chooses between the soft-firmware version registers and
            // the DSP path below.
            val module = firmwareInfo.module
            // 判断是否为软固件，进行不同的寄存器值读取
            if (module != "") {
                // 为软固件进行读取
                val softFirmwareVer = if (module == "") {
                    // The version is read from holding register 0x2B27 or 0x2B0D depending on the
                    // module. Any read or format failure posts an empty string instead of a
                    // version.
                    runCatching {
                        val ver = InvRepository.repository?.readRegister(
                            fCode = 0x03,
                            rAddress = 0x2B27,
                            registerCount = 1
                        )?.toIntOrNull(16)
                        val version = String.format("", ver)
                        "${version.substring(0..1)}.${version.substring(2..3)}"
                    }.getOrNull()
                } else {
                    runCatching {
                        val ver = InvRepository.repository?.readRegister(
                            fCode = 0x03,
                            rAddress = 0x2B0D,
                            registerCount = 1
                        )?.toIntOrNull(16)
                        val version = String.format("", ver)
                        "${version.substring(0..1)}.${version.substring(2..3)}"
                    }.getOrNull()
                }
                _invFirmwareUpgradeLiveData.postValue(softFirmwareVer ?: "")
                return
            }
            // DSP 是否开机，通过读取寄存器 0x2B16 来判断
            val checkDspStatus = repository.runCatching {
                repository.readRegister(
                    fCode = 0x03,
                    rAddress = 0x2B16,
                    registerCount = 1,
                )?.toIntOrNull(16)
            }.getOrNull()
            // Only the exact value 0xD35C in register 0x2B16 counts as powered on; a failed read
            // or any other value posts false and stops before the version read.
            if (checkDspStatus == null || checkDspStatus != 0xD35C) {
                _dspPowerOnLiveData.postValue(false)
                return
            }

            // 读取固件版本号
            val realVer = runCatching {
                val currentlyConnectedModel = ModelManager.currentlyConnectedModel
                // Models 3 and 7 keep their version in input register 0x0A04; all other models use
                // holding register 0x2901. Both are formatted the same dotted way as above.
                val realSn = if (currentlyConnectedModel == 3
                    || currentlyConnectedModel == 7
                ) {
                    InvRepository.repository?.readRegister(
                        fCode = 0x04,
                        rAddress = 0x0A04,
                        registerCount = 1
                    )
                } else {
                    InvRepository.repository?.readRegister(
                        fCode = 0x03,
                        rAddress = 0x2901,
                        registerCount = 1
                    )
                }
                val ver = realSn?.toIntOrNull(16)
                val version = String.format("", ver)
                "${version.substring(0..1)}.${version.substring(2..3)}"
            }.getOrNull()
            // An empty string marks an unreadable version; the observer still receives the upgrade
            // event.
            _invFirmwareUpgradeLiveData.postValue(
                realVer ?: ""
            )
            return
        }
        // A head that passes this second check moves on to the dongle upgrade-task query; a head
        // matching neither check ends discovery with no event.
        if (invOrGwHead == "") {
            checkUpgradeTask(firmwareId)
        }
    }

    //----------------------------------------------
    //  dongle 升级检测
    //----------------------------------------------
    private suspend fun checkUpgradeTask(firmwareId: String?) {
        // Posting null first gives observers a start signal before the query runs.
        _checkUpgradeTaskLiveData.postValue(null)
        val queryAttempt = LinkRepository.repository?.runCatching {
            // Upgrade-status query: command 0x42 with JSON body {"opt":0}. A UTF-8 JSON reply is
            // parsed into UpgradeQueryResult; a missing repository, a null reply or a parse error
            // all give null.
            val bytes = """{"opt":0}""".toByteArray()
            val reply = send(0x42, bytes)
            reply?.let {
                Gson().fromJson(reply.toString(Charsets.UTF_8), UpgradeQueryResult::class.java)
            }
        }
        val queryResult = queryAttempt?.getOrNull()

        // 有正在执行的升级任务
        if (queryResult?.isExec == true) {
            // A running task blocks any firmware-driven upgrade. Without a firmware id, only a
            // task with source 1 at step 2 or 3 raises the prompt; other running tasks fall
            // through.
            if (firmwareId != null) {
                _hasUpgradeTaskLiveData.postValue(true)
                return
            } else if (queryResult.source == 1 && (queryResult.step == 2 || queryResult.step == 3)) {
                // 提示存在升级任务
                _checkUpgradeTaskLiveData.postValue(true)
                return
            }
        }

        // With no firmware chosen, the dongle is simply reported as found.
        if (firmwareId == null) {
            _discoverDeviceLiveData.postValue(DG)
            return
        }
        // 现在校验是否为对应升级包对应的型号
        val firmwareInfo = FirmwareRepository.takeFirmwareInfoById(firmwareId)
        // An id with no local record ends the flow silently, with no event posted.
        if (firmwareInfo == null) {
            // 无法从本地固件详情找到，返回
            return
        }
        when (firmwareInfo.deviceType) {
            1 -> {
                // 是 Dongle，读取固件硬件型号
                val dgGwInfo = DgInfo.getGwInfo(true)
                if (dgGwInfo?.mdl == firmwareInfo.hardwareModel) {
                    // 型号一致，返回版本号，进行升级
                    _dgFirmwareUpgradeLiveData.postValue(dgGwInfo?.fwVer)
                } else {
                    // 升级包对应的硬件型号不对
                    _firmwareDoesNotMatchTheDeviceLiveData.postValue(2)
                }
            }

            // Type 3 firmware targets a broadcast upgrade, which this dongle path answers with the
            // not-supported event.
            3 -> {
                // 网关不支持广播升级
                _gatewayNotSupportBroadcastUpgrade.postValue(null)
            }

            else -> {
                // 升级包对应的设备不对
                _firmwareDoesNotMatchTheDeviceLiveData.postValue(2)
            }
        }
    }

    /**
     * 通过 WI-FI 连接装置
     */
    fun connectByWifi(firmwareId: String?) {
        launch(Dispatchers.IO) {
            // The current SSID plays the same role here that the BLE name plays in testMtu,
            // choosing the repository and head.
            val ssid = NetworkUtils.getSSID()
            val invOrGwHead: String
            val repository: LinkRepository
            when {
                ssid?.startsWith("") == true || ssid?.startsWith("") == true -> {
                    repository = DgRepository()
                    invOrGwHead = ""
                }

                ssid?.startsWith("") == true || ssid?.startsWith("ZELK") == true -> {
                    repository = LinKITRepository()
                    invOrGwHead = ""
                }

                else -> {
                    // 不识别连接过来的设备，连接失败
                    _connectStatusLiveData.postValue(-2)
                    return@launch
                }
            }
            // 通过 Wi-Fi 进行连接
            val connector = WiFiConnector()
            HardwareDataSource.connector = connector
            // A thrown connect and a false result are both reported as status -1.
            val isConnected = connector.runCatching { connect() }.getOrNull()
            if (isConnected != true) {
                // 连接失败
                _connectStatusLiveData.postValue(-1)
                return@launch
            }
            // 连接成功，根据连接的设备打开相关连接
            HardwareDataSource.connector = connector
            LinkRepository.repository = repository
            // Unlike the BLE path, no MTU probe runs over Wi-Fi; a successful login goes straight
            // to the LinKIT check and discovery.
            val loginResult = repository.runCatching { login() }
            if (loginResult.isFailure) {
                // 登录失败，根据实际的连接状态进行不同的状态码返回，
                // 返回 -3 则意味着实际上连接已经断开
                // 需要重新进行连接
                if (!connector.connectStatus) {
                    _connectStatusLiveData.postValue(-3)
                } else {
                    _connectStatusLiveData.postValue(-1)
                }
            }
            if (loginResult.isSuccess) {
                val helloMsg = loginResult.getOrThrow()
                _connectStatusLiveData.postValue(1)
                checkLinKITIsNeedsUpgraded(helloMsg, invOrGwHead, firmwareId)
            }
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        // Tears down whatever connector is currently published in HardwareDataSource.
        HardwareDataSource.disconnect()
    }

    /**
     * 启动监听指定设备 Wi-Fi 连接上并登录成功
     */
    fun connectToDesignatedWifi(name: String?): LiveData<Boolean> = flow<Boolean> {
        // Nothing runs until the LiveData gains an active observer. Errors go to postError instead
        // of reaching the observer, and the work runs on the IO dispatcher.
        connectToDesignatedWifiTask(name, this@ConnectViewModel)
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    /**
     * 创建wifi配置信息
     * @param ssid 名称
     */
    internal fun createWifiConfig(ssid: String?): WifiConfiguration {
        // All five bit sets are cleared first so that only the flags set below end up in the
        // configuration.
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        //指定对应的SSID
        config.SSID = "\"" + ssid + "\""
        config.preSharedKey = "\"Password\""
        // Marked hidden so the system actively probes for the network even when it is not
        // broadcast.
        config.hiddenSSID = true
        config.allowedAuthAlgorithms[WifiConfiguration.AuthAlgorithm.OPEN] = true
        config.allowedGroupCiphers[WifiConfiguration.GroupCipher.TKIP] = true
        // WPA pre-shared-key management, accepting TKIP and CCMP for both group and pairwise
        // ciphers, with open authentication.
        config.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK] = true
        config.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.TKIP] = true
        config.allowedGroupCiphers[WifiConfiguration.GroupCipher.CCMP] = true
        config.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.CCMP] = true
        config.status = WifiConfiguration.Status.ENABLED
        return config
    }
}
