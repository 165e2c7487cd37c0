/*
 * Builds the DC detail screen for one model from two tables and one flat list that mixes text
 * labels with integer register addresses. Table1 is 2x2 and table2 is 10 rows by 3 columns. The
 * list holds 34 entries, which matches 2*2 + 10*3 cells, so keep the list and the table sizes in
 * step when changing either.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.MyExcelView

@Suppress("DEPRECATION")
class Dc100Fragment : TableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = Dc100Fragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun initTable1() {
        table1?.initByLineAndRow(2, 2)
    }

    /**
     * The safe cast skips setup, without throwing, when table2 is not a MyExcelView. Ten rows
     * means one header row plus one row for each of MPPT1 to MPPT9.
     */
    override fun initTable2() {
        (table2 as? MyExcelView)?.initByLineAndRow(10, 3)
    }

    /**
     * Index 4 is an empty corner cell and 5 and 6 are fixed column headers. Each MPPT row is a
     * label and two consecutive addresses. After MPPT3 (33286, 33287), the addresses jump to 33330
     * instead of continuing at 33288.
     */
    override fun getRegisterAddressList() = arrayOf(
            getRegisterName(33280, getString(R.string.lcd_pv_link_type)),  // 0
            33280, // 1
            getRegisterName(33281, getString(R.string.lcd_pdc)) + getRegisterUtil("(%s)", 33281), // 2
            33281, // 3
            "", // 4
            "U(V)", // 5
            "I(A)", // 6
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
            33341  // 33
    )
}
