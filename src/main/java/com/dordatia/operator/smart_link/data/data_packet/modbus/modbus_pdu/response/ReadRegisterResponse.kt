/*
 * Represents a register-read reply holding the function code, the byte count and the register
 * data, which may arrive either as hex text or as raw bytes. asciiData and rtuData hand the data
 * out in the requested form, converting with the delegated rtu2Ascii or ascii2RTU. The complete
 * getters rebuild the body as code, count and data, and return null when the data length does not
 * match byteCount.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response

import com.dordatia.operator.smart_link.data.data_packet.modbus.IRTUHandle
import com.dordatia.operator.smart_link.data.data_packet.modbus.RTUHandleDelegate

class ReadRegisterResponse<T>(override val functionCode: Int, private val byteCount: Int,
                              private val data: T?) : ModbusResponse, IRTUHandle by RTUHandleDelegate() {
    override val isSuccess: Boolean
        get() = functionCode < 0x80

    override val asciiData: String
        get() = when (data) {
            is ByteArray -> rtu2Ascii(data)
            is String -> data
            else -> ""
        }

    override val rtuData: ByteArray?
        get() = when (data) {
            is String -> ascii2RTU(data)
            is ByteArray -> data
            else -> null
        }

    override val completeRTUByteArray: ByteArray?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiByteCount = String.format("%02x", byteCount)
            val modbusContent = ascii2RTU(asciiFunctionCode + asciiByteCount +
                    (if (data is ByteArray) rtu2Ascii(data) else data))
            modbusContent?.let {
                if (it.size == (8 + 8 + byteCount * 8) / 8) {
                    return it
                }
            }
            return null
        }

    override val completeAsciiContent: String?
        get() {
            val asciiFunctionCode = String.format("%02x", functionCode)
            val asciiByteCount = String.format("%02x", byteCount)
            val modbusContent = asciiFunctionCode + asciiByteCount +
                    (if (data is ByteArray) rtu2Ascii(data) else data)
            modbusContent.let {
                // Expects 4 + 2 × byteCount characters; code 3, byteCount 4 and data 00010002 give
                // 030400010002.
                if (it.length == (8 + 8 + byteCount * 8) / 4) {
                    return it
                }
            }
            return null
        }
}
