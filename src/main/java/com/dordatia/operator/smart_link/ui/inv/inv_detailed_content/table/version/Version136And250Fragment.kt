/*
 * Version table for the larger models, made of nine fixed label/value rows plus two more when the
 * model register matches one of four prefixes. The row count follows the list size through the
 * inherited initTable1.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.LcdVer
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.Ver

/**
 * 136K/250K 机型版本页：LCD/DSP Boot 带其代码（11018、10500）；
 * 型号寄存器 0x2B1B（11035）以 0001/0101/0010/0110 开头时再加 11047、11048 两行
 */
open class Version136And250Fragment : VersionFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = Version136And250Fragment().apply { arguments = Bundle() }
    }

    /**
     * Reads the value already held in the protocol map, with no device read, and a missing map,
     * register or value counts as false.
     */
    private fun hasExtraVersions(): Boolean =
        ProtocolManager.getCurrentProtocolRegisterMap()?.get(11035)?.originalValue?.let {
            it.startsWith("0001") || it.startsWith("0101") || it.startsWith("0010") || it.startsWith("0110")
        } == true

    override fun getRegisterAddressList(): Array<Any> {
        // Here the capacity labels are plain strings, and LCD Boot and DSP Boot use LcdVer rather
        // than Ver.
        val list = arrayListOf<Any>(
            getString(R.string.common_gridcode), 10508,
            getString(R.string.lcd_active_capacity), 70,
            getString(R.string.lcd_apparent_capacity), 71,
            "LCD Ver", LcdVer(11021, 11019),
            "LCD Boot", LcdVer(11020, 11018),
            "DSP Ver", LcdVer(10497, 10498),
            "DSP Boot", LcdVer(10499, 10500),
            "MiniMCU Ver", Ver(10512),
            "CPLD Ver", Ver(10501),
        )
        // Without the extras, 18 entries give 9 rows, and with them 22 entries give 11 rows.
        if (hasExtraVersions()) {
            list += getRegisterName(11047, "Ver")
            list += Ver(11047)
            list += getRegisterName(11048, "Ver")
            list += Ver(11048)
        }
        return list.toTypedArray()
    }
}
