/*
 * Shows DC input readings in two tables. Table 1 holds label and value pairs for link type and DC
 * power, and table 2 holds voltage and current for nine MPPT inputs. show builds each table's cell
 * list row by row from the register map and hands it to that table. The sizes set in initTable1
 * and initTable2 must therefore match the list lengths.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle

import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [Dc100Fragment.newInstance] factory method to
 * create an instance of this fragment.
 */

open class Dc100Fragment : DcFragment() {

    override fun initTable2() {
        // 10 rows by 3 columns: a header row of blank, U(V) and I(A), then one row per MPPT input,
        // 30 cells in total.
        table2?.initByLineAndRow(10, 3)
    }

    override fun initTable1() {
        // 2 by 2: each row is a label followed by its value.
        table1?.initByLineAndRow(2, 2)
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        var tmpLst = ArrayList<String>()
        /************** 关于表格一的处理开始 **********************/
        tmpLst.add(registerMap[0x8200]?.name ?: getString(R.string.lcd_pv_link_type))
        tmpLst.add(getValue(registerMap, 0x8200))
        tmpLst.add(registerMap[0x8201]?.name ?: getString(R.string.lcd_pdc))
        tmpLst.add(getValue(registerMap, 0x8201))
        table1?.setLayoutShowInfo(tmpLst)
        /************** 关于表格一的处理结束 **********************/

        /************** 关于表格二的处理开始 **********************/
        tmpLst = ArrayList()
        tmpLst.add("")
        tmpLst.add("U(V)")
        tmpLst.add("I(A)")
        //TODO MPPT 1
        tmpLst.add("MPPT1")
        // Each MPPT row takes two consecutive registers, the first under U(V) and the second under
        // I(A).
        tmpLst.add(getValue(registerMap, 0x8202))
        tmpLst.add(getValue(registerMap, 0x8203))
        //TODO MPPT 2
        tmpLst.add("MPPT2")
        tmpLst.add(getValue(registerMap, 0x8204))
        tmpLst.add(getValue(registerMap, 0x8205))
        //TODO MPPT 3
        tmpLst.add("MPPT3")
        tmpLst.add(getValue(registerMap, 0x8206))
        tmpLst.add(getValue(registerMap, 0x8207))
        //TODO MPPT 4
        tmpLst.add("MPPT4")
        // From MPPT4 onward the addresses jump to 0x8232 and continue in pairs up to 0x823d for
        // MPPT9.
        tmpLst.add(getValue(registerMap, 0x8232))
        tmpLst.add(getValue(registerMap, 0x8233))
        //TODO MPPT 5
        tmpLst.add("MPPT5")
        tmpLst.add(getValue(registerMap, 0x8234))
        tmpLst.add(getValue(registerMap, 0x8235))
        //TODO MPPT 6
        tmpLst.add("MPPT6")
        tmpLst.add(getValue(registerMap, 0x8236))
        tmpLst.add(getValue(registerMap, 0x8237))
        //TODO MPPT 7
        tmpLst.add("MPPT7")
        tmpLst.add(getValue(registerMap, 0x8238))
        tmpLst.add(getValue(registerMap, 0x8239))
        //TODO MPPT 8
        tmpLst.add("MPPT8")
        tmpLst.add(getValue(registerMap, 0x823a))
        tmpLst.add(getValue(registerMap, 0x823b))
        //TODO MPPT 9
        tmpLst.add("MPPT9")
        tmpLst.add(getValue(registerMap, 0x823c))
        tmpLst.add(getValue(registerMap, 0x823d))
        table2?.setLayoutShowInfo(tmpLst)
        /************** 关于表格二的处理结束 **********************/
    }

    /**
     * Lists exactly the 20 registers show reads, in table order.
     */
    override fun getRegisterAddressList(): IntArray =
        intArrayOf(
            0x8200, 0x8201, 0x8202, 0x8203, 0x8204, 0x8205, 0x8206, 0x8207,
            0x8232, 0x8233, 0x8234, 0x8235, 0x8236, 0x8237, 0x8238, 0x8239, 0x823a, 0x823b, 0x823c, 0x823d,
        )

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment Dc100Fragment.
         */
        @JvmStatic
        fun newInstance() =
            Dc100Fragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
