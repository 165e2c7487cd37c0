/*
 * Specialises DgPacket for type 0x30 frames whose payload starts with a modbus address and three
 * 0xff bytes followed by transparent content. getData is overridden to return only that content,
 * cut from the payload at a fixed offset, while resultCode is derived from the payload on every
 * read.
 */
package com.dordatia.operator.smart_link.data.data_packet

import com.google.gson.JsonParser
import kotlin.math.min

class DgTransparentPacket() : DgPacket() {

    // read from the JSON "r" field of the payload, falling back to the first payload byte
    var resultCode: Int? = null
        private set
        get() {
            val jsonString = String(data.toByteArray())
            val package_ = runCatching { JsonParser().parse(jsonString) }.getOrNull()
            val rTag = runCatching { package_?.asJsonObject?.get("r")?.asInt }.getOrNull()
            return rTag ?: data.getOrNull(0)?.toInt()
        }
    var modbusAddress: Int? = null

    /**
     * Payload bytes skipped before the content: received packets keep 5, Create sets 4, and min
     * below yields an empty array for a shorter payload.
     */
    private var transparentContentOffset = 5
    var transparentContent: ByteArray = byteArrayOf()
        private set
        get() {
            return data
                .toByteArray()
                .copyOfRange(min(data.size, transparentContentOffset), data.size)
        }

    override fun getData(): ByteArray {
        return transparentContent
    }

    private constructor(
        dataLength: Int, resultCode: Byte?, modbusAddress: Int
    ) : this() {
        this.type = 0x30
        this.dataLength = dataLength
        this.resultCode = resultCode?.toInt()
        this.modbusAddress = modbusAddress
    }

    companion object {
        @JvmStatic
        fun Create(modbusAddress: Int, transparentContent: ByteArray): DgTransparentPacket {
            // Length 4 + 2 + n covers the four prefix bytes, n content bytes and the CRC pair, so
            // appendValidData below stores all 4 + n bytes as payload and leaves the CRC for
            // packet().
            val packet = DgTransparentPacket(
                dataLength = 4 + 2 + transparentContent.size, resultCode = null, modbusAddress = modbusAddress
            )
            // modbus address followed by three 0xff bytes, then the transparent content
            val data = ByteArray(4 + transparentContent.size)
            // toByte keeps only the low eight bits, e.g. 0x101 becomes 0x01.
            data[0] = modbusAddress.toByte()
            data[1] = 0xff.toByte()
            data[2] = 0xff.toByte()
            data[3] = 0xff.toByte()
            transparentContent.copyInto(data, 4)
            packet.appendValidData(data)
            packet.transparentContentOffset = 4
            return packet
        }
    }
}
