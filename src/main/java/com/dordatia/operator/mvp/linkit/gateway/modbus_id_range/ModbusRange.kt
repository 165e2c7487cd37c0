package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

/**
 * One row of the gateway's Modbus ID ranges: the ranges as text ("1 ~ 10,12"), the protocol's
 * display name and its number.
 */
data class ModbusRange(val idRange: String, val name: String, val protocolNumber: String)
