/*
 * Shows the DC page of the 125 kW models. A one-by-two table holds DC power, and a two-by-three
 * table holds a header row and one PV1 row, all read from registers 33281 to 33283.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * DC page of the 125 kW models: DC power, then the voltage and current of PV1.
 */
class Dc125Fragment : DcFragment() {

    override fun initTable1() {
        table1?.initByLineAndRow(1, 2)
    }

    override fun initTable2() {
        table2?.initByLineAndRow(2, 3)
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        // The unit is appended in parentheses only when the register defines a non-blank one; for
        // example, "kW" becomes "(kW)".
        val unit = registerMap[33281]?.units?.takeIf { it.isNotBlank() }?.let { "($it)" } ?: ""
        table1?.setLayoutShowInfo(
            listOf((registerMap[33281]?.name ?: getString(R.string.lcd_pdc)) + unit, getValue(registerMap, 33281))
        )
        table2?.setLayoutShowInfo(
            listOf(
                "", getString(R.string.lcd_ac_v) + "(V)", getString(R.string.lcd_ac_a) + "(A)",
                "PV1", getValue(registerMap, 33282), getValue(registerMap, 33283)
            )
        )
    }

    override fun getRegisterAddressList(): IntArray = intArrayOf(33281, 33282, 33283)

    companion object {
        @JvmStatic
        fun newInstance() = Dc125Fragment().apply {
            arguments = Bundle()
        }
    }
}
