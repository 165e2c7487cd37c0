/*
 * Builds the line-to-line grid table on top of TableFragment, extended with voltage and current
 * harmonic rows. getRegisterAddressList returns twenty-eight entries. The first twenty-four form
 * six rows of label plus three phase registers, and the last four are the power command and
 * reactive-regulation cells. initTable1 and initTable2 size the views to six by four and two by
 * two to match.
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

/**
 * Declared open, so subclasses can replace the register list or the table sizes.
 */
open class AcFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = AcFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun getRegisterAddressList(): Array<Any> {
        // Harmonic rows read registers 0x8013 to 0x8018, three per row, after the frequency row.
        return arrayOf(
            "", "L1-L2", "L2-L3", "L3-L1",
            /** 电网电压*/
            getString(R.string.lcd_ac_v) + "(V)", 0x8000, 0x8001, 0x8002,
            /** 电网电流*/
            getString(R.string.lcd_ac_a) + "(A)", 0x8100, 0x8101, 0x8102,
            /** 电网频率*/
            getString(R.string.lcd_ac_f) + "(Hz)", 0x8006, 0x8007, 0x8008,
            /** 电压谐波*/
            getString(R.string.lcd_ac_vol_harmonics) + "(%)", 0x8013, 0x8014, 0x8015,
            /** 电流谐波*/
            getString(R.string.lcd_ac_cur_harmonics) + "(%)", 0x8016, 0x8017, 0x8018,

            NameAndUtil("%s(%s)",0x8112 ,getString(R.string.lcd_command_p)+ "(%)"), 0x8112,
            ReactivePowerRegulationName(0x8113,0x8114),
            ReactivePowerRegulationValue(0x8113,0x8114)
        )
    }

    override fun initTable1() {
        // Six rows: the header, voltage, current, frequency and the two harmonic rows.
        table1?.initByLineAndRow(6, 4)
    }

    override fun initTable2() {
        (table2 as? MyExcelView)?.apply {
            this.initByLineAndRow(2, 2)
        }
    }
}
