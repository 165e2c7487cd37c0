/*
 * Builds the request body for writing one register: a two-digit function code and a four-digit
 * address, followed by the value's text as given. completeAsciiContent returns that text, and
 * completeRTUByteArray converts it with the delegated ascii2RTU. Both return null unless it comes
 * to 10 hex characters or 5 bytes.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request

import com.dordatia.operator.smart_link.data.data_packet.modbus.IRTUHandle
import com.dordatia.operator.smart_link.data.data_packet.modbus.RTUHandleDelegate

class WriteSingleRegisterRequest<T>(override var functionCode: Int, override val registerAddress: Int,
                                    private val registerValue: T) : ModbusRequest, IRTUHandle by RTUHandleDelegate() {
    override val completeRTUByteArray: ByteArray?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiRegisterAddress = String.format("%04x", registerAddress)
            val modbusContent = ascii2RTU(asciiFunctionCode + asciiRegisterAddress + registerValue)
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
            val asciiRegisterAddress = String.format("%04x", registerAddress)
            // registerValue is used through its text form, which must be exactly four hex digits;
            // code 6, address 1 and value 00ff give 06000100ff.
            val modbusContent = asciiFunctionCode + asciiRegisterAddress + registerValue
            modbusContent.let {
                if (it.length == (8 + 16 + 16) / 4) {
                    return it
                }
            }
            return null
        }
}
