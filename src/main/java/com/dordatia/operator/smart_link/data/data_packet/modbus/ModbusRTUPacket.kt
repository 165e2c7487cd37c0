/*
 * Represents a Modbus address and PDU as an RTU frame. toByteArray writes the address byte, the
 * PDU's RTU bytes and a CRC-16 stored low byte first. Create turns raw bytes into hex text and
 * reuses the ASCII parser, so it returns null and throws in the same cases.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus

import com.dordatia.operator.common.Crc16Until
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.ModbusPDU
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable

class ModbusRTUPacket(
    override val modbusAddress: Int,
    override val pdu: ModbusPDU
) : ModbusPacket(),
    IRTUHandle by RTUHandleDelegate() {


    override fun toByteArray(): ByteArray? {
        if (modbusAddress > 255) return null
        // A PDU without RTU bytes gives no frame.
        val pduRTUByteArray: ByteArray = pdu.completeRTUByteArray ?: return null

        // One address byte, the PDU, then two CRC bytes.
        val byteArray = ByteArray(1 + pduRTUByteArray.size + 2)

        byteArray[0] = modbusAddress.toByte()

        pduRTUByteArray.copyInto(byteArray, 1)


        // 计算校验码
        val lCrc16Code = Crc16Until.calcCrc16(byteArray, 0, byteArray.size - 2)

        // 校验码直接赋值到数组
        byteArray[byteArray.size - 2] = (lCrc16Code and 0x00ff).toByte()
        // A CRC of 0x1234 is stored as 0x34 then 0x12.
        byteArray[byteArray.size - 1] = ((lCrc16Code and 0xff00) shr 8).toByte()

        return byteArray
    }


    /**
     * Delegation lets Create call rtu2Ascii without an instance.
     */
    companion object : IRTUHandle by RTUHandleDelegate() {

        @JvmStatic
        @Throws(CommandFailedThrowable::class)
        fun Create(bytes: ByteArray): ModbusRTUPacket? {
            // Bytes 01 03 02 00 0A become ':010302000A' before parsing.
            val asciiPacket = ModbusAsciiPacket.Create(":${rtu2Ascii(bytes)}") ?: return null

            return ModbusRTUPacket(
                modbusAddress = asciiPacket.modbusAddress, pdu = asciiPacket.pdu
            )
        }


    }


}
