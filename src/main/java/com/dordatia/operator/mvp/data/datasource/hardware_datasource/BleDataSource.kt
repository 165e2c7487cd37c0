/*
 * Manages Bluetooth LE for the app as a single object: it scans for named devices, connects by
 * MAC, negotiates MTU, subscribes to notifications and then runs a send queue for each device.
 * Each MAC has an AloneMac record in deviceStates that holds its callbacks, its own coroutine
 * scope, an unlimited SendData queue, and jobs for timeout, heartbeat and sending. Connecting runs
 * a fixed chain: connect2Ble checks the service and both characteristics, requestMtu fixes the
 * packet size, and notifyReadCharacter subscribes; only a successful subscribe starts
 * startSendLaunch. The send loop writes one queued item at a time, in MTU-sized chunks, and waits
 * for a notify reply (which clears lastSendData) or a poll limit before the next item. disconnect
 * and onDestroy cancel all per-device jobs and scopes and drop the record, so a later send or
 * register starts from a new AloneMac.
 */
package com.dordatia.operator.mvp.data.datasource.hardware_datasource

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build

import com.dordatia.MyApplication
import com.dordatia.operator.model.error.MyError
import com.dordatia.operator.mvp.data.datasource.DataSource
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.Constants
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener
import com.inuker.bluetooth.library.connect.options.BleConnectOptions
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse

import java.util.UUID

import kotlin.system.measureTimeMillis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

