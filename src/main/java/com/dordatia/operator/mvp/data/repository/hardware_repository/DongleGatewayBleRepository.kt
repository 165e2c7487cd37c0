/*
 * Sends BLE connect, send, disconnect, scan and status calls to BleDataSource, or, when
 * useNewDataSource is set, sends send, disconnect and status calls to HardwareDataSource. On the
 * old path, sendWaitingResultsAsync pairs each request with one reply through two single-slot
 * channels. sendChannel is held while a request is outstanding. The handlers in this package offer
 * replies, or null, into receiveChannel. Listeners in notifyResponseSet get the mac, the sent
 * bytes and the reply. disconnect and clearChannel empty both slots so that a stale reply cannot
 * answer the next request.
 */
package com.dordatia.operator.mvp.data.repository.hardware_repository

import com.dordatia.operator.model.error.MyError
import com.dordatia.operator.mvp.data.datasource.hardware_datasource.BleDataSource
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.smart_link.data.data_packet.DgPacket
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

object DongleGatewayBleRepository : BleRepository(), CoroutineScope by MainScope(), DongleGwDataHandle by DongleGwDataHandleDelegate() {
    /**
     * Capacity one: send suspends while an earlier old-path request still holds the slot, so
     * old-path requests run one at a time.
     */
    private val sendChannel: Channel<ByteArray?> = Channel(1)
    /**
     * Holds at most one reply; an offer into a full slot is dropped, and a null entry means the
     * send failed.
     */
    internal val receiveChannel: Channel<ByteArray?> = Channel(1)
    /**
     * Because this is a set, registering the same callback instance twice still delivers only
     * once.
     */
    internal val notifyResponseSet = hashSetOf<(String, ByteArray, ByteArray) -> Unit>()
    /**
     * Only send, sendWaitingResultsAsync, disconnect and registerConnectStatusListener read this;
     * connect, scan and notify registration always use the old path.
     */
    var useNewDataSource = false


    /**
     * Holds the last listener registered with HardwareDataSource; each new registration replaces
     * it here.
     */
    private var disconnectedListener: ((Boolean) -> Unit)? = null


    override fun connect2Ble(deviceMac: String, connectCallback: (String, Int) -> Unit) {
        BleDataSource.connect2Ble(
            deviceMac,
            UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000c303-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000c305-0000-1000-8000-00805f9b34fb"),
            Connect2BleCallback(deviceMac,connectCallback)
        )
    }



    /**
     * With the new data source, a null mac or null bytes means nothing is sent; as on the old path,
     * callback gets 0 or a MyError and the reply (from sendWaitingResultsAsync) goes to the notify
     * listeners.
     */
    override fun send(deviceMac: String?, byteArray: ByteArray?, timeout: Long, retryTimes: Int, callback: (String, Any?) -> Unit) {
        if (useNewDataSource) {
            if (deviceMac == null || byteArray == null) return
            launch(Dispatchers.IO) {
                val reply = sendWaitingResultsAsync(deviceMac, byteArray, timeout, retryTimes)
                // A null reply covers a timeout and any non-cancellation failure; both reach the
                // caller as a MyError carrying the sent bytes.
                if (reply == null) callback(deviceMac, MyError("send fail", byteArray))
                else {
                    callback(deviceMac, 0)
                    notifyResponseSet.forEach { it(deviceMac, byteArray, reply) }
                }
            }
        } else BleDataSource.send(deviceMac, byteArray, timeout, retryTimes, callback)
    }

    suspend fun sendWaitingResultsAsync(deviceMac: String?, byteArray: ByteArray?, timeout: Long = 5000, retryTimes: Int = 2): ByteArray? {
        // Old path: waits for a free slot, then falls through to the send below; the new path
        // returns from the try expression and never gets there.
        if (!useNewDataSource) sendChannel.send(byteArray)
        else return try {
            HardwareDataSource.execute(
                DgPacket().apply {
                    // Null bytes make the whole function return null before anything is executed.
                    appendValidData(byteArray ?: return null)
                }, timeout, retryTimes).packet()
        } catch (e: TimeoutCancellationException) {
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Drops a reply left from an earlier request so that the receive below waits for this one.
        receiveChannel.tryReceive()
        BleDataSource.send(deviceMac, byteArray, timeout, retryTimes) { s, it ->
            if (it is MyError)
                // A failed send offers null, which ends the wait below at once instead of at the
                // timeout.
                receiveChannel.trySend(null)
        }
        val receiveData = try {
            // With the default 5000 ms and no reply, this yields null after five seconds.
            withTimeoutOrNull(timeout) {
                receiveChannel.receive()
            }
        } finally {
            // Frees the send slot on every outcome, cancellation included, so the next caller is
            // not blocked forever.
            sendChannel.tryReceive()
        }
        return receiveData
    }

    override fun setNotifyCallback(deviceMac: String?, callback: (String, ByteArray, ByteArray) -> Unit) {
        notifyResponseSet.add(callback)
    }

    /**
     * Removal matches the stored lambda, so the same instance given to setNotifyCallback must be
     * passed.
     */
    fun unnotify(deviceMac: String?, callback: (String, ByteArray, ByteArray) -> Unit) {
        notifyResponseSet.remove(callback)
    }

    // Converted notifications are not delivered by this repository.
    override fun setNotifyConvertCallback(deviceMac: String?, callback: (String, ByteArray, String) -> Unit) {
    }

    override fun searchDevice(
        founded: (BleDevice) -> Unit,
        stop: () -> Unit,
        failed: (Int) -> Unit,
        forciblyInterruptOtherScans: Boolean
    ) {
        BleDataSource.searchDevice(SearchDeviceCallback(founded)
            , stop
            , failed
            , forciblyInterruptOtherScans)
    }


    override fun disconnect(deviceMac: String?) {
        if (useNewDataSource) HardwareDataSource.disconnect()
        else {
            super.disconnect(deviceMac)
            // Only the old path drops the notify listeners and both pending slots.
            notifyResponseSet.clear()
            sendChannel.tryReceive()
            receiveChannel.tryReceive()
        }
    }


    fun clearChannel() {
        // Frees a held send slot, which lets a waiting old-path sender proceed, and discards any
        // pending reply.
        sendChannel.tryReceive()
        receiveChannel.tryReceive()
    }

    override fun registerConnectStatusListener(deviceMac: String, statusCallback: (String, Int) -> Unit) {

        if (useNewDataSource) {
            disconnectedListener = DisconnectedListenerHandler(statusCallback, deviceMac)
            HardwareDataSource.registerDisconnectedListener(
                disconnectedListener!!
            )
            // Reports the current state at once: 16 when the connector says connected, 32
            // otherwise, including when the connector is null.
            statusCallback.invoke(deviceMac, if (HardwareDataSource.connector?.connectStatus == true) 16 else 32)
        }else super.registerConnectStatusListener(deviceMac, statusCallback)
    }
}
