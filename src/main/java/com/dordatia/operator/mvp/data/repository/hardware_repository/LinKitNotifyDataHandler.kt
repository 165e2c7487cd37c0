package com.dordatia.operator.mvp.data.repository.hardware_repository

import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class LinKitNotifyDataHandler(private val callback: (String, ByteArray, ByteArray) -> Unit,
                                      private val dMac: String,
                                      private val sendData: ByteArray)
    : Function1<ByteArray, Unit> {
    /**
     * Classifies the data by bytes 1 to 3. The callback always runs on the main thread.
     */
    override fun invoke(it: ByteArray) {
        println("收到数据，直接转成String" + String(it))
        GlobalScope.launch(Dispatchers.Main) {
            when {
                // Empty data is reported as a single 0xFF byte.
                it.isEmpty() -> callback(dMac, sendData, byteArrayOf(0xFF.toByte()))
                // Needs more than five bytes with "cmd" starting at offset 1. The data is
                // converted before delivery; data that does not convert is dropped.
                it.size > 5 && it[1] == 'c'.toByte() && it[2] == 'm'.toByte() && it[3] == 'd'.toByte() -> {
                    callback(dMac, sendData, DongleGwDataHandleDelegate().linKITPacket2DGPacket(it) ?: return@launch)
                }
                it.size > 5 && it[1] == 't'.toByte() && it[2] == 'r'.toByte() && it[3] == 's'.toByte() -> {
                    // Transparent packets are not forwarded to the callback.
                }
                else -> callback(dMac, sendData, it)
            }
        }
    }
}
