/*
 * Chooses the column title for reactive power regulation from two registers in the current
 * protocol map. The first register's value comes from its stored value or from a repository read.
 * That value decides between the second register's name and the first register's own name with its
 * unit. Fixed titles cover absent registers or names.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository

class ReactivePowerRegulationName(
    private val firstAddress: Int,
    private val secondAddress: Int
) : SpecialCellName, IHandleRegister by HandleRegister() {

    override suspend fun getName(): String {
        // A first register value of 0xAAAA switches the name to the second register's
        val firstRegister = ProtocolManager.currentProtocolRegisterMap?.get(firstAddress)
            ?: return "Q Ref(%)"

        // This is null when the read fails or formatRegister rejects the result, which leads to
        // the first register's own title.
        val value = readRegisterValue(firstRegister)

        val nameStr = when (value?.toIntOrNull(16)) {
            0xAAAA -> {
                ProtocolManager.currentProtocolRegisterMap?.get(secondAddress)?.name ?: "PF Ref"
            }

            else -> {
                if (firstRegister.name != null) {
                    // The unit is used only if it is non-blank and not exactly "N/A". Name "Q Ref"
                    // with unit "kVar" gives "Q Ref(kVar)"; otherwise "(%)" is appended.
                    if (firstRegister.formattedUnit?.isNotBlank() == true && firstRegister.formattedUnit != "N/A") {
                        "${firstRegister.name}(${firstRegister.formattedUnit ?: firstRegister.units})"
                    } else {
                        "${firstRegister.name}(%)"
                    }
                } else {
                    "Q Ref(%)"
                }
            }
        }
        return nameStr
    }

    private suspend fun readRegisterValue(firstRegister: RegisterBean): String? {
        return when {
            // A register that already holds a non-blank value returns its originalValue without a
            // new device read.
            firstRegister.value.isNullOrBlank() == false -> firstRegister.originalValue
            else -> {
                val currentValue = try {
                    InvRepository.repository?.readRegister(firstRegister)
                } catch (t: Throwable) {
                    null
                }
                val cellValue = when {
                    currentValue == null -> null
                    !formatRegister(currentValue) -> null
                    else -> currentValue.originalValue
                }
                cellValue
            }
        }
    }
}
