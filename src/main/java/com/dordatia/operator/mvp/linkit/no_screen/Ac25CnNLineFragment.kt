/*
 * Variant of Ac25CnFragment whose first table rows show three line-to-neutral headers and the
 * values of registers 32771-32773.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

class Ac25CnNLineFragment : Ac25CnFragment() {
    /**
     * Adds seven cells: the L1-N to L3-N headers complete the first row after the parent's empty
     * corner, and the voltage label with three values forms the second row of the 4x4 table.
     */
    override fun neutralLine(registerMap: Map<Int, RegisterBean>, strs: MutableList<String>) {

        val rs = getValue(registerMap, 32771)
        val st = getValue(registerMap, 32772)
        val tr = getValue(registerMap, 32773)
        strs.add("L1-N")
        strs.add("L2-N")
        strs.add("L3-N")
        strs.add("${getString(R.string.lcd_ac_v)}(V)")
        strs.add(rs)
        strs.add(st)
        strs.add(tr)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            Ac25CnNLineFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    /**
     * Lists 32771-32773 because neutralLine reads them; the other nine addresses match the
     * parent's list.
     */
    override fun getRegisterAddressList(): IntArray {

        return intArrayOf(32771, 32772, 32773,
                33024, 33025, 33026,
                32774, 32775, 32776,
                33042, 33043, 33044)
    }
}
