/*
 * Builds the reactive power regulation cell text from two registers. The first register's hex raw
 * value picks the source: 0xAAAA means the second register is shown, and anything else shows the
 * first register. A register with no formatted value is read from the repository and formatted
 * first, and missing data gives "- -".
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository

class ReactivePowerRegulationValue(
    private val firstAddress: Int,
    private val secondAddress: Int,
) : SpecialRegisterCell, IHandleRegister by HandleRegister() {

    override suspend fun getValue(): String? {
        val map = ProtocolManager.getCurrentProtocolRegisterMap() ?: return "- -"
        val firstRegister = map[firstAddress] ?: return "- -"
        // Null when nothing could be read or the raw value is not hex, e.g. "AAAA" parses to
        // 0xAAAA.
        val rawValue = readRegisterValue(firstRegister)?.toIntOrNull(radix = 16)
        // 0xAAAA in the first register means the actual value is held by the second register
        if (rawValue != 0xAAAA) {
            return rawValue?.let { firstRegister.value } ?: "- -"
        }

        val secondRegister = ProtocolManager.getCurrentProtocolRegisterMap()?.get(secondAddress) ?: return "- -"
        readRegisterValue(secondRegister)
        // If the second register's value fails isCorrectValue, "1.000" is shown instead of "- -".
        return (if (isCorrectValue(secondRegister.value, secondRegister)) secondRegister.value else "1.000") ?: "- -"
    }

    /**
     * An already formatted register returns its stored raw value; otherwise a read exception or a
     * failed format both give null.
     */
    private suspend fun readRegisterValue(register: RegisterBean): String? {
        if (!register.value.isNullOrBlank()){
            return register.originalValue
        }else{
            val readResult = runCatching { InvRepository.repository?.readRegister(register) }.getOrNull()
            return if (readResult != null && formatRegister(readResult)){
                readResult.originalValue
            }else{
                return null
            }
        }
    }
}
