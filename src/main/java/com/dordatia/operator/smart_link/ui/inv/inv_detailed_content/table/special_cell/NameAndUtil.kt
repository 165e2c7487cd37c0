/*
 * Fills a format string with a register's name and unit, both taken from the current protocol map
 * by address.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

import com.dordatia.operator.smart_link.data.protocol.ProtocolManager

class NameAndUtil(
    private val format: String,
    private val address: Int,
    private val defaultValue: String = ""
) {
    override fun toString(): String {
        val unNullHasFormatName: Any? = ProtocolManager.currentProtocolRegisterMap?.get(address)
            ?.let {
                if (it.formattedUnit?.isBlank() == false) {
                    if (it.formattedUnit?.contains("N/A") == false) {
                        it.formattedUnit
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            }

        // A register missing from the map returns defaultValue. A blank unit, or one containing
        // "N/A", becomes empty, so format "%s(%s)" with name "Vac" and unit "V" gives "Vac(V)", or
        // "Vac()" when there is no unit.
        val unit = ((unNullHasFormatName ?: return defaultValue) as? String) ?: ""
        val name = ProtocolManager.currentProtocolRegisterMap?.get(address)?.name
            ?: ""
        return String.format(format, name, unit)
    }
}
