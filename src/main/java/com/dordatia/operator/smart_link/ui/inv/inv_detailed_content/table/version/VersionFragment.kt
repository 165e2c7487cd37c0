/*
 * Base version table: label/value entries laid out as one two-column table, with the second table
 * hidden. Subclasses change the rows by overriding getRegisterAddressList, and they can reuse
 * versionCells for the shared version rows.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.LcdVer
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.Ver

/**
 * 版本页：电网标准、额定容量、LCD/DSP/MiniMCU/CPLD 版本（标签与值交替，两列）
 */
open class VersionFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = VersionFragment().apply { arguments = Bundle() }
    }

    /**
     * The list is built here only to count it: 3 pairs here plus 6 from versionCells make 18
     * entries, so 9 rows.
     */
    override fun initTable1() {
        // Rows must match the label/value pairs of getRegisterAddressList.
        table1?.initByLineAndRow(getRegisterAddressList().size / 2, 2)
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    /**
     * The capacity labels go through getRegisterName with a string resource as the second
     * argument.
     */
    override fun getRegisterAddressList(): Array<Any> = arrayOf(
        getString(R.string.common_gridcode), 10508,
        getRegisterName(70, getString(R.string.lcd_active_capacity)), 70,
        getRegisterName(71, getString(R.string.lcd_apparent_capacity)), 71,
        *versionCells()
    )

    /**
     * LCD version with its boot code (11021, 11019), LCD boot (11020), DSP version with its boot
     * code (10497, 10498), DSP boot (10499), MiniMCU (10512) and CPLD (10501).
     */
    protected fun versionCells(): Array<Any> = arrayOf(
        "LCD Ver", LcdVer(11021, 11019),
        "LCD Boot", Ver(11020),
        "DSP Ver", LcdVer(10497, 10498),
        "DSP Boot", Ver(10499),
        "MiniMCU Ver", Ver(10512),
        "CPLD Ver", Ver(10501),
    )
}
