/*
 * Sets up the twelve-MPPT DC table. Table1 is 2x2, and table2 is 13 rows by 3 columns: one header
 * row plus twelve MPPT rows. The 43-entry list matches 4 + 39 cells. The class is open so it can
 * be extended, but newInstance always builds the base Dc136Fragment.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.MyExcelView

@Suppress("DEPRECATION")
open class Dc136Fragment : TableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = Dc136Fragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun initTable1() {
        table1?.initByLineAndRow(2, 2)
    }

    /**
     * Thirteen rows: the header (empty corner plus the voltage and current labels from string
     * resources) and one row per MPPT1 to MPPT12.
     */
    override fun initTable2() {
        (table2 as? MyExcelView)?.initByLineAndRow(13, 3)
    }

    /**
     * Each MPPT uses two consecutive addresses. MPPT1 to MPPT3 use 33282 to 33287, and MPPT4 to
     * MPPT12 continue from 33330 to 33347. The first nine MPPT rows repeat Dc100Fragment's
     * addresses. Dc100Fragment, however, labels its columns with fixed U(V) and I(A) strings
     * rather than resources.
     */
    override fun getRegisterAddressList() = arrayOf(
            getRegisterName(33280, getString(R.string.lcd_pv_link_type)),  // 0
            33280, // 1
            getRegisterName(33281, getString(R.string.lcd_pdc)) + getRegisterUtil("(%s)", 33281), // 2
            33281, // 3
            "", // 4
            getString(R.string.lcd_ac_v) + "(V)", // 5
            getString(R.string.lcd_ac_a) + "(A)", // 6
            "MPPT1", // 7
            33282, // 8
            33283, // 9
            "MPPT2",// 10
            33284, // 11
            33285, // 12
            "MPPT3", // 13
            33286, // 14
            33287, // 15
            "MPPT4", // 16
            33330, // 17
            33331, // 18
            "MPPT5", // 19
            33332, // 20
            33333, // 21
            "MPPT6", // 22
            33334, // 23
            33335, // 24
            "MPPT7", // 25
            33336, // 26
            33337, // 27
            "MPPT8", // 28
            33338, // 29
            33339, // 30
            "MPPT9", // 31
            33340, // 32
            33341, // 33
            "MPPT10", // 34
            33342, // 35
            33343, // 36
            "MPPT11", // 37
            33344, // 38
            33345, // 39
            "MPPT12", // 40
            33346, // 41
            33347  // 42
    )
}
