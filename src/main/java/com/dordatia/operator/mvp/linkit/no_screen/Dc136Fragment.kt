package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * DC page of the 136 kW models: PV wiring mode and DC power, then the voltage and current of
 * MPPT1 to MPPT12 (MPPT1–3 from 33282, MPPT4–12 from 33330).
 */
open class Dc136Fragment : DcFragment() {

    override fun initTable1() {
        table1?.initByLineAndRow(2, 2)
    }

    override fun initTable2() {
        table2?.initByLineAndRow(13, 3)
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        val table1List = mutableListOf<String>()
        table1List.add(registerMap[33280]?.name ?: getString(R.string.lcd_pv_link_type))
        table1List.add(getValue(registerMap, 33280))
        table1List.add(registerMap[33281]?.name ?: getString(R.string.lcd_pdc))
        table1List.add(getValue(registerMap, 33281))
        table1?.setLayoutShowInfo(table1List)

        val table2List = mutableListOf<String>()
        table2List.add("")
        table2List.add(getString(R.string.lcd_ac_v) + "(V)")
        table2List.add(getString(R.string.lcd_ac_a) + "(A)")
        mpptVoltageAddresses().forEachIndexed { index, address ->
            table2List.add("MPPT" + (index + 1))
            table2List.add(getValue(registerMap, address))
            table2List.add(getValue(registerMap, address + 1))
        }
        table2?.setLayoutShowInfo(table2List)
    }

    /** The voltage address of each MPPT; its current follows at the next address. */
    protected fun mpptVoltageAddresses(): IntArray =
        intArrayOf(33282, 33284, 33286, 33330, 33332, 33334, 33336, 33338, 33340, 33342, 33344, 33346)

    override fun getRegisterAddressList(): IntArray {
        val list = mutableListOf(33280, 33281)
        mpptVoltageAddresses().forEach {
            list.add(it)
            list.add(it + 1)
        }
        return list.toIntArray()
    }

    companion object {
        @JvmStatic
        fun newInstance() = Dc136Fragment().apply {
            arguments = Bundle()
        }
    }
}
