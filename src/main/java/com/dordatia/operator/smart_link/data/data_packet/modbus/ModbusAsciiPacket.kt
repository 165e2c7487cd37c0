/*
 * Parses Modbus ASCII response text into a station address plus a response PDU, and turns a packet
 * back into an ASCII frame. Create reads fixed hex positions after the leading colon: two
 * characters of address, two of function code, then fields whose layout depends on the function
 * code. Short or non-hex input yields null, while error or unsupported function codes throw
 * CommandFailedThrowable. toByteArray writes the colon, the address, the PDU's ASCII content, an
 * LRC and CRLF, all in uppercase.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus

import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.ModbusPDU
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.ReadRegisterResponse
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.WriteMultipleRegisterResponse
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.WriteSingleRegisterResponse
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable

import java.util.Locale

/**
 * Holds an address and PDU; ModbusRTUPacket.Create also builds its packets through this class's
 * Create.
 */
class ModbusAsciiPacket(
    override val modbusAddress: Int,
    override val pdu: ModbusPDU
) : ModbusPacket() {

    companion object {
        /**
         * Positions count the colon, so the address is characters 1-2 and the function code is
         * 3-4; for example ':1103…' gives address 0x11 = 17 and function code 3.
         */
        @JvmStatic
        @Throws(CommandFailedThrowable::class)
        fun Create(asciiContent: String?): ModbusAsciiPacket? {


            when {
                asciiContent.isNullOrBlank() -> return null
                !asciiContent.startsWith(":") -> return null
                // Five characters is the minimum that holds the colon, address and function code,
                // so shorter input returns null before substring could run past the end.
                asciiContent.length < 5 -> return null
                else -> {
                    // toIntOrNull(16) yields null on non-hex text, which turns into a null packet
                    // rather than an exception.
                    val address =
                        asciiContent.substring(IntRange(1, 2)).toIntOrNull(16) ?: return null
                    val functionCode =
                        asciiContent.substring(IntRange(3, 4)).toIntOrNull(16) ?: return null

                    // 0x42 and 0x49 are parsed with the same byte-count layout as the register
                    // read responses.
                    when (functionCode) {
                        // 0x03 read holding registers response
                        0x03,
                        // 0x04 read input registers response
                        0x04,
                        0x42,

                        0x49
                        -> {

                            if (asciiContent.length < 7) return null
                            val dataLength =
                                asciiContent.substring(IntRange(5, 6)).toIntOrNull(16) ?: return null

                            // The count at characters 5-6 is in bytes of two hex characters each,
                            // so data spans 7 until 7 + 2n; a count of 02 needs at least 11
                            // characters and takes characters 7-10.
                            if (asciiContent.length < 7 + dataLength * 2) return null
                            val data = asciiContent.substring(7, 7 + dataLength * 2)

                            return ModbusAsciiPacket(
                                address, ReadRegisterResponse(
                                    functionCode, dataLength, data
                                )
                            )
                        }

                        // single write
                        0x06 -> {
                            // Needs 13 characters: register address at 5-8 and the written value
                            // at 9-12, which is kept as raw hex text.
                            if (asciiContent.length < 13) return null
                            val registerAddress = asciiContent.substring(IntRange(5, 8))
                                .toIntOrNull(16) ?: return null
                            val data = asciiContent.substring(IntRange(9, 12))

                            return ModbusAsciiPacket(
                                address, WriteSingleRegisterResponse(
                                    functionCode, registerAddress, data
                                )
                            )
                        }

                        // batch write
                        0x10 -> {
                            if (asciiContent.length < 13) return null
                            val registerAddress = asciiContent.substring(IntRange(5, 8))
                                .toIntOrNull(16) ?: return null
                            // Same layout as the single write, but the second word is parsed as a
                            // register count.
                            val countOfRegister = asciiContent.substring(IntRange(9, 12))
                                .toIntOrNull(16) ?: return null
                            return ModbusAsciiPacket(
                                address, WriteMultipleRegisterResponse(
                                    functionCode, registerAddress, countOfRegister
                                )
                            )
                        }

                        // 功能码错误
                        in 0x81..0x100 -> {
                            // Codes 0x81 through 0x100 throw, as does any other code not listed,
                            // so callers must handle CommandFailedThrowable as well as null.
                            throw CommandFailedThrowable("操作错误，功能码：$functionCode")
                        }

                        else -> throw CommandFailedThrowable("错误，暂未支持的功能码：$functionCode")

                    }
                }

            }
        }
    }

    override fun toByteArray(): ByteArray? {
        // The address field is only two hex digits, so larger addresses give null.
        if (modbusAddress > 255) return null
        // %02x pads to two lowercase digits, e.g. 5 becomes '05'; the whole frame is uppercased
        // later.
        val addressStr: String = java.lang.String.format("%02x", modbusAddress)
        val content = addressStr + pdu.completeAsciiContent

        // The LRC covers the address and PDU text only, not the colon or CRLF.
        val lrc = getLrcData(content)
        val lrcHex = java.lang.String.format("%02x", lrc)

        val finalContent = ":${content}${lrcHex}\r\n".uppercase(Locale.ENGLISH)

        return finalContent.toByteArray()
    }

    /**
     * Decodes each hex pair to a byte, sums them and returns the two's complement of the low byte;
     * for '0103' the bytes 1 and 3 sum to 4 and the result is 0xFC.
     */
    private fun getLrcData(asciiData: String): Int {
        val iSize = asciiData.length / 2
        val abRet = IntArray(iSize)
        for (i in asciiData.indices step 2) {
            val sTemp = asciiData.substring(i, i + 2)
            // Character.getNumericValue maps 'a'-'f' in either case to 10-15, so each pair gives
            // one byte value.
            abRet[i / 2] =
                (Character.getNumericValue(sTemp[0]) * 16 + Character.getNumericValue(sTemp[1]) and 0xff)
        }
        var iRet = 0
        for (i in 0 until iSize) {
            iRet += abRet[i]
        }
        // Masking after negation means a sum wider than one byte still produces the correct 8-bit
        // LRC.
        return (iRet.inv() + 1) and 0xff
    }
}
