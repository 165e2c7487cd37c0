/*
 * Shows a version number held in one register. Each call reads the register from the repository
 * and formats it through the delegated handler. Its hex raw value is then rendered as two
 * two-digit parts. A missing register, a failed read, a failed format or non-hex data gives "--".
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository

class Ver(
    private val firstAddress: Int,
) : SpecialRegisterCell, IHandleRegister by HandleRegister() {

    override suspend fun getValue(): String {
        val firstRegister = ProtocolManager.getCurrentProtocolRegisterMap()?.get(firstAddress) ?: return "--"
        val readResult = runCatching { InvRepository.repository?.readRegister(firstRegister) }.getOrNull()
        val rawValue = if (readResult != null && formatRegister(readResult)){
            readResult.originalValue
        }else{
            return "--"
        }
        val rawValueInt = rawValue?.toIntOrNull(radix = 16) ?: return "--"

        // Four hex digits shown as "major.minor", e.g. 0x0102 -> "01.02"
        val formatValue = String.format("%04x", rawValueInt)
        return try {
            val major = formatValue.substring(0,2)
            val minor = formatValue.substring(2,4)
            "${major}.${minor}"
        }catch (e: Throwable){
            "--"
        }
    }
}
