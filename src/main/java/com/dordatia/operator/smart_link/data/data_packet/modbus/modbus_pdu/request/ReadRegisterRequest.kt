/*
 * Builds the request body for reading registers: the function code, the start address and the
 * register count are written as zero-padded hex fields and joined in that order.
 * completeAsciiContent returns the joined text, and completeRTUByteArray passes the same text
 * through the delegated ascii2RTU. Each returns null when the result is not the fixed frame size.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request

import com.dordatia.operator.smart_link.data.data_packet.modbus.IRTUHandle
import com.dordatia.operator.smart_link.data.data_packet.modbus.RTUHandleDelegate

class ReadRegisterRequest(override var functionCode: Int, override val registerAddress: Int,
                          private val registerCount: Int) : ModbusRequest, IRTUHandle by RTUHandleDelegate() {
    override val completeRTUByteArray: ByteArray?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", registerAddress)
            val asciiRegisterCount = String.format("%04x", registerCount)
            val modbusContent = ascii2RTU(asciiFunctionCode + asciiRegisterAddress + asciiRegisterCount)
            modbusContent?.let {
                // Expects five bytes: one for the function code and two each for the address and
                // the count.
                if (it.size == (8 + 16 + 16) / 8) {
                    return it
                }
            }
            return null
        }

    override val completeAsciiContent: String?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", registerAddress)
            val asciiRegisterCount = String.format("%04x", registerCount)
            val modbusContent = asciiFunctionCode + asciiRegisterAddress + asciiRegisterCount
            modbusContent.let {
                // Expects 10 hex characters, so code 3, address 0x10 and count 2 give 0300100002.
                // A field too large for its width, such as count 0x10000, lengthens the text and
                // yields null.
                if (it.length == (8 + 16 + 16) / 4) {
                    return it
                }
            }
            return null
        }
}
