/*
 * Converts between raw bytes and hex text at two characters per byte, so RTU frames can be parsed
 * through the ASCII code path. rtu2Ascii accepts any input and outputs uppercase hex, while
 * ascii2RTU returns null on malformed text.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus

class RTUHandleDelegate : IRTUHandle {
    override fun rtu2Ascii(rtuByteArray: ByteArray): String {
        if (rtuByteArray.isEmpty()) return ""

        val sb = StringBuilder("")
        for (b in rtuByteArray) {
            // Masking removes sign extension, so byte -1 becomes 255 and prints as 'ff'.
            val code = b.toInt() and 0xff
            val codeHex: String = code.toString(16)
            // toString(16) drops leading zeros, so 0x0A gives 'a' and is padded to '0a' before
            // uppercasing.
            if (codeHex.length < 2) sb.append(0)
            sb.append(codeHex)
        }
        return sb.toString().uppercase()
    }

    override fun ascii2RTU(asciiStr: String): ByteArray? {

        // Returns null for empty or odd-length input, or for any character that is not a hex
        // digit.
        if (asciiStr.isEmpty() || (asciiStr.length) % 2 != 0) return null

        val result = ByteArray(asciiStr.length / 2)

        for (i in asciiStr.indices step 2) {

            val higherBit: Int = asciiStr[i].digitToIntOrNull() ?: return null
            val lowerBit: Int = asciiStr[i + 1].digitToIntOrNull() ?: return null

            // For '1A', 1 shl 4 or 10 gives 26.
            val b: Int = (higherBit shl 4) or (lowerBit and 0xf)

            // toByte keeps the low 8 bits, so 'FF' becomes 255 and is stored as the signed byte
            // -1.
            result[i / 2] = b.toByte()
        }

        return result

    }

    // Hex digit value of a character: '0'..'9' -> 0..9, 'a'..'f' (either case) -> 10..15
    private fun Char.digitToIntOrNull(): Int? = when (this) {
        in '0'..'9' -> this - '0'
        in 'a'..'f' -> this - 'a' + 10
        in 'A'..'F' -> this - 'A' + 10
        else -> null
    }
}
