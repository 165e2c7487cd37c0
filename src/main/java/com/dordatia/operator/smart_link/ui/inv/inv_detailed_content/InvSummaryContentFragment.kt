/*
 * Fills the summary table of an inverter with its power, yield and grid code, reusing the layout
 * of the energy storage daily summary.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

/**
 * 逆变器汇总：当前功率、当日发电量、累计发电量（寄存器 29、24、22，与图表页相同）和电网标准
 */
class InvSummaryContentFragment : EsDailySummaryContentFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            InvSummaryContentFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    /**
     * Label then value: output power (29), today's yield (24), total yield (22) and the grid
     * code (10508, shown by name).
     */
    override fun getRegisterAddressList(): Array<Any> {
        // Four label/address pairs. The first three labels join register 29, 24 or 22 with a
        // string resource through the "%s(%s)" format, and the grid code label is plain text.
        return arrayOf(
            NameAndUtil("%s(%s)", 29, getString(R.string.lcd_current)),
            29,
            NameAndUtil("%s(%s)", 24, getString(R.string.lcd_today)),
            24,
            NameAndUtil("%s(%s)", 22, getString(R.string.common_total_power_generation)),
            22,
            getString(R.string.common_gridcode),
            10508,
        )
    }
}
