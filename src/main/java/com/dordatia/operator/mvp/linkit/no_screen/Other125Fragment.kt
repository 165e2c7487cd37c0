/*
 * Shows five label and value rows for one device family: the communication settings and four
 * register readings. It inherits the data observer and the hidden second table from OtherFragment.
 * It overrides only the table size, the addresses and the row builder.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import kotlin.jvm.JvmStatic

class Other125Fragment : OtherFragment() {
    override fun initTable1() {
        table1?.initByLineAndRow(5, 2)
    }

    override fun getRegisterAddressList(): IntArray {
        return intArrayOf(11014, 11015, 33538, 33539, 33553, 33537)
    }

    /**
     * Builds ten strings in label, value order to fill the 5 x 2 table. A missing register's label
     * falls back to a resource string, except 33553 and 33537, whose labels fall back to an empty
     * name, so 33553 shows only "(℃)".
     */
    override fun show(registerMap: Map<Int, RegisterBean>) {

        val list = mutableListOf<String>()

        list.add(getString(R.string.lcd_communication_par))
        list.add("${registerMap[11014]?.value ?: getString(R.string.grid_feed_none)} / ${registerMap[11015]?.value ?: getString(R.string.grid_feed_none)} bps")

        list.add("${registerMap[33538]?.name ?: getString(R.string.lcd_inv_model_temp)}(℃)")
        list.add(getValue(registerMap, 33538))

        list.add("${registerMap[33539]?.name ?: getString(R.string.lcd_Inner_temp)}(℃)")
        list.add(getValue(registerMap, 33539))

        list.add("${registerMap[33553]?.name ?: ""}(℃)")
        list.add(getValue(registerMap, 33553))

        list.add("${registerMap[33537]?.name ?: ""}")
        list.add(getValue(registerMap, 33537))

        table1?.setLayoutShowInfo(list)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            Other125Fragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
