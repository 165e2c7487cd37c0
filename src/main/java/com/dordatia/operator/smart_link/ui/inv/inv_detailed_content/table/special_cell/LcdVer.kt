/*
 * Builds the LCD version text for a table cell from two registers looked up by address in the
 * current protocol map. Each register is read through the inverter repository and kept only if
 * formatRegister accepts it. The first value is shown as a dotted version number and the second as
 * a 0x-prefixed code, joined by two spaces, with "--" for any part that is missing.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository

/**
 * LCD版本
 */
class LcdVer(
    private val firstAddress: Int,
    private val secondAddress: Int
) : SpecialRegisterCell, IHandleRegister by HandleRegister() {

    override suspend fun getValue(): String {
        val firstRegister = ProtocolManager.currentProtocolRegisterMap?.get(firstAddress)
        val firstCellValue = firstRegister?.let { register ->
            val currentValue = try {
                // A failed read counts the same as a missing register, so the cell shows "--" and
                // the exception does not reach the caller.
                InvRepository.repository?.readRegister(register)
            } catch (t: Throwable) {
                null
            }
            when {
                currentValue == null -> null
                !formatRegister(currentValue) -> null
                else -> currentValue.originalValue
            }
        }
        val secondRegister = ProtocolManager.currentProtocolRegisterMap?.get(secondAddress)
        val secondCellValue = secondRegister?.let { register ->
            val currentValue = try {
                InvRepository.repository?.readRegister(register)
            } catch (t: Throwable) {
                null
            }
            when {
                currentValue == null -> null
                !formatRegister(currentValue) -> null
                else -> currentValue.originalValue
            }
        }
        // Parses the first value as hex: "0102" gives 258, which is printed back as "0102" and
        // split into "01.02". Text that is not hex falls through to "--".
        val result = when (val intCode = firstCellValue?.toIntOrNull(16)) {
            null -> "--"
            else -> "%04x".format(intCode).let {
                try {
                    "${it.substring(0..1)}.${it.substring(2..3)}"
                } catch (e: Throwable) {
                    "--"
                }
            }
        }.plus("  ").plus(
            when (val code = secondCellValue) {
                // The second value is shown as read, so "1A" becomes "0x1A" and a full result
                // reads "01.02  0x1A".
                null -> "--"
                else -> "0x$code"
            }
        )
        return result
    }
}
