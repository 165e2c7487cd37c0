/*
 * Shows PV wiring data for a unit with 12 MPPTs: a 2×2 table holds the PV link type and DC power,
 * and a list below holds 12 rows, each pairing one MPPT with two PV strings. onCreateView binds
 * the views and sets up both the table and the list. show is then given a register map and reads
 * fixed register addresses through getValue to fill the table and the list adapter.
 * getRegisterAddressList returns the same addresses that show reads, grouped per row, so the two
 * must be changed together.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.LcdLessDCBean
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.ui.widget.MyExcelView

class Dc136PvLinkFragment : Dc136Fragment() {
    var recyclerView: RecyclerView? = null
    var recyclerViewRL: RelativeLayout? = null
    /**
     * The adapter is created with the fragment, not with the view, so the same instance is
     * attached again if the view is inflated anew.
     */
    private val adapter = PvLinkAdapter()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_lcdless_pvlink, container, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // table1 must be assigned before initTable1 runs, because initTable1 reaches it through a
        // safe call and would do nothing while it is null.
        this.table1 = view.findViewById<MyExcelView>(R.id.table1)
        initTable1()
        initTable2()
        return view
    }


    override fun initTable1() {
        // The 2×2 grid matches the four strings that show passes to table1: two label and value
        // pairs.
        table1?.initByLineAndRow(2,2)

    }

    override fun initTable2() {
        recyclerView?.apply {
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = this@Dc136PvLinkFragment.adapter
        }
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        //pv接线模式
        val table1List = mutableListOf<String>()
        table1List.add(registerMap[33280]?.name ?: getString(R.string.lcd_pv_link_type))
        table1List.add(getValue(registerMap, 33280))
        table1List.add(registerMap[33281]?.name ?: getString(R.string.lcd_pdc))
        table1List.add(getValue(registerMap, 33281))
        table1?.setLayoutShowInfo(table1List)


        val list = mutableListOf<LcdLessDCBean>()

        // each MPPT carries two PV strings
        (1..12).forEachIndexed { index, i ->
            val lcdLessDCBean = LcdLessDCBean()
            // index runs from 0 to 11, so for index 3 the row is named MPPT4 with PV7 and PV8.
            lcdLessDCBean.name0 = "MPPT" + (index + 1)
            lcdLessDCBean.name1 = "PV" + (index * 2 + 1)
            lcdLessDCBean.name2 = "PV" + (index * 2 + 2)
            list.add(lcdLessDCBean)
        }

        // value0 addresses are not evenly spaced: rows 0 to 2 step by 2 from 33282, then row 3
        // jumps to 33330 and later rows step by 2 up to 33346.
        list[0].value0 = getValue(registerMap, 33282)
        list[1].value0 = getValue(registerMap, 33284)
        list[2].value0 = getValue(registerMap, 33286)
        list[3].value0 = getValue(registerMap, 33330)
        list[4].value0 = getValue(registerMap, 33332)
        list[5].value0 = getValue(registerMap, 33334)
        list[6].value0 = getValue(registerMap, 33336)
        list[7].value0 = getValue(registerMap, 33338)
        list[8].value0 = getValue(registerMap, 33340)
        list[9].value0 = getValue(registerMap, 33342)
        list[10].value0 = getValue(registerMap, 33344)
        list[11].value0 = getValue(registerMap, 33346)

        // value1 reads address 33348 + 2·index, so row 3 reads 33354.
        list[0].value1 = getValue(registerMap, 33348)
        list[1].value1 = getValue(registerMap, 33350)
        list[2].value1 = getValue(registerMap, 33352)
        list[3].value1 = getValue(registerMap, 33354)
        list[4].value1 = getValue(registerMap, 33356)
        list[5].value1 = getValue(registerMap, 33358)
        list[6].value1 = getValue(registerMap, 33360)
        list[7].value1 = getValue(registerMap, 33362)
        list[8].value1 = getValue(registerMap, 33364)
        list[9].value1 = getValue(registerMap, 33366)
        list[10].value1 = getValue(registerMap, 33368)
        list[11].value1 = getValue(registerMap, 33370)

        // value2 reads the odd address just after value1, 33349 + 2·index, so row 3 reads 33355.
        list[0].value2 = getValue(registerMap, 33349)
        list[1].value2 = getValue(registerMap, 33351)
        list[2].value2 = getValue(registerMap, 33353)
        list[3].value2 = getValue(registerMap, 33355)
        list[4].value2 = getValue(registerMap, 33357)
        list[5].value2 = getValue(registerMap, 33359)
        list[6].value2 = getValue(registerMap, 33361)
        list[7].value2 = getValue(registerMap, 33363)
        list[8].value2 = getValue(registerMap, 33365)
        list[9].value2 = getValue(registerMap, 33367)
        list[10].value2 = getValue(registerMap, 33369)
        list[11].value2 = getValue(registerMap, 33371)

        // The list is handed to the adapter only while the fragment has a context; an update that
        // arrives when it is detached is dropped.
        context?.let { adapter.setList(list)  }
    }

    /**
     * Binds the bean's three name strings and three value strings to the six text views of one
     * row.
     */
    class PvLinkAdapter : BaseQuickAdapter<LcdLessDCBean, BaseViewHolder>(R.layout.item_lcd_less_pv_true) {
        override fun convert(holder: BaseViewHolder, item: LcdLessDCBean) {
            holder.setText(R.id.name0TV, item.name0)
            holder.setText(R.id.name1TV, item.name1)
            holder.setText(R.id.name2TV, item.name2)
            holder.setText(R.id.value0TV, item.value0)
            holder.setText(R.id.value1TV, item.value1)
            holder.setText(R.id.value2TV, item.value2)
        }
    }

    override fun getRegisterAddressList(): IntArray {
        // The first two addresses feed table1; each later group of three is one row's value0,
        // value1 and value2, in list order.
        return intArrayOf(
            33280,
            33281,

            33282,
            33348,
            33349,

            33284,
            33350,
            33351,

            33286,
            33352,
            33353,

            33330,
            33354,
            33355,

            33332,
            33356,
            33357,

            33334,
            33358,
            33359,

            33336,
            33360,
            33361,

            33338,
            33362,
            33363,

            33340,
            33364,
            33365,

            33342,
            33366,
            33367,

            33344,
            33368,
            33369,

            33346,
            33370,
            33371
        )
    }


    companion object {
        @JvmStatic
        fun newInstance(): Dc136PvLinkFragment {
            // Arguments are set to an empty Bundle, so the fragment needs no parameters.
            return Dc136PvLinkFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }


}
