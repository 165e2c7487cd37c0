/*
 * Shows the DC page of the 100 kW models in two parts: the inherited two-by-two table1 and a
 * RecyclerView that replaces Dc136Fragment's second table. getRegisterAddressList names the
 * registers to read, and show builds both parts from the cached register map. The table rows and
 * the register list both follow MPPT_ADDRESSES in the same order, so the two must change together.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.R
import com.dordatia.operator.bean.LcdLessDCBean
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.ui.widget.MyExcelView

/**
 * PV-link DC page of the 100 kW models: PV wiring mode and DC power, then one row per MPPT
 * (MPPT1–9) with its two PV strings, as Dc136PvLinkFragment does for twelve.
 */
class Dc100PvLinkFragment : Dc136Fragment() {
    private var recyclerView: RecyclerView? = null
    private val adapter = Dc136PvLinkFragment.PvLinkAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_lcdless_pvlink, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        table1 = view.findViewById<MyExcelView>(R.id.table1)
        initTable1()
        initTable2()
        return view
    }

    /**
     * Puts the MPPT list in place of the inherited second table. Nested scrolling is off so the
     * list scrolls with the page around it.
     */
    override fun initTable2() {
        recyclerView?.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = this@Dc100PvLinkFragment.adapter
        }
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        val table1List = mutableListOf<String>()
        table1List.add(registerMap[33280]?.name ?: getString(R.string.lcd_pv_link_type))
        table1List.add(getValue(registerMap, 33280))
        table1List.add(registerMap[33281]?.name ?: getString(R.string.lcd_pdc))
        table1List.add(getValue(registerMap, 33281))
        table1?.setLayoutShowInfo(table1List)

        val list = mutableListOf<LcdLessDCBean>()
        // Row n, counted from 0, reads its MPPT register plus PV strings 2n+1 and 2n+2 at 33348+2n
        // and 33349+2n. For example, MPPT4 (index 3) uses 33330, with PV7 at 33354 and PV8 at
        // 33355.
        MPPT_ADDRESSES.forEachIndexed { index, address ->
            val bean = LcdLessDCBean()
            bean.name0 = "MPPT" + (index + 1)
            bean.name1 = "PV" + (index * 2 + 1)
            bean.name2 = "PV" + (index * 2 + 2)
            // PV strings run in pairs from 33348.
            bean.value0 = getValue(registerMap, address)
            bean.value1 = getValue(registerMap, 33348 + index * 2)
            bean.value2 = getValue(registerMap, 33349 + index * 2)
            list.add(bean)
        }
        // The list is set only while the fragment has a context.
        context?.let { adapter.setList(list) }
    }

    /**
     * The list holds two header registers, then each MPPT's register and its two PV strings, for 2
     * + 9 × 3 = 29 addresses.
     */
    override fun getRegisterAddressList(): IntArray {
        val list = mutableListOf(33280, 33281)
        MPPT_ADDRESSES.forEachIndexed { index, address ->
            list.add(address)
            list.add(33348 + index * 2)
            list.add(33349 + index * 2)
        }
        return list.toIntArray()
    }

    companion object {
        /**
         * Nine MPPTs, each two addresses apart: the first three start at 33282 and the last six at
         * 33330, matching the first nine voltage addresses in Dc136Fragment.
         */
        private val MPPT_ADDRESSES = intArrayOf(33282, 33284, 33286, 33330, 33332, 33334, 33336, 33338, 33340)

        @JvmStatic
        fun newInstance() = Dc100PvLinkFragment().apply {
            arguments = Bundle()
        }
    }
}
