/*
 * Builds the request body for writing several registers: the function code, start address and
 * register count, then a byte count of twice the register count, then the register values as text.
 * Both getters assemble the same hex text, and the RTU getter converts it with the delegated
 * ascii2RTU. Each returns null when the size does not match the register count.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request

import com.dordatia.operator.smart_link.data.data_packet.modbus.IRTUHandle
import com.dordatia.operator.smart_link.data.data_packet.modbus.RTUHandleDelegate

/**
 * @Description f16 写操作请求
 */
class WriteMultipleRegistersRequest<T>(override var functionCode: Int, override val registerAddress: Int,
                                       private val registerCount: Int, private val registerValue: T) : ModbusRequest,
        IRTUHandle by RTUHandleDelegate() {
    override val completeRTUByteArray: ByteArray?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", registerAddress)
            val asciiRegisterCount = String.format("%04x", registerCount)
            // Two bytes per register, so more than 127 registers needs three hex digits here and
            // fails the length check.
            val asciiByteCount = String.format("%02x", 2 * registerCount)
            val modbusContent = ascii2RTU(asciiFunctionCode + asciiRegisterAddress + asciiRegisterCount + asciiByteCount + registerValue)
            modbusContent?.let {
                if (it.size == (8 + 16 + 16 + 8 + registerCount * 16) / 8) {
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
            val asciiByteCount = String.format("%02x", 2 * registerCount)
            val modbusContent = asciiFunctionCode + asciiRegisterAddress + asciiRegisterCount + asciiByteCount + registerValue
            modbusContent.let {
                // Expects 12 + 4 × registerCount characters, so the text of registerValue must
                // hold exactly four hex digits per register. For count 2 it needs eight, giving 20
                // characters in all.
                if (it.length == (registerCount * 16 + 8 + 16 + 16 + 8) / 4) {
                    return it
                }
            }
            return null
        }
}
