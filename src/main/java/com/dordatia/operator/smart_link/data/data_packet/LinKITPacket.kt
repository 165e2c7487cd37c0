/*
 * Uses the same header, type, length, payload and two-byte trailer layout and the same chunked
 * receive path as DgPacket, but the trailer carries no checksum. The length field counts only the
 * payload, so the missing-byte count adds the trailer bytes not yet received instead of
 * subtracting received ones, and isCorrect accepts a complete frame only when both trailer bytes
 * are zero. packet() writes and records that zero trailer, which is what makes a packet from
 * Create complete.
 */
package com.dordatia.operator.smart_link.data.data_packet

import java.util.LinkedList
import kotlin.math.max

class LinKITPacket() : HardwarePacket {

    var header: Byte = 0x50
    var type: Byte? = null
    var dataLength: Int? = null
    /**
     * Renamed JVM getter, avoiding the clash with getData(): ByteArray.
     */
    @get:JvmName("getData_2")
    var data: MutableList<Byte> = LinkedList()
    var crcHigh8Bit: Byte? = null
    var crcLow8Bit: Byte? = null

    override fun getData(): ByteArray {
        return data.toByteArray()
    }

    private constructor(
        type: Byte, dataLength: Int
    ) : this() {
        this.type = type
        this.dataLength = dataLength
    }

    override fun copy(): LinKITPacket {
        val packet = LinKITPacket()
        packet.header = this.header
        packet.type = this.type
        packet.dataLength = this.dataLength
        packet.data.addAll(this.data)
        packet.crcHigh8Bit = this.crcHigh8Bit
        packet.crcLow8Bit = this.crcLow8Bit
        return packet
    }

    /**
     * Returns null while type or dataLength is unset; the length field is copied from dataLength,
     * not recomputed from data.size.
     */
    override fun packet(): ByteArray? {
        val byteArray = ByteArray(6 + data.size)
        byteArray[0] = header
        byteArray[1] = (type ?: return null)
        val dataLength = (dataLength ?: return null)
        byteArray[2] = (0xff and (dataLength shr 8)).toByte()
        byteArray[3] = (0xff and dataLength).toByte()
        data.toByteArray().copyInto(byteArray, 4)

        // no CRC is used, both trailing bytes are zero
        byteArray[byteArray.size - 2] = 0
        byteArray[byteArray.size - 1] = 0

        crcHigh8Bit = byteArray[byteArray.size - 2]
        crcLow8Bit = byteArray[byteArray.size - 1]
        return byteArray
    }

    override fun isCorrect(): Boolean {
        if (!isComplete()) return false
        return crcHigh8Bit == 0.toByte() && crcLow8Bit == 0.toByte()
    }

    override fun isComplete(): Boolean {
        // dataLength counts only the payload
        val fullLength = (dataLength ?: return false)

        return data.size == fullLength && crcHigh8Bit != null && crcLow8Bit != null
    }

    private fun fillFirstPacket(firstBytes: ByteArray?): ByteArray? {
        val bytes = firstBytes ?: return null
        if (bytes.size >= 4 && bytes[0] == 0x50.toByte()) {
            this.type = bytes[1]
            this.dataLength = ((0xff and bytes[2].toInt()) shl 8) or (0xff and bytes[3].toInt())
            return if (bytes.size > 4) {
                this.appendValidData(bytes.copyOfRange(4, bytes.size))
            } else null
        }
        return firstBytes
    }

    /**
     * Returns null when all bytes were used, otherwise the unused bytes, including any tail after
     * this frame; the whole input comes back when it is empty, the packet is complete or no header
     * matched.
     */
    override fun appendValidData(bytes: ByteArray): ByteArray? {
        synchronized(this) {
            if (bytes.isEmpty()) return bytes
            if (isComplete()) return bytes

            val fullLength = dataLength
            return if (fullLength != null) {
                // bytes still missing: remaining payload plus the CRC bytes not yet received
                val lackBytesLength =
                    fullLength - data.size + (if (crcHigh8Bit == null) 1 else 0) + (if (crcLow8Bit == null) 1 else 0)

                // Example: dataLength 3, nothing held, so lack is 3 + 2 = 5; a 4-byte chunk
                // exceeds the 3 payload bytes still missing, so three go to data and the fourth
                // becomes crcHigh8Bit, leaving lack 1 for crcLow8Bit.
                if (lackBytesLength > bytes.size) {
                    if (max(0, lackBytesLength - 2) >= bytes.size) {
                        for (i in 0 until bytes.size) data.add(bytes[i])
                    } else {
                        // the last received byte is already the CRC high byte
                        for (i in 0 until bytes.size - 1) data.add(bytes[i])
                        crcHigh8Bit = bytes[bytes.size - 1]
                    }
                    return null
                } else if (lackBytesLength == bytes.size) {
                    this.addLastData(bytes)
                    return null
                } else {
                    // With lack 5 and a 7-byte chunk, addLastData gets three payload bytes plus
                    // the trailer pair and the last two bytes are returned.
                    this.addLastData(bytes.copyOfRange(0, lackBytesLength))
                    return bytes.copyOfRange(lackBytesLength, bytes.size)
                }
            } else {
                this.fillFirstPacket(bytes)
            }
        }
    }

    /**
     * Same split as in DgPacket: one byte is the low trailer byte, two are the pair, and more
     * finish the payload first.
     */
    private fun addLastData(lastBytes: ByteArray) {
        if (lastBytes.size == 2) {
            crcHigh8Bit = lastBytes[0]
            crcLow8Bit = lastBytes[1]
        } else if (lastBytes.size == 1) {
            crcLow8Bit = lastBytes[0]
        } else if (lastBytes.size > 2) {
            for (i in 0 until lastBytes.size - 2) data.add(lastBytes[i])
            crcHigh8Bit = lastBytes[lastBytes.size - 2]
            crcLow8Bit = lastBytes[lastBytes.size - 1]
        }
    }

    companion object {
        /**
         * Length is data.size only; isComplete stays false until packet() fills the trailer.
         */
        @JvmStatic
        fun Create(type: Byte, data: ByteArray): LinKITPacket? {
            return LinKITPacket(type, data.size).also { packet -> data.forEach { packet.data.add(it) } }
        }
    }
}
