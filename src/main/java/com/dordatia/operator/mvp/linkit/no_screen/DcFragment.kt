/*
 * Provides the base for DC tables without a screen. Each new value from noScreenViewModel's
 * dcLiveData looks up the register map for the current protocol number and passes it to show. The
 * base show and register list are empty, and both tables are hidden, so subclasses replace these.
 * The base also supplies a one-input voltage and current row builder and the PV link-type lookup
 * that subclasses reuse.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.View

import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis

open class DcFragment : TableFragment() {
    open fun otherPv(registerMap: Map<Int, RegisterBean>, voltageList: MutableList<String>) {
        val pv1v = getValue(registerMap, 33282)
        val pv1a = getValue(registerMap, 33283)

        // Adds two label and value pairs in order: voltage with pv1v, then current with pv1a.
        voltageList.add(getString(R.string.lcd_ac_v) + "(V)")
        voltageList.add(pv1v)

        voltageList.add(getString(R.string.lcd_ac_a) + "(A)")
        voltageList.add(pv1a)
    }

    override fun getRegisterAddressList(): IntArray {
        return intArrayOf()
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {

    }

    override fun initTable1() {
        table1?.visibility = View.GONE
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        // The register map is fetched again on every update.
        noScreenViewModel?.dcLiveData?.observe(viewLifecycleOwner) {
            val protocolNumber = ModbusAnalysis.getInstance().protocolNumber
            val registerMap = ProtocolRepository.getRegisterMap(protocolNumber)
            show(registerMap)
        }
    }

    open fun table2fill(registerMap: Map<Int, RegisterBean>, table2List: MutableList<String>) {
        //pv接线模式
        table2List.add(getString(R.string.lcd_pv_link_type))
        val bean45 = registerMap[33280]
        // A missing bean, a non-numeric index (which becomes -1) or an index outside 0..size-1 all
        // give the unchecked text. With no enumValues the upper bound is -1, so every index is
        // rejected. With three enum values, "2" gives the third name and "3" gives the unchecked
        // text.
        val pvdcaccessmode45 = bean45?.let {
            val valueOfEnumIndex = it.valueOfEnumIndex
            val enumIndex = valueOfEnumIndex?.toIntOrNull() ?: -1
            if (enumIndex < 0 || enumIndex > (it.enumValues?.size ?: 0) - 1) {
                return@let getString(R.string.pv_connection_unchecked)
            }
            bean45.enumValues?.get(enumIndex)?.name ?: getString(R.string.pv_connection_unchecked)
        } ?: getString(R.string.pv_connection_unchecked)
        table2List.add(pvdcaccessmode45 ?: getString(R.string.pv_connection_unchecked))
    }

    companion object {
        @JvmStatic
        fun newInstance(): DcFragment {
            return DcFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }


}
