package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response

import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.ModbusPDU

interface ModbusResponse : ModbusPDU {
    val isSuccess: Boolean

    /** The register data as hex text. */
    val asciiData: String

    /** The register data as bytes. */
    val rtuData: ByteArray?
}
