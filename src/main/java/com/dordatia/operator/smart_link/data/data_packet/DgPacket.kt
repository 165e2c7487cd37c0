/*
 * Models a frame of a 0x50 header byte, a type byte, a two-byte big-endian length, a payload and
 * two CRC16 bytes, and both builds such frames and rebuilds them from incoming byte chunks.
 * Outgoing packets come from Create, and packet() serialises them and records the computed CRC in
 * the crc fields. Incoming chunks go through appendValidData, which uses fillFirstPacket to read
 * the header and then fills payload and CRC until isComplete holds, handing back bytes that lie
 * past this frame. isCorrect then recomputes the CRC and compares it with the stored bytes.
 */
package com.dordatia.operator.smart_link.data.data_packet

import com.dordatia.operator.common.Crc16Until

import java.util.LinkedList
import kotlin.math.max

open class DgPacket() : HardwarePacket {

    var header: Byte = 0x50
    var type: Byte? = null
    var dataLength: Int? = null
    /**
     * Gives the list getter its own JVM name, since a getData getter returning a list would clash
     * with getData(): ByteArray; Java code reads this list as getData_2.
     */
    @get:JvmName("getData_2")
    var data: MutableList<Byte> = LinkedList()
    /**
     * Set by packet() when sending or filled from the last received bytes; isComplete needs both
     * non-null.
     */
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

    override fun copy(): DgPacket {
        val packet = DgPacket()
        packet.header = this.header
        packet.type = this.type
        packet.dataLength = this.dataLength
        packet.data.addAll(this.data)
        packet.crcHigh8Bit = this.crcHigh8Bit
        packet.crcLow8Bit = this.crcLow8Bit
        return packet
    }

    /**
     * Returns null while type or dataLength is unset. The length field is written from dataLength
     * as stored, not from data.size, e.g. 0x0107 becomes 0x01, 0x07, and the CRC covers everything
     * before the two trailing bytes. Storing the CRC here is what lets a packet from Create pass
     * isComplete and isCorrect afterwards.
     */
    override fun packet(): ByteArray? {
        val byteArray = ByteArray(6 + data.size)
        byteArray[0] = header
        byteArray[1] = (type ?: return null)
        val dataLength = (dataLength ?: return null)
        byteArray[2] = (0xff and (dataLength shr 8)).toByte()
        byteArray[3] = (0xff and dataLength).toByte()
        data.toByteArray().copyInto(byteArray, 4)
        val crc16 = Crc16Until.calcCrc16(byteArray, 0, byteArray.size - 2)
        byteArray[byteArray.size - 2] = (0xff and (crc16 shr 8)).toByte()
        byteArray[byteArray.size - 1] = (0xff and crc16).toByte()
        crcHigh8Bit = byteArray[byteArray.size - 2]
        crcLow8Bit = byteArray[byteArray.size - 1]
        return byteArray
    }

    override fun isCorrect(): Boolean {
        if (!isComplete()) return false

        val byteArray = ByteArray(4 + data.size)
        byteArray[0] = header
        byteArray[1] = (type ?: return false)
        val dataLength = (dataLength ?: return false)
        byteArray[2] = (0xff and (dataLength shr 8)).toByte()
        byteArray[3] = (0xff and dataLength).toByte()
        data.toByteArray().copyInto(byteArray, 4)
        // Rebuilds the frame without its trailer, so this CRC covers the same range packet() used.
        val crc16 = Crc16Until.calcCrc16(byteArray, 0, byteArray.size)

        return crcHigh8Bit == (0xff and (crc16 shr 8)).toByte() && crcLow8Bit == (0xff and crc16).toByte()
    }

    override fun isComplete(): Boolean {
        // dataLength counts the payload plus the two CRC bytes
        val fullLength = (dataLength ?: return false)
        return 2 + data.size == fullLength && crcHigh8Bit != null && crcLow8Bit != null
    }

    private fun fillFirstPacket(firstBytes: ByteArray?): ByteArray? {
        val bytes = firstBytes ?: return null
        // A chunk shorter than four bytes or not starting with 0x50 comes back unchanged with
        // nothing stored, so the whole header must arrive in one chunk. Exactly four bytes return
        // null: all consumed, payload still expected.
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
     * Returns null when every byte was taken, otherwise the bytes this packet did not use: the
     * whole input when it is empty, the packet is already complete or no header matched, or the
     * tail after the CRC, which may start the next frame. Locking on this keeps concurrent appends
     * ordered; the call back in through fillFirstPacket re-enters the same monitor.
     */
    override fun appendValidData(bytes: ByteArray): ByteArray? {
        synchronized(this) {
            if (bytes.isEmpty()) return bytes
            if (isComplete()) return bytes

            val fullLength = dataLength
            return if (fullLength != null) {
                // bytes still missing: remaining payload plus the CRC bytes not yet received
                val lackBytesLength =
                    fullLength - data.size - (if (crcHigh8Bit == null) 0 else 1) - (if (crcLow8Bit == null) 0 else 1)

                // Example: dataLength 7, three payload bytes held, no CRC, so lack is 4. A 3-byte
                // chunk exceeds the lack-2 = 2 payload bytes still missing, so two go to data and
                // the third becomes crcHigh8Bit; the next single byte then meets lack == size and
                // becomes crcLow8Bit.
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
                    // Takes exactly the missing bytes and returns the rest, e.g. lack 5 with a
                    // 7-byte chunk hands back the last two.
                    this.addLastData(bytes.copyOfRange(0, lackBytesLength))
                    return bytes.copyOfRange(lackBytesLength, bytes.size)
                }
            } else {
                this.fillFirstPacket(bytes)
            }
        }
    }

    /**
     * Receives exactly the missing bytes: two fill both CRC bytes, one fills only the low byte
     * because an earlier chunk stored the high byte, and longer runs finish the payload before the
     * CRC pair; an empty array changes nothing.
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
         * Stores 2 + data.size as the length and leaves the CRC fields null until packet() is
         * called.
         */
        @JvmStatic
        fun Create(type: Byte, data: ByteArray): DgPacket? {
            return DgPacket(type, 2 + data.size).also { packet -> data.forEach { packet.data.add(it) } }
        }
    }
}
