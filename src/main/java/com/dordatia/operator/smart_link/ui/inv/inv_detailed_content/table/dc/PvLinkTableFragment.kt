/*
 * Shows a two-part table filled from one flat list of strings: a grid of cells on top and a
 * scrolling list of six-cell rows below. onCreateView binds the layout's views to the base class's
 * table1, table2 and loading fields, then sets up both tables. refreshView later splits the
 * incoming list. The first table1.tvCount strings go to the top grid, and the strings after them,
 * up to index table2Size, become PvLinkAdapter rows. Subclasses only supply table2Size.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.LcdLessDCBean
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.MyExcelView

abstract class PvLinkTableFragment : TableFragment() {
    var recyclerView: RecyclerView? = null
    /**
     * A single adapter instance lives as long as the fragment. initTable2 attaches it and
     * refreshView replaces its rows.
     */
    private val adapter = PvLinkAdapter()
    /**
     * refreshView uses this as an exclusive end index into the string list, not as a row count.
     * Zero leaves the bottom list untouched.
     */
    abstract var table2Size: Int
        protected set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_inv_table_pvlink, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        // table2 and recyclerView refer to the same view, so visibility changes made through
        // table2 apply to this list.
        table2 = recyclerView
        loadingGroup = view.findViewById<Group>(R.id.loadingGroup)
        loadingProgressBar = view.findViewById<ProgressBar>(R.id.loadingProgressBar)
        table1 = view.findViewById<MyExcelView>(R.id.topTable)
        // Both init calls come after every findViewById, because they work on table1 and
        // recyclerView.
        initTable1()
        initTable2()
        return view
    }

    override fun initTable2() {
        recyclerView?.apply {
            // With nested scrolling off, the list sends no nested scroll events to a scrolling
            // parent.
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = this@PvLinkTableFragment.adapter
        }
    }

    override fun refreshView(list: List<String>) {
        loadingGroup?.visibility = View.GONE
        if (table1?.tvCount != 0) {
            // Collects the top-grid strings in list order, so list must hold at least tvCount
            // entries. If table1 is null this stays null and the block has no effect.
            val topTableAll: MutableList<String?>? = table1?.tvCount?.let { ArrayList(it) }
            repeat(table1?.tvCount?:0){
                topTableAll?.add(list[it])
            }
          table1?.apply {
              visibility = View.VISIBLE
              layoutShowInfo = topTableAll
          }
        }
        if (table2Size != 0) {
            table2?.visibility = View.VISIBLE
            val allList: MutableList<LcdLessDCBean> = ArrayList(table2Size)

            // Each row of the bottom table takes six consecutive values: three names, then three values
            var i = table1?.tvCount ?: 0
            // Rows start right after the top-grid strings. For example, tvCount 4 and table2Size
            // 16 give i = 4 and then 10, so there are two rows covering indices 4 to 15. If the
            // list ends at index 12, the cells for 13 to 15 become empty strings.
            while (i < table2Size) {
                val bean = LcdLessDCBean()

                bean.name0 = list.getOrNull(i + 0) ?: ""
                bean.name1 = list.getOrNull(i + 1) ?: ""
                bean.name2 = list.getOrNull(i + 2) ?: ""
                bean.value0 = list.getOrNull(i + 3) ?: ""
                bean.value1 = list.getOrNull(i + 4) ?: ""
                bean.value2 = list.getOrNull(i + 5) ?: ""

                allList.add(bean)
                i += 6
            }
            // setList swaps in the new rows in one call, so rows from an earlier refresh do not
            // stay on screen.
            adapter.setList(allList)

        }
    }



    /**
     * Binds each LcdLessDCBean to one item_lcd_less_pv_true row, copying its three names and three
     * values into fixed text views.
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
}
