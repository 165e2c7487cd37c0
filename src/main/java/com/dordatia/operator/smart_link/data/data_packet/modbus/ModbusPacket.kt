package com.dordatia.operator.smart_link.data.data_packet.modbus

import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.ModbusPDU

/**
 * A Modbus frame: the slave address and a PDU, framed as RTU or ASCII by the subclass.
 */
abstract class ModbusPacket {
    abstract val modbusAddress: Int
    abstract val pdu: ModbusPDU

    abstract fun toByteArray(): ByteArray?
}
