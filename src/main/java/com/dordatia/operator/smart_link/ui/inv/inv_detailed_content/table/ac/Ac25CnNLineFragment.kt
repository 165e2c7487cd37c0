/*
 * Builds the phase-to-neutral version of the grid table on top of TableFragment. The voltage row
 * reads registers 0x8003 to 0x8005, while the current, frequency and power-regulation entries use
 * the same addresses as the line-to-line screens. getRegisterAddressList returns twenty entries,
 * which initTable1 and initTable2 split as four by four plus two by two.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.ReactivePowerRegulationName
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.ReactivePowerRegulationValue
import com.dordatia.operator.ui.widget.MyExcelView
import kotlin.jvm.JvmStatic

class Ac25CnNLineFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = Ac25CnNLineFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun getRegisterAddressList(): Array<Any> {
        // Adding or removing a row here means changing the row count in initTable1 as well.
        return arrayOf(
            "", "L1-N", "L2-N", "L3-N",
            // V, 电网电压
            getString(R.string.lcd_ac_v) + "(V)", 0x8003, 0x8004, 0x8005,
            // A, 电网电流
            getString(R.string.lcd_ac_a) + "(A)", 0x8100, 0x8101, 0x8102,
            // Hz, 电网频率
            getString(R.string.lcd_ac_f) + "(Hz)", 0x8006, 0x8007, 0x8008,

            NameAndUtil("%s(%s)",0x8112 ,getString(R.string.lcd_command_p)+ "(%)"), 0x8112,
            ReactivePowerRegulationName(0x8113,0x8114),
            ReactivePowerRegulationValue(0x8113,0x8114)
        )
    }

    override fun initTable1() {
        // Four rows of four entries: the header, voltage, current and frequency, which are the
        // first sixteen array entries.
        table1?.initByLineAndRow(4, 4)
    }

    override fun initTable2() {
        (table2 as? MyExcelView)?.apply {
            this.initByLineAndRow(2, 2)
        }
    }
}
