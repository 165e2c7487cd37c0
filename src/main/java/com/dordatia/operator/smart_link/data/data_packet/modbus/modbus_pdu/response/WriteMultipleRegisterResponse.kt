/*
 * Represents the reply to a multi-register write, which carries only the function code, the start
 * address and the register count. It has no payload, so asciiData is empty and rtuData is null.
 * Both complete getters join the three fields as 2-, 4- and 4-digit hex text, with the RTU getter
 * converting it via the delegated ascii2RTU. Each returns null unless the result is 10 characters
 * or 5 bytes.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response

import com.dordatia.operator.smart_link.data.data_packet.modbus.IRTUHandle
import com.dordatia.operator.smart_link.data.data_packet.modbus.RTUHandleDelegate

class WriteMultipleRegisterResponse(override val functionCode: Int, private val startAddress: Int,
                                    private val registerCount: Int) : ModbusResponse, IRTUHandle by RTUHandleDelegate() {
    override val isSuccess: Boolean
        get() = functionCode < 0x80

    override val asciiData: String
        get() = ""

    override val rtuData: ByteArray?
        get() = null

    override val completeRTUByteArray: ByteArray?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", startAddress)
            val asciiRegisterCount = String.format("%04x", registerCount)
            val modbusContent = ascii2RTU(asciiFunctionCode + asciiRegisterAddress + asciiRegisterCount)
            modbusContent?.let {
                if (it.size == (8 + 16 + 16) / 8) {
                    return it
                }
            }
            return null
        }

    override val completeAsciiContent: String?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", startAddress)
            val asciiRegisterCount = String.format("%04x", registerCount)
            val modbusContent = asciiFunctionCode + asciiRegisterAddress + asciiRegisterCount
            modbusContent.let {
                // Code 0x10, address 1 and count 2 give 1000010002.
                if (it.length == (8 + 16 + 16) / 4) {
                    return it
                }
            }
            return null
        }
}
