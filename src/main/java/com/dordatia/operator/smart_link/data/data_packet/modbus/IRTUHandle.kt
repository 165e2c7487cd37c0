package com.dordatia.operator.smart_link.data.data_packet.modbus

/**
 * Converts Modbus RTU bytes to their hex text (the ASCII form without ':', LRC and CR LF) and back.
 */
interface IRTUHandle {
    fun rtu2Ascii(rtuByteArray: ByteArray): String

    fun ascii2RTU(asciiStr: String): ByteArray?
}
