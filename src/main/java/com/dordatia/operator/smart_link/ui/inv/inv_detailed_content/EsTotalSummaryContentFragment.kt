/*
 * Shows cumulative charge and discharge figures in the daily summary's table, changing only the
 * registers that fill it.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content

import android.os.Bundle
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

/**
 * 储能累计汇总：累计充/放电次数、时长、Ah、kWh（寄存器 2565–2576），与当日汇总同样两项一行
 */
class EsTotalSummaryContentFragment : EsDailySummaryContentFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            EsTotalSummaryContentFragment().apply {
                // The Bundle carries no values.
                arguments = Bundle().apply {
                }
            }
    }

    /**
     * Same layout as the daily summary: times, hours, Ah and kWh, charge then discharge.
     */
    override fun getRegisterAddressList(): Array<Any> {
        // Eight label-then-address pairs, with charge and discharge alternating, so at two items a
        // row each row sets a charge figure beside its discharge counterpart. Labels are either
        // getRegisterName text or a NameAndUtil built from the same register.
        return arrayOf(
            getRegisterName(2570), 2570,
            getRegisterName(2576), 2576,
            NameAndUtil("%s-%s", 2569),
            2569,
            NameAndUtil("%s-%s", 2575),
            2575,

            NameAndUtil("%s-%s", 2565),
            2565,
            NameAndUtil("%s-%s", 2571),
            2571,

            NameAndUtil("%s-%s", 2567),
            2567,
            NameAndUtil("%s-%s", 2573),
            2573,
        )
    }
}
