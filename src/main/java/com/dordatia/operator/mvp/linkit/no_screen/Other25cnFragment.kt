/*
 * Shows three rows: the serial communication settings and two temperature readings. Observing data
 * and hiding the second table are inherited from OtherFragment.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import kotlin.jvm.JvmStatic

class Other25cnFragment : OtherFragment() {
    override fun initTable1() {
        table1?.initByLineAndRow(3, 2)
    }

    override fun getRegisterAddressList(): IntArray {
        return intArrayOf(11014, 11015, 33538, 33539)
    }

    /**
     * Six strings fill the 3 x 2 table in label, value order. If register 11014 or 11015 is
     * absent, that side of the baud cell shows the none text instead, with "/" and "bps" still
     * around it.
     */
    override fun show(registerMap: Map<Int, RegisterBean>) {
        val list = mutableListOf<String>()
        //通信参数
        list.add(getString(R.string.lcd_rs485))
        list.add("${registerMap[11014]?.value ?: getString(R.string.grid_feed_none)} / ${registerMap[11015]?.value ?: getString(R.string.grid_feed_none)} bps")
        //模块温度,环境温度
        list.add("${registerMap[33538]?.name ?: getString(R.string.lcd_model_temp)}(℃)")
        list.add(getValue(registerMap, 33538))

        list.add("${registerMap[33539]?.name ?: getString(R.string.lcd_Inner_temp)}(℃)")
        list.add(getValue(registerMap, 33539))

        table1?.setLayoutShowInfo(list)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            Other25cnFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
