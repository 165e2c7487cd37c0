package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu

/**
 * The protocol data unit of a Modbus frame: the function code and its data, without address and check.
 */
interface ModbusPDU {
    val functionCode: Int

    /** The PDU as bytes, or null when a field does not fit its size. */
    val completeRTUByteArray: ByteArray?

    /** The PDU as hex text, or null when a field does not fit its size. */
    val completeAsciiContent: String?
}
