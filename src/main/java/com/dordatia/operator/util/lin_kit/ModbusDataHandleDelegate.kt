/*
 * Reads a data type as the hex number at characters 3–4; null, text under 5 characters or non-hex
 * gives null.
 */
package com.dordatia.operator.util.lin_kit

class ModbusDataHandleDelegate : ModbusDataHandle {
    override fun getDataTypeByStrContent(strContent: String?): Int? {
        var dataType: Int? = null
        if ((strContent?.length?:-1) >= 5) {
            dataType = strContent?.run {
                val str = substring(3..4)
                str.toIntOrNull(16)
            }
        }
        return dataType
    }
}
