package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

/**
 * A table cell whose value is read and formatted by the cell itself.
 */
interface SpecialRegisterCell {
    suspend fun getValue(): String?
}