object BleDataSource : DataSource, CoroutineScope by CoroutineScope(SupervisorJob()),
    LinKitDataHandle by LinKitDataHandleDelegate() {

    /**
     * Per-device state, created on demand by registerConnectStatusListener, send or a successful
     * connect; its scope is cancelled on disconnect, so the record is removed then rather than
     * reused.
     */
    class AloneMac {
        //连接状态回调
        var connectStatusCallbackSet: HashSet<((String, Int) -> Unit)?> = hashSetOf()

        //每个设备各自新开一个，不要共用
        val deviceSelfScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + Job()) }

        //连接状态监听
        var bleConnectStatusListener: BleConnectStatusListener? = null

        //需要发送的数据队列
        val dataChannel: Channel<SendData> by lazy { Channel<SendData>(Channel.UNLIMITED) }

        //需要超时时间校验的job（也就是异步等待）
        var timeoutJob: Job? = null

        //超时回调
        var timeoutCallbackSet: HashSet<((String, ByteArray?) -> Unit)?> = hashSetOf()

        //发送数据回调，短期回调（给发送数据状态使用）
        var sendDataCallback: ((String, Any?) -> Unit)? = null

        //notify回调（长期回调）
        var notifyCallback: ((String, ByteArray?, ByteArray?) -> Unit)? = null

        //最后一次发送的数据
        var lastSendData: SendData? = null

        //发送数据协程实例
        var sendLaunch: Job? = null

        //心跳
        var heartbeatData: SendData? = null

        //毫秒，<=0则无心跳
        var heartbeatTimeMillis: Long = 3000

        //心跳协程
        var heartbeat: Job? = null
    }

    /**
     * Only data takes part in equals and hashCode, so items with equal bytes but different
     * timeouts compare equal; the default timeout of -1 means startTimeoutJob sets no timer.
     */
    data class SendData(var data: ByteArray?, var timeout: Long = -1, var retryTimes: Int = 0) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SendData

            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int {
            return data?.contentHashCode() ?: 0
        }

        override fun toString(): String {
            return "SendData(data=${data?.contentToString()}, timeout=$timeout, retryTimes=$retryTimes)"
        }
    }

    //设备的connectCallback的Mac(deviceMac)
    private val deviceStates: MutableMap<String, AloneMac> by lazy {
        // Keyed by the MAC string callers pass in; entries are added by
        // registerConnectStatusListener, send and connect2Ble, and removed only by disconnect and
        // onDestroy.
        hashMapOf<String, AloneMac>()
    }

    /**
     * 蓝牙开关状态回调
     */
    private val bluetoothStateCallbackSet: MutableSet<(Boolean) -> Unit> by lazy {
        hashSetOf<(Boolean) -> Unit>()
    }

    private val bluetoothClient: BluetoothClient by lazy { BluetoothClient(MyApplication.getInstance()) }
    private val bluetoothAdapter by lazy {
        (MyApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    fun isBleOpen(): Boolean = bluetoothClient.isBluetoothOpened

    /**
     * On switch-off, each device's connect callbacks also receive STATUS_DISCONNECTED, but
     * deviceStates and the per-device jobs are left as they are.
     */
    private val bluetoothStateListener: BluetoothStateListener by lazy {
        object : BluetoothStateListener() {
            override fun onBluetoothStateChanged(openOrClosed: Boolean) {
                for (callback in bluetoothStateCallbackSet) {
                    callback.invoke(openOrClosed)
                }
                if (!openOrClosed) {
                    for ((deviceMac, deviceState) in deviceStates) {
                        for (callback in deviceState.connectStatusCallbackSet) {
                            callback?.invoke(
                                deviceMac,
                                Constants.STATUS_DISCONNECTED
                            )
                        }
                    }
                }
            }
        }

    }

    fun registerBluetoothStateListener(bluetoothStateCallback: (Boolean) -> Unit) {
        // The library listener is registered when the first callback is added.
        // unregisterBluetoothStateListener clears the callbacks in the set.
        if (bluetoothStateCallbackSet.isEmpty()) bluetoothClient.registerBluetoothStateListener(bluetoothStateListener)
        bluetoothStateCallbackSet.add(bluetoothStateCallback)
    }

    /**
     * Drops all callbacks at once, because there is no per-callback removal; the next register
     * call adds the library listener again because the set is empty.
     */
    fun unregisterBluetoothStateListener() {
        bluetoothClient.unregisterBluetoothStateListener(bluetoothStateListener)
        bluetoothStateCallbackSet.clear()
    }

    fun registerConnectStatusListener(deviceMac: String, statusCallback: (String, Int) -> Unit) {
        // A record is created and stored if this MAC has none, so a listener can be registered
        // before connecting; the new callback gets the current status once, before it joins the
        // set.
        val deviceState = deviceStates[deviceMac] ?: AloneMac()
        //getConnectStatus 为 2 时已连接，回调 16，否则回调 32
        statusCallback(
            deviceMac,
            if (bluetoothClient.getConnectStatus(deviceMac) == Constants.STATUS_DEVICE_CONNECTED) Constants.STATUS_CONNECTED else Constants.STATUS_DISCONNECTED)
        deviceState.connectStatusCallbackSet.add(statusCallback)
        deviceStates[deviceMac] = deviceState
    }

    fun unregisterConnectStatusListener(deviceMac: String?, connectCallback: (String, Int) -> Unit) {
        // Only removes the callback; the record stays even when its set becomes empty.
        deviceMac?.let { deviceStates[deviceMac]?.connectStatusCallbackSet?.remove(connectCallback) }
    }

    fun open() = bluetoothClient.openBluetooth()

    private var scanCallback: ScanCallback? = null
    var isScanning: Boolean = false
    private var scanAutoStop: Job? = null

    /**
     * 扫描附近的 BLE 设备
     * @param founded         找到设备的 Callback
     * @param stop            自动停止扫描后的 Callback
     * @param failed          扫描失败的 Callback
     * 判断 forciblyInterruptOtherScans 是否强制打断其他扫描，否则返回错误提示
     */
    @SuppressLint("NewApi")
    fun searchDevice(
        founded: (BleDevice) -> Unit,
        stop: () -> Unit,
        failed: (Int) -> Unit,
        forciblyInterruptOtherScans: Boolean = false
    ) {
        // Forcing cancels the running scan's auto-stop job, so that earlier caller's stop callback
        // is never invoked.
        if (forciblyInterruptOtherScans) {
            stopSearch()
        }
        // While a scan runs, an unforced call reports failed(1) instead of starting a second scan.
        if (!isScanning) {
            if (scanCallback == null) {
                // stopSearch sets the callback to null, so each scan that starts from idle gets a
                // new callback that captures this call's lambdas.
                scanCallback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult?) {
                        // Results without an advertised name or an address are dropped.
                        result?.scanRecord?.deviceName
                            ?.let { deviceName ->
                                result?.device?.address
                                    ?.let { address -> founded.invoke(BleDevice(deviceName, address)) }
                            }
                    }

                    /**
                     * @param errorCode //扫描出现错误
                     * */
                    override fun onScanFailed(errorCode: Int) {
                        // Reports the code and stops scanning, but stop() is not called on this
                        // path.
                        failed.invoke(errorCode)
                        stopSearch()
                    }
                }
            }
            isScanning = true
            // No scan filters are given, so every advertising device is passed to onScanResult.
            bluetoothAdapter?.bluetoothLeScanner?.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback
            )
            //到时自动停止扫描
            scanAutoStop = launch {
                // The object's scope has no dispatcher, so this runs on Dispatchers.Default; after
                // 10 seconds the scan stops before stop() is invoked.
                delay(10 * 1000L)
                stopSearch()
                stop()
            }
        } else failed.invoke(1)
    }

    /**
     * Works while idle, because every step tolerates null; it is reached from the auto-stop job,
     * onScanFailed and forced searches.
     */
    fun stopSearch() {
        scanAutoStop?.cancel()
        scanCallback
            ?.apply { bluetoothAdapter?.bluetoothLeScanner?.stopScan(this) }
        scanCallback = null
        isScanning = false
    }

    //已经连接成功并打开了通知(格式化连接失败的error回调），但请求不可用或者无响应则会触发timeoutCallbackSet
    //可用于判断是否可以请求和设置数据的回调
    fun connect2Ble(
        deviceMac: String?,
        serviceUUID: UUID,
        sendCharacterUUID: UUID,
        notifyCharacterUUID: UUID,
        connectCallback: (String, Int) -> Unit
    ) {
        // A null or blank MAC gets an empty MAC and code 4, without any library call or record.
        if (deviceMac.isNullOrBlank()) {
            connectCallback.invoke("", 4)
            return
        }
        val options = BleConnectOptions.Builder()
            .setConnectRetry(2)
            .setConnectTimeout(1000 * 10)
            .setServiceDiscoverRetry(3)
            .setServiceDiscoverTimeout(1000 * 10)
            .build()

        // Code 0 means the connection is made and its services are discovered; any other code only
        // notifies existing status callbacks with STATUS_DISCONNECTED, and connectCallback gets
        // the raw code in both cases, after those callbacks.
        bluetoothClient.connect(deviceMac, options) { code, profile ->
            if (code == 0) {
                // A new listener is created for each connection; the one already stored in the
                // record is unregistered first, so repeated connects do not leave several
                // listeners forwarding the same status.
                val bleConnectStatusListener = object : BleConnectStatusListener() {
                    override fun onConnectStatusChanged(mac: String?, status: Int) {
                        mac?.let { deviceStates[mac]?.connectStatusCallbackSet?.forEach { it?.invoke(mac, status) } }
                    }
                }
                (deviceStates[deviceMac] ?: AloneMac())
                    .also { it.bleConnectStatusListener?.let { old -> bluetoothClient.unregisterConnectStatusListener(deviceMac, old) } }
                    .also { it.bleConnectStatusListener = bleConnectStatusListener }
                    .also { deviceStates[deviceMac] = it }
                bluetoothClient.registerConnectStatusListener(deviceMac, bleConnectStatusListener)
                // If several services match the UUID, the last one is used; a missing service or
                // characteristic disconnects, which removes the record.
                profile?.services?.lastOrNull { it != null && serviceUUID == it.uuid }
                    ?.apply {
                        var mSendCharacter: UUID? = null
                        var mNotifyCharacter: UUID? = null
                        characters?.forEach {
                            when (it?.uuid) {
                                sendCharacterUUID -> mSendCharacter = it.uuid
                                notifyCharacterUUID -> mNotifyCharacter = it.uuid
                            }
                        }
                        if (mSendCharacter != null && mNotifyCharacter != null) {
                            requestMtu(deviceMac, uuid, mSendCharacter!!, mNotifyCharacter!!)
                        } else {
                            disconnect(deviceMac)
                        }
                    } ?: disconnect(deviceMac)
                // The record is read again here: after the disconnect above it is gone, so
                // STATUS_CONNECTED goes out only when the service check passed, and it goes out
                // before MTU and notify setup finish.
                deviceStates[deviceMac]
                    ?.connectStatusCallbackSet
                    ?.run { for (c in this) c?.invoke(deviceMac, Constants.STATUS_CONNECTED) }
            }
            else deviceStates[deviceMac]
                ?.connectStatusCallbackSet
                ?.run { for (c in this) c?.invoke(deviceMac, Constants.STATUS_DISCONNECTED) }

            connectCallback.invoke(deviceMac, code)
        }
    }

    private fun requestMtu(deviceMac: String, mService: UUID, mSendCharacter: UUID, mNotifyCharacter: UUID) {
        // The requested MTU is chosen from the Build brand-model string; any other device asks for
        // 185.
        val brandModel = Build.BRAND + '-' + Build.MODEL
        val DEFAULT_MTU = when (brandModel) {
            "OnePlus-ONE A2005" -> 48
            "samsung-SM-G973U1" -> 23
            else -> 185
        }
        bluetoothClient.requestMtu(deviceMac, DEFAULT_MTU) { code, mtu ->
            var mCurrentMtu = 23
            // On a failure or a null mtu the default ATT MTU of 23 is kept, which gives 20-byte
            // packets in autoWrite; either way setup goes on to notifications.
            if (code == 0) {
                mtu?.apply {
                    mCurrentMtu = this.toInt()
                }
            }
            notifyReadCharacter(deviceMac, mCurrentMtu, mService, mSendCharacter, mNotifyCharacter)
        }
    }

    private fun notifyReadCharacter(
        deviceMac: String,
        mCurrentMtu: Int,
        mService: UUID,
        mSendCharacter: UUID,
        mNotifyCharacter: UUID
    ) {
        // The last step of connection setup: success starts the send loop, failure disconnects.
        bluetoothClient.notify(deviceMac, mService, mNotifyCharacter, object : BleNotifyResponse {
            override fun onResponse(code: Int) {
                if (code == 0) {
                    startSendLaunch(deviceMac, mCurrentMtu, mService, mSendCharacter)
                } else {
                    disconnect(deviceMac)
                }
            }

            override fun onNotify(service: UUID?, character: UUID?, value: ByteArray?) {
                // Every notification, even one that does not match, cancels the pending timeout,
                // so the timeout callbacks fire only when the device stays silent.
                deviceStates[deviceMac]
                    ?.timeoutJob
                    ?.run { this.cancel() }
                if ((null != service && service == mService
                            || null != character && character == mNotifyCharacter)//符合监听条件
                    && null != value) {
                    deviceStates[deviceMac]
                        ?.apply {
                            // inData is the request being answered; clearing lastSendData
                            // afterwards is what ends the send loop's wait early. Without a
                            // notifyCallback, lastSendData is not cleared and the loop waits out
                            // its full poll.
                            notifyCallback
                                ?.let { callback ->
                                    val inData = lastSendData?.data
                                    //心跳数据的回应不回调
                                    if (inData != null && inData.contentEquals(heartbeatData?.data)) return
                                    // Unsolicited notifications arrive with inData null; for a
                                    // heartbeat reply the return above leaves lastSendData set, so
                                    // the loop keeps polling until its limit.
                                    callback.invoke(deviceMac, inData, value)
                                    lastSendData = null
                                }
                        }
                }
            }
        })
    }

    /**
     * Attaches only to an existing record, so for an unknown MAC the callback is dropped;
     * callbacks accumulate until the record is removed.
     */
    fun setTimeoutCallback(deviceMac: String?, callback: (String, ByteArray?) -> Unit) {
        deviceMac
            ?.let { deviceStates[deviceMac] }
            ?.apply { this.timeoutCallbackSet.add(callback) }
    }

    //timeMillis<=0 时不发心跳
    fun needHeartbeat(deviceMac: String, heartbeatData: ByteArray, timeMillis: Long = 3000) {
        // Only configures an existing record; the first heartbeat is scheduled by startHeartbeat
        // once the next write completes.
        deviceStates[deviceMac]?.apply {
            this.heartbeatData = SendData(heartbeatData)
            this.heartbeatTimeMillis = timeMillis
        }
    }

    private fun startHeartbeat(deviceMac: String) {
        deviceStates[deviceMac]?.apply {
            // Runs after every chunk write and restarts the countdown, so a heartbeat is queued
            // only after heartbeatTimeMillis with no write; at 3000 ms with writes every second
            // none is sent. The heartbeat's own write restarts it, which makes it repeat.
            this.heartbeat?.cancel()
            val heartbeatData = this.heartbeatData ?: return
            if (this.heartbeatTimeMillis <= 0) return
            //间隔时间后把心跳放入发送队列
            this.heartbeat = this.deviceSelfScope.launch(Dispatchers.IO) {
                delay(heartbeatTimeMillis)
                dataChannel.send(heartbeatData)
            }
        }
    }

    /**
     * Clearing heartbeatData keeps later writes from rescheduling, so needHeartbeat must be called
     * again to resume.
     */
    fun stopHeartbeat(deviceMac: String) {
        deviceStates[deviceMac]?.apply {
            this.heartbeat?.cancel()
            this.heartbeatData = null
            this.heartbeatTimeMillis = 0
        }
    }

    fun heartbeatIsActive(deviceMac: String?): Boolean {
        // True only while a countdown is pending; it turns false once the heartbeat has been
        // queued, until the next write restarts it.
        return deviceStates[deviceMac]?.run { heartbeat?.isActive ?: false } ?: false
    }

    // 设置请求超时
    private fun startTimeoutJob(deviceMac: String) {
        deviceStates[deviceMac]?.run {
            // Uses the item the loop last wrote, and items with a timeout of 0 or less get no
            // timer; each successful chunk restarts the timer, so for a split item the timeout
            // counts from its last chunk.
            lastSendData?.apply {
                //设置定时回调
                if (timeout > 0) {
                    timeoutJob?.cancel()
                    timeoutJob = deviceSelfScope.launch(Dispatchers.IO) {
                        delay(timeout)
                        // Callbacks receive the whole request on the main thread.
                        withContext(Dispatchers.Main) {
                            for (callback in this@run.timeoutCallbackSet) {
                                callback?.invoke(deviceMac, this@apply.data)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs an existing record; any previous loop is cancelled first, so one loop writes for each
     * device.
     */
    fun startSendLaunch(deviceMac: String, mCurrentMtu: Int, mService: UUID, mSendCharacter: UUID) {
        deviceStates[deviceMac]
            ?.apply {
                sendLaunch?.cancel()
                sendLaunch = this.deviceSelfScope.launch(Dispatchers.IO) {
                    // Ends once disconnect removes the MAC; cancelling the channel and scope also
                    // stops a pending receive.
                    while (deviceStates.containsKey(deviceMac)) {
                        val data = dataChannel.receive()
                        autoWrite(deviceMac, data, mCurrentMtu, mService, mSendCharacter)
                        // timeMillis covers only the reply wait of up to 151 polls of 20 ms, about
                        // 3 s. Items are spaced by at least 280 ms: a reply after 100 ms adds 180
                        // ms more, while a full poll adds nothing.
                        val timeMillis = measureTimeMillis {
                            //等待回应，避免丢包
                            if (deviceStates.containsKey(deviceMac))
                                for (i in 0..150) if (null == lastSendData) break else delay(20)
                        }
                        //两次发送之间保持一点时间差
                        if (timeMillis < 280) delay(280 - timeMillis)
                    }
                }
            }
    }

    private fun autoWrite(deviceMac: String, sendData: SendData, mCurrentMtu: Int, mService: UUID, mSendCharacter: UUID) {
        //将对象加到缓存里面
        deviceStates[deviceMac]
            ?.lastSendData = sendData
        // Each ATT write spends 3 bytes on its header, so an MTU of 185 leaves 182 data bytes and
        // 23 leaves 20.
        val packetLength = mCurrentMtu - 3
        // Null data gives -1 and falls to the else branch, which writes nothing; a payload exactly
        // packetLength long is written whole.
        if ((sendData.data?.size ?: -1) > packetLength) {
            // Chunks go to write one after another, without waiting for each write's result.
            slice(sendData.data, packetLength, object : (ByteArray) -> Unit {
                override fun invoke(sendData1: ByteArray) {
                    write(deviceMac, mService, mSendCharacter, sendData1)
                }
            })
        } else sendData.data?.apply { write(deviceMac, mService, mSendCharacter, this) }
    }

    /**
     * Emits full chunks, then one shorter remainder; 400 bytes with sliceSize 182 gives 182, 182
     * and 36, and an even split has no remainder.
     */
    fun slice(data: ByteArray?, sliceSize: Int, callback: (ByteArray) -> Unit) {
        if (null == data) return
        val size = data.size / sliceSize
        for (index in 0 until size) {
            myCopyOfRange(data, index * sliceSize, (index + 1) * sliceSize)
                ?.apply { callback.invoke(this) }
        }
        if (data.size % sliceSize != 0) {
            myCopyOfRange(data, size * sliceSize, data.size)
                ?.apply { callback.invoke(this@apply) }
        }
    }

    private fun myCopyOfRange(original: ByteArray, from: Int, to: Int): ByteArray? {
        val newLength = to - from
        // A reversed range gives null instead of throwing.
        if (newLength < 0) return null
        val copy = ByteArray(newLength)
        System.arraycopy(original, from, copy, 0, newLength)
        return copy
    }

    private fun write(
        deviceMac: String,
        mService: UUID,
        mSendCharacter: UUID,
        byteArray: ByteArray
    ) {
        // Any result code restarts the heartbeat; success starts the timeout timer and reports 0,
        // and failure hands a MyError with the failed chunk to sendDataCallback.
        bluetoothClient.write(deviceMac, mService, mSendCharacter, byteArray
        ) { code ->
            startHeartbeat(deviceMac)
            if (code == 0) {
                //若没有返回数据则会触发timeoutCallbackSet
                startTimeoutJob(deviceMac)

                val callback = deviceStates[deviceMac]?.sendDataCallback
                callback?.invoke(deviceMac, 0)
            } else {
                val callback = deviceStates[deviceMac]?.sendDataCallback
                callback?.invoke(deviceMac, MyError("send fail", byteArray))
            }
        }
    }

    //data 为空时只建立设备记录，不发送数据
    fun send(
        deviceMac: String?,
        data: ByteArray?,
        timeout: Long = 3 * 1000,
        retryTimes: Int = 0,
        callback: ((String, Any?) -> Unit)? = null
    ) {
        // A null MAC is ignored and no callback runs.
        if (null == deviceMac) return
        val deviceState = (deviceStates[deviceMac] ?: AloneMac())
        if (null != data) {
            // Each device keeps one sendDataCallback, so a later send replaces the callback of an
            // earlier queued item, and a null callback clears it.
            deviceState.sendDataCallback = callback
            //作为中间链，放入发送队列
            deviceState
                .deviceSelfScope
                .launch {
                    // The channel is unlimited, so this does not suspend; items wait here until
                    // the send loop starts after connection setup.
                    deviceState.dataChannel.send(SendData(data, timeout, retryTimes))
                }
        }
        // Storing the record lets a send made before connect2Ble create it, and connect2Ble then
        // keeps that record with its callbacks and queued data.
        deviceStates[deviceMac] = deviceState
    }

    /**
     * One notify callback per device, set only on an existing record.
     */
    fun setNotifyCallback(deviceMac: String?, callback: (deviceMac: String, inData: ByteArray?, outData: ByteArray?) -> Unit) {
        if (null == deviceMac) return
        deviceStates[deviceMac]
            ?.apply { this.notifyCallback = callback }
    }

    /**
     * Tears down every device in the same order as disconnect, then clears the whole map; it also
     * removes the adapter state listener and all its callbacks.
     */
    fun onDestroy() {
        //取消注册连接监听回调
        unregisterBluetoothStateListener()
        deviceStates.forEach {
            bluetoothClient.unregisterConnectStatusListener(it.key, it.value.bleConnectStatusListener)
            it.value.dataChannel.cancel()
            it.value.sendLaunch?.cancel()
            it.value.heartbeat?.cancel()
            it.value.deviceSelfScope.cancel()
            bluetoothClient.disconnect(it.key)
            //注销设备事件
            it.value.connectStatusCallbackSet.forEach { callback -> callback?.invoke(it.key, Constants.STATUS_DISCONNECTED) }
            it.value.connectStatusCallbackSet.clear()
        }
        deviceStates.clear()
    }

    /**
     * The library listener is unregistered before disconnecting, so callbacks get
     * STATUS_DISCONNECTED only from the loop below. The removal in apply runs even without a
     * record, and later calls then start from a new AloneMac whose scope is live.
     */
    fun disconnect(deviceMac: String?) {
        if (null == deviceMac) return
        deviceStates[deviceMac]?.also {

            bluetoothClient.unregisterConnectStatusListener(deviceMac, it.bleConnectStatusListener)
            it.dataChannel.cancel()
            it.heartbeat?.cancel()
            it.sendLaunch?.cancel()
            it.deviceSelfScope.cancel()
            bluetoothClient.disconnect(deviceMac)

            //注销设备事件
            it.connectStatusCallbackSet.forEach { it?.invoke(deviceMac, Constants.STATUS_DISCONNECTED) }
            it.connectStatusCallbackSet.clear()
        }.apply { deviceStates.remove(deviceMac) }
    }
}
