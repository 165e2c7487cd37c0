package com.dordatia.operator.mvp.dongle_gateway.main

import com.dordatia.operator.smart_link.data.data_packet.DgTransparentPacket

/**
 * A whole Modbus RTU frame (slave address to CRC) sent through the dongle gateway's transparent
 * channel: sync 0x50, type 0x30, big-endian length, address prefix 0 and three 0xFF, the frame,
 * then the packet CRC-16, framed as the smart_link transparent packet.
 */
class DGTransparentPacket(private val modbusFrame: ByteArray) {

    val byteArray: ByteArray
        get() = DgTransparentPacket.Create(0, modbusFrame).packet() ?: byteArrayOf()
}
