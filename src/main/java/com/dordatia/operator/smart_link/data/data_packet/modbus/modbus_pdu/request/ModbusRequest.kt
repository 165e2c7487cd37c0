/*
 * A Modbus request PDU, which also names its starting register address.
 */
package com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request

import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.ModbusPDU

interface ModbusRequest : ModbusPDU {
    val registerAddress: Int
}
