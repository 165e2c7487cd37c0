/*
 * Builds the smallest DC table here: a single-row, two-column table1 and a 2x3 table2. They are
 * fed by an eight-entry list, matching 2 + 6 cells. No PV link type pair is listed, so table1
 * shows only the PDC name and address 33281.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.MyExcelView

@Suppress("DEPRECATION")
class Dc125Fragment : TableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = Dc125Fragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun initTable1() {
        // Holds one row only, because the link type pair is left out of the list.
        table1?.initByLineAndRow(1, 2)
    }

    override fun initTable2() {
        (table2 as? MyExcelView)?.initByLineAndRow(2, 3)
    }

    /**
     * Index 2 is an empty corner cell, and the single PV1 row reads addresses 33282 and 33283.
     */
    override fun getRegisterAddressList() = arrayOf(
            getRegisterName(33281, getString(R.string.lcd_pdc)) + getRegisterUtil("(%s)", 33281),  // 0
            33281, // 1
            "", // 2
            getString(R.string.lcd_ac_v) + "(V)", // 3
            getString(R.string.lcd_ac_a) + "(A)", // 4
            "PV1", // 5
            33282, // 6
            33283 // 7
    )

}
