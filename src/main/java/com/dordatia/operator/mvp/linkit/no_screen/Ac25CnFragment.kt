/*
 * Fills two tables from a map of register address to RegisterBean, covering the registers this
 * fragment lists. Table1 is a 4x4 grid filled cell by cell: an empty corner, whatever neutralLine
 * adds, then two rows, each a resource label followed by three values, from 33024-33026 and
 * 32774-32776. Table2 is 2x2: a label with the value of 33042, then a second label and value pair
 * whose kind is chosen by register 33043. Subclasses such as Ac25CnNLineFragment change the first
 * cells by overriding neutralLine together with the register list.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * A simple [Fragment] subclass.
 * Use the [Ac25CnFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
open class Ac25CnFragment : AcFragment() {

    /**
     * Reused on every show and cleared first, so repeated updates replace the cells instead of
     * appending to them.
     */
    private val strs = ArrayList<String>(16)

    private val table2Data =  ArrayList<String>(4)

    companion object {
        @JvmStatic
        fun newInstance() =
            Ac25CnFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
    open override fun getRegisterAddressList(): IntArray {
        return intArrayOf(32768, 32769, 32770,
                33024, 33025, 33026,
                32774, 32775, 32776,
                33042, 33043, 33044)
    }

    override fun initTable1() {
        table1?.run {
            // 16 cells, while strs holds 1 + n + 4 + 4 = 9 + n, where n is the number of cells
            // neutralLine adds; n = 7 fills the grid exactly.
            initByLineAndRow(4,4)
        }
    }

    override fun initTable2() {
        table2?.run {
            initByLineAndRow(2,2)
        }
    }


    override fun show(registerMap: Map<Int, RegisterBean>) {
        strs.clear()
        strs.add("")

        neutralLine(registerMap,strs)
        strs.add("${getString(R.string.lcd_ac_a)}(A)")

        val ir = getValue(registerMap, 33024)
        val `is` = getValue(registerMap, 33025)
        val it = getValue(registerMap, 33026)

        strs.add(ir)
        strs.add(`is`)
        strs.add(it)

        strs.add("${getString(R.string.lcd_ac_f)}(Hz)")

        val rf = getValue(registerMap, 32774)
        val sf = getValue(registerMap, 32775)
        val tf = getValue(registerMap, 32776)

        strs.add(rf)
        strs.add(sf)
        strs.add(tf)

        table1?.run { setLayoutShowInfo(strs) }

        //计算有功功率 像无功功率,和COSΦ
        table2Data.clear()
        table2Data.add("${getString(R.string.lcd_command_p)}(%)")



        table2Data.add( getValue(registerMap, 33042))

        // When the original value of 33043 matches "AAAA", ignoring case, the pair shows the pf
        // label and register 33044. A 33044 that isCorrectValue rejects shows "1.000", while an
        // accepted null value or a missing register shows grid_feed_none.
        if("AAAA".equals(registerMap[33043]?.originalValue,true)){
            table2Data.add(getString(R.string.lcd_command_pf))

            table2Data.add(registerMap[33044]?.let{
                if(isCorrectValue(it.value,it)) it.value  ?: getString(R.string.grid_feed_none) else "1.000"
            } ?: getString(R.string.grid_feed_none))
        }else{
            // Otherwise 33043 itself is shown under the q label, and a blank or missing value
            // becomes grid_feed_none.
            table2Data.add("${getString(R.string.lcd_command_q)}(%)")
            table2Data.add(registerMap[33043]?.value
                    .let { if(it.isNullOrBlank()) getString(R.string.grid_feed_none) else it })
        }
        table2?.run { setLayoutShowInfo(table2Data) }

    }


}
