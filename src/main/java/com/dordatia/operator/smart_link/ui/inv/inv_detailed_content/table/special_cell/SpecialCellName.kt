package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

/**
 * A table cell whose name depends on what the device reports.
 */
interface SpecialCellName {
    suspend fun getName(): String
}
