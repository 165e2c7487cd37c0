/*
 * Builds a two-PV DC table: a 2x2 table1 for link type and PDC, and a 3x3 table2 with a header row
 * and one row each for PV1 and PV2. The 13-entry list equals 4 + 9 cells.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.MyExcelView

@Suppress("DEPRECATION")
class Dc25Fragment : TableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = Dc25Fragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun initTable1() {
        table1?.initByLineAndRow(2, 2)
    }

    /**
     * Three rows: the header (empty corner plus the voltage and current labels) and one row for
     * each of PV1 and PV2.
     */
    override fun initTable2() {
        (table2 as? MyExcelView)?.initByLineAndRow(3, 3)
    }

    /**
     * PV1 reads 33282 and 33283, and PV2 reads 33284 and 33285. These are the same addresses used
     * by MPPT1 and MPPT2 in Dc136Fragment.
     */
    override fun getRegisterAddressList() = arrayOf(
            getRegisterName(33280, getString(R.string.lcd_pv_link_type)),  // 0
            33280, // 1
            getRegisterName(33281, getString(R.string.lcd_pdc)) + getRegisterUtil("(%s)", 33281), // 2
            33281, // 3
            "", // 4
            getString(R.string.lcd_ac_v) + "(V)", // 5
            getString(R.string.lcd_ac_a) + "(A)", // 6
            "PV1", // 7
            33282, // 8
            33283, // 9
            "PV2",// 10
            33284, // 11
            33285 // 12
    )

}
