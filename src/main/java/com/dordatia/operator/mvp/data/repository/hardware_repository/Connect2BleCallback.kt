package com.dordatia.operator.mvp.data.repository.hardware_repository

import com.dordatia.operator.mvp.data.datasource.hardware_datasource.BleDataSource
import com.dordatia.operator.util.bleanalysis.BleProtocol

/**
 * Finishes a connection of DongleGatewayBleRepository: once the device is connected (code 0) its
 * notifications are put together into whole frames (0x50 frames of length + 4 bytes, which may
 * come in several notifications) and handed to ConnectBleFullPackageHandler with the command they
 * answer; a command without reply in time wakes the waiter through ConnectBleNullOfferHandler; and
 * a keep-alive goes out when the link has been idle for 20 s. Then connectCallback is called.
 */
internal class Connect2BleCallback(
    private val deviceMac: String,
    private val connectCallback: (String, Int) -> Unit
) : (String, Int) -> Unit {

    private var cache = ByteArray(0)
    private var lastCommand = ByteArray(0)

    override fun invoke(mac: String, code: Int) {
        if (code == 0) {
            synchronized(this) {
                cache = ByteArray(0)
                lastCommand = ByteArray(0)
            }
            // makes sure the device has its record, which the setters below need
            BleDataSource.send(deviceMac, null)
            BleDataSource.setNotifyCallback(deviceMac) { dMac, inData, outData ->
                onNotify(dMac, inData, outData)
            }
            BleDataSource.setTimeoutCallback(deviceMac, ConnectBleNullOfferHandler)
            BleDataSource.needHeartbeat(deviceMac, BleProtocol.getKeepAlive(), HEARTBEAT_MILLIS)
        }
        connectCallback(mac, code)
    }

    private fun onNotify(dMac: String, inData: ByteArray?, outData: ByteArray?) {
        val frames = ArrayList<Pair<ByteArray, ByteArray>>()
        synchronized(this) {
            // Only the first notification of a reply comes with the command it answers.
            if (inData != null) lastCommand = inData
            var data = if (cache.isEmpty()) (outData ?: return) else cache + (outData ?: return)
            while (data.isNotEmpty()) {
                val start = data.indexOf(BleProtocol.FLAG)
                if (start < 0) {
                    data = ByteArray(0)
                    break
                }
                if (start > 0) data = data.copyOfRange(start, data.size)
                if (data.size < 4) break
                val total = BleProtocol.getDataLen(data) + 4
                if (total < 6) {
                    // no frame can be this short: skip the flag byte
                    data = data.copyOfRange(1, data.size)
                    continue
                }
                if (data.size < total) break
                frames.add(Pair(lastCommand, data.copyOfRange(0, total)))
                data = data.copyOfRange(total, data.size)
            }
            cache = data
        }
        frames.forEach { (command, frame) -> ConnectBleFullPackageHandler(dMac, command).invoke(frame) }
    }

    companion object {
        private const val HEARTBEAT_MILLIS = 20_000L
    }
}
