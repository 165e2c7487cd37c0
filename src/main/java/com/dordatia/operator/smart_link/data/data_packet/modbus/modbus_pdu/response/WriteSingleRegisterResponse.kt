/*
 * Represents the reply to a single-register write, holding the function code, the address and the
 * echoed value as hex text. asciiData returns the value unchanged, and rtuData converts it with
 * the delegated ascii2RTU. The complete getters prepend the code and the address to the value, and
 * return null unless the result is 10 characters or 5 bytes.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response

import com.dordatia.operator.smart_link.data.data_packet.modbus.IRTUHandle
import com.dordatia.operator.smart_link.data.data_packet.modbus.RTUHandleDelegate

class WriteSingleRegisterResponse(override val functionCode: Int, private val startAddress: Int,
                                  private val value: String) : ModbusResponse, IRTUHandle by RTUHandleDelegate() {
    override val isSuccess: Boolean
        get() = functionCode < 0x80

    override val asciiData: String
        get() = value

    override val rtuData: ByteArray?
        get() = ascii2RTU(value)

    override val completeRTUByteArray: ByteArray?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", startAddress)

            val modbusContent = ascii2RTU(asciiFunctionCode + asciiRegisterAddress + value)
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

            // value must be exactly four hex digits; code 6, address 1 and value 00ff give
            // 06000100ff.
            val modbusContent = asciiFunctionCode + asciiRegisterAddress + value
            modbusContent.let {
                if (it.length == (8 + 16 + 16) / 4) {
                    return it
                }
            }
            return null
        }
}
