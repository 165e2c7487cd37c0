package com.dordatia.operator.util.lin_kit

/**
 * Reads the function code of a Modbus ASCII text.
 */
interface ModbusDataHandle {
    fun getDataTypeByStrContent(strContent: String?): Int?
}
