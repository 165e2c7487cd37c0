/*
 * Fills DC tables for a unit with two PV inputs. A 3×3 voltage and current table has columns for
 * PV1 and PV2, and a 2×2 table holds DC power and the PV link type. show builds the header row
 * itself and leaves the remaining rows to otherPv and table2fill.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.View

import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

class Dc25Fragment : DcFragment() {
    override fun initTable1() {
        // The 3×3 size matches the nine cells that show and otherPv produce together.
        table1?.initByLineAndRow(3, 3)

    }

    override fun initTable2() {
        table2?.initByLineAndRow(2, 2)
    }

    /**
     * Does not call super. It adds the PV2 header and then two rows of label, PV1, PV2, giving the
     * cells "", "PV1", "PV2", V label, pv1v, pv2v, A label, pv1a, pv2a.
     */
    override fun otherPv(registerMap: Map<Int, RegisterBean>, voltageList: MutableList<String>) {
        val pv1v = getValue(registerMap, 33282)
        val pv1a = getValue(registerMap, 33283)

        val pv2v = getValue(registerMap, 33284)
        val pv2a = getValue(registerMap, 33285)

        voltageList.add("PV2")
        voltageList.add(getString(R.string.lcd_ac_v) + "(V)")
        voltageList.add(pv1v)
        voltageList.add(pv2v)

        voltageList.add(getString(R.string.lcd_ac_a) + "(A)")
        voltageList.add(pv1a)
        voltageList.add(pv2a)

    }

    override fun getRegisterAddressList(): IntArray {
        // Holds the voltage and current addresses for both inputs, the DC power address 33281, and
        // the link-type address 33280 read by table2fill.
        return intArrayOf(
            33282,
            33284,
            33283,
            33285,
            33281,
            33280,
        )
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        // isShown is false when the table or any ancestor is not visible, so the table is made
        // visible and its grid rebuilt before it is filled.
        if (table1?.isShown != true) {
            table1?.visibility = View.VISIBLE
            table1?.initByLineAndRow(3, 3)
        }
        //pv直流电压
        var voltageList = mutableListOf<String>()
        voltageList.add("")
        voltageList.add("PV1")
        otherPv(registerMap, voltageList)
        table1?.setLayoutShowInfo(voltageList)


        if (table2?.isShown != true) {
            table2?.visibility = View.VISIBLE
            table2?.initByLineAndRow(2, 2)
        }
        val table2List = mutableListOf<String>()
        table2List.add(getString(R.string.lcd_pdc))
        table2List.add(getValue(registerMap, 33281))
        // table2fill adds the link-type label and value, which brings the list to the four cells
        // of the 2×2 grid.
        table2fill(registerMap, table2List)
        table2?.setLayoutShowInfo(table2List)
    }

    companion object {
        @JvmStatic
        fun newInstance(): Dc25Fragment {
            return Dc25Fragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }


}
