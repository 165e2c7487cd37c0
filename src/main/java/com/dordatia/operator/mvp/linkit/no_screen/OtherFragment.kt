/*
 * Base page that lists communication settings and temperature registers as label and value pairs
 * in one two-column table. After the view is created it observes otherLiveData. Each emission
 * rereads the register map for ModbusAnalysis's current protocol number and passes it to show,
 * which fills table1. Subclasses change the table size, the address list and show, and all of them
 * inherit the hidden second table.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import kotlin.jvm.JvmStatic

open class OtherFragment : TableFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //监听数据
        noScreenViewModel?.otherLiveData?.observe(viewLifecycleOwner) {
            show(ProtocolRepository.getRegisterMap(ModbusAnalysis.getInstance().protocolNumber))
        }
    }

    override fun getRegisterAddressList(): IntArray {
        return intArrayOf(11014, 11015, 33538, 33555, 33539)
    }

    override fun initTable1() {
        table1?.initByLineAndRow(4, 2)
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    /**
     * Eight strings for the 4 x 2 table, so the list size is twice the row count set in
     * initTable1.
     */
    override fun show(registerMap: Map<Int, RegisterBean>) {
        val list = mutableListOf<String>()
        //通信参数
        list.add(getString(R.string.lcd_communication_par))
        list.add("${registerMap[11014]?.value ?: getString(R.string.grid_feed_none)} / ${registerMap[11015]?.value ?: getString(R.string.grid_feed_none)} bps")
        //模块温度,升压模块温度
        list.add("${registerMap[33538]?.name ?: getString(R.string.lcd_inv_model_temp)}(℃)")
        list.add(getValue(registerMap, 33538))
        list.add("${registerMap[33555]?.name ?: getString(R.string.lcd_boost_temp)}(℃)")
        list.add(getValue(registerMap, 33555))
        //内部环境温度
        list.add("${registerMap[33539]?.name ?: getString(R.string.lcd_Inner_temp)}(℃)")
        list.add(getValue(registerMap, 33539))

        table1?.setLayoutShowInfo(list)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            OtherFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
